/*
 * Performs one step of a surface-by-surface capture loop. Each invoke takes the next SurfaceView
 * from a shared iterator and, if any part is visible, computes its bounds relative to the root
 * view captured by WindowCaptureTask. It then requests an asynchronous PixelCopy of the surface,
 * handing all shared capture state to CopyCompletion. An invisible surface is skipped by calling
 * WindowCaptureTask.captureNext directly. The iterator, root bitmap, canvas, paint, state flag and
 * continuation are shared with the other steps.
 */
package app.live.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import app.chatroom.CaptureHost;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

import java.util.Iterator;

public final class SurfaceCaptureTask extends Lambda implements Function0 {

    /**
     * The iterator is shared across steps, each invoke advances it by one, and it holds only the
     * SurfaceViews gathered by collectSurfaceViews.
     */
    public final Iterator<? extends View> roomIterator;

    /**
     * The root view's location in the window, which is subtracted so that surface coordinates
     * become relative to the root bitmap.
     */
    public final int[] offset;

    public final CaptureHost pipeline;

    public final Ref.BooleanRef state;

    public final Bitmap bitmap;

    public final Canvas canvas;

    public final Paint paint;

    public final Ref.ObjectRef continuation;

    public final Function1 ready;

    public SurfaceCaptureTask(CaptureHost captureHost, Function1 roomPredicate, Bitmap bitmap, Canvas canvas, Paint paint, Ref.BooleanRef captureState, Ref.ObjectRef continuation, Iterator<? extends View> it, int[] iArr) {
        super(0);
        this.roomIterator = it;
        this.offset = iArr;
        this.pipeline = captureHost;
        this.state = captureState;
        this.bitmap = bitmap;
        this.canvas = canvas;
        this.paint = paint;
        this.continuation = continuation;
        this.ready = roomPredicate;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // The iterator must have a next element; captureNext checks hasNext before scheduling this
        // task.
        SurfaceView surfaceView = (SurfaceView) this.roomIterator.next();
        Rect rect = new Rect();
        int[] iArr = this.offset;
        // This returns false when no part of the surface is on screen, and the else branch then
        // skips it.
        boolean localVisibleRect = surfaceView.getLocalVisibleRect(rect);
        Ref.BooleanRef captureState = this.state;
        CaptureHost captureHost = this.pipeline;
        if (localVisibleRect) {
            int[] iArr2 = new int[2];
            surfaceView.getLocationInWindow(iArr2);
            // For example, a surface at window position (100, 300) with the root at (0, 200) gives
            // (100, 100), so rect2 spans from (100, 100) to (100 + width, 100 + height).
            int i = iArr2[0] - iArr[0];
            int i2 = iArr2[1] - iArr[1];
            Rect rect2 = new Rect(i, i2, surfaceView.getWidth() + i, surfaceView.getHeight() + i2);
            // The visible part is moved from surface-local coordinates into the same root
            // coordinates as rect2.
            rect.offset(i, i2);
            Bitmap bitmapObtainBitmap = CaptureHost.obtainBitmap(captureHost, surfaceView.getWidth(), surfaceView.getHeight());
            CopyHandlers copyHolder = captureHost.copyHolder;
            CopyCompletion copyCompletion = new CopyCompletion(captureState, canvas, rect, bitmapObtainBitmap, rect2, paint, captureHost, continuation, this.ready, this.roomIterator, bitmap, iArr);
            copyHolder.getClass();
            // The request returns at once, and the result, together with the iterator and shared
            // state, goes to CopyCompletion through CopyListener mode 0.
            PixelCopy.request(surfaceView, bitmapObtainBitmap, new CopyListener(copyCompletion, 0), CopyHandlers.copyHandler);
        } else {
            // A surface that is not visible is skipped by going straight to captureNext with the
            // same iterator.
            WindowCaptureTask.captureNext(captureHost, this.ready, bitmap, canvas, paint, captureState, continuation, this.roomIterator, iArr);
        }
        return Unit.INSTANCE;
    }
}
