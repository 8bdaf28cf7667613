package auth.models;

import live.media.VideoFrame;

import android.graphics.Point;
import android.graphics.Rect;

public final class BarcodeInfo {

    public final VideoFrame source;

    public final Rect cropRect;

    public final Point[] corners;

    /**
     * Reads the crop rect and corners from the frame once, at construction.
     */
    public BarcodeInfo(VideoFrame videoFrame) {
        this.source = videoFrame;
        this.cropRect = videoFrame.getCropRect();
        this.corners = videoFrame.getCorners();
    }
}
