/*
 * Continues a window snapshot once PixelCopy reports on the window copy. It either hands the
 * shared bitmap, canvas, paint, completion flag, continuation, SurfaceView iterator and offset on
 * to WindowCaptureTask.captureNext, or ends the capture through CaptureHost.finishCapture.
 */
package app.live.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.PixelCopy;
import android.view.View;

import app.chatroom.CaptureHost;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import java.util.Iterator;

/**
 * The window copy's answer: a copied window goes on with the SurfaceViews; a failed copy completes
 * the capture without a snapshot.
 */
public final class CaptureStep extends Lambda implements Function1 {
    public final CaptureHost pipeline;
    public final Function1 ready;
    public final Bitmap bitmap;
    public final Canvas canvas;
    public final Paint paint;
    public final Ref.BooleanRef state;
    public final Ref.ObjectRef continuation;
    public final Iterator<? extends View> surfaces;
    public final int[] offset;

    /**
     * Every argument is kept as given, so the next step draws into the same bitmap and canvas and
     * resumes the same iterator.
     */
    public CaptureStep(CaptureHost pipeline, Function1 ready, Bitmap bitmap, Canvas canvas, Paint paint, Ref.BooleanRef state, Ref.ObjectRef continuation, Iterator<? extends View> surfaces, int[] offset) {
        // An arity of 1 matches invoke's single argument, the PixelCopy status.
        super(1);
        this.pipeline = pipeline;
        this.ready = ready;
        this.bitmap = bitmap;
        this.canvas = canvas;
        this.paint = paint;
        this.state = state;
        this.continuation = continuation;
        this.surfaces = surfaces;
        this.offset = offset;
    }

    @Override
    public Object invoke(Object copyResult) {
        // The status must arrive as an Integer. Any value other than PixelCopy.SUCCESS, such as an
        // error code, takes the else branch.
        if ((Integer) copyResult == PixelCopy.SUCCESS) {
            WindowCaptureTask.captureNext(pipeline, ready, bitmap, canvas, paint, state, continuation, surfaces, offset);
        } else {
            // The null last argument means no snapshot is delivered.
            CaptureHost.finishCapture(state, pipeline, continuation, ready, null);
        }
        // Function1 must return a value, so Unit stands for no result.
        return Unit.INSTANCE;
    }
}
