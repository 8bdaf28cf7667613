/*
 * Wraps a detected barcode source and reads its bounding box and corner points once at
 * construction. Later reads of cropRect and corners do not go back to the source.
 */
package auth.models;

import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

import android.graphics.Point;
import android.graphics.Rect;

public final class BarcodeInfo {

    public final BarcodeSource source;

    public final Rect cropRect;

    public final Point[] corners;

    public BarcodeInfo(BarcodeSource videoFrame) {
        this.source = videoFrame;
        this.cropRect = videoFrame.getBoundingBox();
        this.corners = videoFrame.getCornerPoints();
    }
}
