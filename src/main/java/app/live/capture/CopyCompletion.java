/*
 * Draws one finished SurfaceView copy into the shared window snapshot and then advances the
 * capture chain. Each instance holds that surface's bitmap and its visible and destination
 * rectangles, together with the state every step passes on: bitmap, canvas, paint, completion
 * flag, continuation, iterator and offset.
 */
package app.live.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.PixelCopy;
import android.view.View;

import app.chatroom.CaptureHost;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import java.util.Iterator;

/**
 * A SurfaceView copy's answer: a copied surface is drawn into its place in the snapshot, clipped to
 * its visible part (a failed copy leaves the place as it is), then the next SurfaceView follows.
 */
public final class CopyCompletion extends Lambda implements Function1 {
    public final Ref.BooleanRef state;
    public final Canvas canvas;
    public final Rect visible;
    public final Bitmap surfaceBitmap;
    public final Rect destination;
    public final Paint paint;
    public final CaptureHost pipeline;
    public final Ref.ObjectRef continuation;
    public final Function1 ready;
    public final Iterator<? extends View> surfaces;
    public final Bitmap bitmap;
    public final int[] offset;

    public CopyCompletion(Ref.BooleanRef state, Canvas canvas, Rect visible, Bitmap surfaceBitmap, Rect destination, Paint paint, CaptureHost pipeline, Ref.ObjectRef continuation, Function1 ready, Iterator<? extends View> surfaces, Bitmap bitmap, int[] offset) {
        super(1);
        this.state = state;
        this.canvas = canvas;
        this.visible = visible;
        this.surfaceBitmap = surfaceBitmap;
        this.destination = destination;
        this.paint = paint;
        this.pipeline = pipeline;
        this.continuation = continuation;
        this.ready = ready;
        this.surfaces = surfaces;
        this.bitmap = bitmap;
        this.offset = offset;
    }

    @Override
    public Object invoke(Object copyResult) {
        if ((Integer) copyResult == PixelCopy.SUCCESS) {
            // Saving before clipping and restoring after drawing confines the clip to this
            // surface. Without the restore, later surfaces and the rest of the chain would be
            // clipped to this rectangle.
            canvas.save();
            canvas.clipRect(visible);
            // A null source rectangle draws the whole surface bitmap, scaled into destination.
            canvas.drawBitmap(surfaceBitmap, null, destination, paint);
            canvas.restore();
        }
        // The bitmap is recycled on success and failure alike, because its pixels are already in
        // the snapshot or were never used.
        surfaceBitmap.recycle();
        // The chain goes on even after a failed copy, so one surface cannot end the capture.
        WindowCaptureTask.captureNext(pipeline, ready, bitmap, canvas, paint, state, continuation, surfaces, offset);
        return Unit.INSTANCE;
    }
}
