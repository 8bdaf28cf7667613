/*
 * A plain View that shows a captured bitmap scaled to fill its bounds, and draws nothing extra
 * until a snapshot is set.
 */
package app.live.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class SnapshotView extends View {

    public final Paint paint = new Paint(2);

    /**
     * One Rect is reused across draws and reset to the current view size on each onDraw.
     */
    public final Rect bounds = new Rect();

    public Bitmap snapshot;

    public SnapshotView(Context context) {
        super(context);
    }

    public final boolean getHasSnapshot() {
        return this.snapshot != null;
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        Bitmap bitmap = this.snapshot;
        if (bitmap != null) {
            Rect rect = this.bounds;
            rect.set(0, 0, getWidth(), getHeight());
            // A null source rect draws the whole bitmap, stretched to the view's width and height
            // with no aspect-ratio correction.
            canvas.drawBitmap(bitmap, (Rect) null, rect, this.paint);
        }
    }

    public final void setSnapshot(Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        this.snapshot = bitmap;
        // invalidate schedules a redraw so the new bitmap appears, and this method accepts no
        // null, so a set snapshot cannot be cleared through it.
        invalidate();
    }
}
