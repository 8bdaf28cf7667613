/*
 * Declares a read-only accessor contract. Every member is a no-argument getter. The getters return
 * auth and location model objects, two scan results, geometry values (crop rect, corner points,
 * rotation), format and codec values, and the raw byte data. Implementations decide how each value
 * is produced.
 */
package live.media;

import auth.models.AuthCredentials;
import auth.models.LiveLoginAssertion;
import auth.models.ModuleVersion;
import auth.models.Size2D;
import auth.models.VideoInfo;

import android.graphics.Point;
import android.graphics.Rect;

import location.Location;
import scan.ScanResult;

public interface VideoFrame {
    AuthCredentials getState();

    Size2D getInfo();

    LiveLoginAssertion getMeta();

    ModuleVersion getSource();

    VideoInfo getConfig();

    int getFormat();

    Location getUrl();

    Rect getCropRect();

    String getLabel();

    ScanResult getTrack();

    int getRotation();

    Location getPreviewUrl();

    ScanResult getOverlay();

    String getCodec();

    byte[] getData();

    Point[] getCorners();
}
