/*
 * Holds one remote video canvas binding: the view, room, remote uid, last frame object and
 * timestamp, and whether a fresh frame has been seen. generation is compared with the controller's
 * join counter, so bindings from an older join can be recognised and ignored.
 */
package live.rtc;

import kotlin.jvm.internal.Intrinsics;



public final class CanvasBinding {
    public final Object canvasView;
    public final int generation;
    public boolean frameReady;
    public Object lastFrame;
    public final Object lastTimestamp;
    public final Object roomId;
    public int uid;

    /**
     * Stores recorder, target and surface in lastTimestamp, roomId and canvasView; frameReady
     * starts false, uid at 0 and lastFrame at null.
     */
    public CanvasBinding(Object recorder, Object target, Object surface, boolean active, int generation) {
        this.lastTimestamp = recorder;
        this.frameReady = false;
        this.uid = 0;
        this.lastFrame = null;
        this.roomId = target;
        this.canvasView = surface;
        this.generation = generation;
    }

    public CanvasBinding(int generation, String roomId, int uid, Object canvas, Object lastFrame, Long lastTimestamp) {
        // roomId and canvas must be non-null or Intrinsics throws; lastFrame and lastTimestamp may
        // be null.
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        this.generation = generation;
        this.roomId = roomId;
        this.uid = uid;
        this.canvasView = canvas;
        this.lastFrame = lastFrame;
        this.lastTimestamp = lastTimestamp;
    }
}
