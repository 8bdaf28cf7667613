package app.video.channel;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import live.rtc.CanvasBinding;

/**
 * Holds the RTC remote canvas binding that is current: the binding of one join generation, room,
 * uid, view and surface. Asking again for the same five gives the same binding (so its frameReady
 * state survives a rebind); anything else replaces it with a fresh binding.
 */
public final class CanvasBindingStore {
    /** The kind number the controller creates the store with. */
    public final int kind;
    public Object current;

    public CanvasBindingStore(int kind) {
        this.kind = kind;
    }

    public CanvasBinding resolve(int generation, String roomId, int uid, TextureView view, SurfaceTexture surface, Long timestamp) {
        CanvasBinding binding = (CanvasBinding) current;
        if (binding != null && binding.generation == generation && roomId.equals(binding.roomId)
                && binding.uid == uid && binding.canvasView == view && binding.lastFrame == surface) {
            return binding;
        }
        binding = new CanvasBinding(generation, roomId, uid, view, surface, timestamp);
        current = binding;
        return binding;
    }

    /** The same as {@link #resolve}; the frame poller's name for it. */
    public CanvasBinding bind(int generation, String roomId, int uid, TextureView view, SurfaceTexture surface, Long timestamp) {
        return resolve(generation, roomId, uid, view, surface, timestamp);
    }
}
