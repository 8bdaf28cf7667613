/*
 * Captures a root view into a bitmap. On API 26 and above, it first copies the whole window with
 * PixelCopy and then works through the visible SurfaceViews one at a time. The invoke method
 * starts the capture: it obtains the bitmap, gathers the surfaces and sets up a scaled canvas and
 * a DST_OVER paint. It then requests the window copy and passes everything to CaptureStep.
 * captureNext drives the loop by scheduling a SurfaceCaptureTask per remaining surface, or by
 * calling finishCapture once the iterator is empty. Below API 26, the view is drawn directly if it
 * has no surfaces; otherwise finishCapture receives null.
 */
package app.live.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import app.chatroom.CaptureHost;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.Iterator;

public final class WindowCaptureTask extends Lambda implements Function0 {

    public final CaptureHost pipeline;

    public final View view;

    public final Window window;

    public final Ref.BooleanRef state;

    public final Ref.ObjectRef continuation;

    public final Function1 ready;

    public WindowCaptureTask(CaptureHost captureHost, View view, Window window, Ref.BooleanRef captureState, Ref.ObjectRef continuation, Function1 roomPredicate) {
        super(0);
        this.pipeline = captureHost;
        this.view = view;
        this.window = window;
        this.state = captureState;
        this.continuation = continuation;
        this.ready = roomPredicate;
    }

    public static final void captureNext(CaptureHost captureHost, Function1 roomPredicate, Bitmap bitmap, Canvas canvas, Paint paint, Ref.BooleanRef captureState, Ref.ObjectRef continuation, Iterator<? extends View> it, int[] iArr) {
        // A true state flag ends the chain, and nothing more is finished or scheduled.
        if (captureState.element) {
            return;
        }
        // When no surfaces are left, the composed bitmap goes to finishCapture; otherwise the next
        // surface step is handed to scheduleNext rather than run here.
        if (!it.hasNext()) {
            CaptureHost.finishCapture(captureState, captureHost, continuation, roomPredicate, bitmap);
        } else {
            CaptureHost.scheduleNext(captureState, captureHost, continuation, roomPredicate, new SurfaceCaptureTask(captureHost, roomPredicate, bitmap, canvas, paint, captureState, continuation, it, iArr));
        }
    }

    /**
     * Walks the tree depth-first in child order, and a hidden or fully transparent view cuts off
     * its whole subtree. As a result, the list holds only shown SurfaceViews with positive width
     * and height.
     */
    public static final void collectSurfaceViews(View view, ArrayList arrayList) {
        if (!view.isShown()) {
            return;
        }
        if (view.getAlpha() <= 0.0f) {
            return;
        }
        boolean z = view instanceof SurfaceView;
        if (z) {
            SurfaceView surfaceView = (SurfaceView) view;
            if (surfaceView.getWidth() > 0 && surfaceView.getHeight() > 0) {
                arrayList.add(view);
            }
        }
        // The walk descends only into ViewGroups that are not SurfaceViews.
        if (z || !(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = viewGroup.getChildAt(i);
            Intrinsics.checkNotNullExpressionValue(childAt, "getChildAt(...)");
            collectSurfaceViews(childAt, arrayList);
        }
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Bitmap bitmapObtainBitmap = CaptureHost.obtainBitmap(this.pipeline, this.view.getWidth(), this.view.getHeight());
        ArrayList arrayList = new ArrayList();
        // The surfaces are collected before the API check because the older path also branches on
        // whether any exist.
        collectSurfaceViews(this.view, arrayList);
        int i = Build.VERSION.SDK_INT;
        Ref.BooleanRef captureState = this.state;
        CaptureHost captureHost = this.pipeline;
        // Window PixelCopy requires API 26, so older versions take the draw fallback below.
        if (i >= 26) {
            Iterator<View> it = arrayList.iterator();
            int[] iArr = new int[2];
            // This offset is later subtracted from each surface's window position in
            // SurfaceCaptureTask.
            this.view.getLocationInWindow(iArr);
            Canvas canvas = new Canvas(bitmapObtainBitmap);
            // The canvas maps view coordinates onto the bitmap; for example, a 540x960 bitmap for
            // a 1080x1920 view gives factors of 0.5 and 0.5.
            canvas.scale((float) bitmapObtainBitmap.getWidth() / this.view.getWidth(), (float) bitmapObtainBitmap.getHeight() / this.view.getHeight());
            Paint paint = new Paint(2);
            // With DST_OVER, anything drawn later with this paint lands behind the pixels already
            // in the bitmap.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            CopyHandlers copyHolder = captureHost.copyHolder;
            CaptureStep captureStep = new CaptureStep(captureHost, this.ready, bitmapObtainBitmap, canvas, paint, captureState, continuation, it, iArr);
            copyHolder.getClass();
            Intrinsics.checkNotNullParameter(window, "window");
            if (i >= 26) {
                View decorView = window.getDecorView();
                Intrinsics.checkNotNullExpressionValue(decorView, "getDecorView(...)");
                // The whole decor area is copied, and the request returns at once. CaptureStep,
                // which holds the same arguments captureNext takes, gets the result code through
                // CopyListener mode 1.
                PixelCopy.request(window, new Rect(0, 0, decorView.getWidth(), decorView.getHeight()), bitmapObtainBitmap, new CopyListener(captureStep, 1), CopyHandlers.copyHandler);
            } else {
                captureStep.invoke(4);
            }
        } else if (arrayList.isEmpty()) {
            Canvas canvas2 = new Canvas(bitmapObtainBitmap);
            canvas2.scale((float) bitmapObtainBitmap.getWidth() / this.view.getWidth(), (float) bitmapObtainBitmap.getHeight() / this.view.getHeight());
            this.view.draw(canvas2);
            CaptureHost.finishCapture(captureState, captureHost, continuation, this.ready, bitmapObtainBitmap);
        } else {
            // When surfaces are present on older versions, finishCapture receives null instead of
            // a bitmap.
            CaptureHost.finishCapture(captureState, captureHost, continuation, this.ready, null);
        }
        return Unit.INSTANCE;
    }
}
