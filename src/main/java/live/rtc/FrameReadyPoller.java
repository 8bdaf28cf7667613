/*
 * A Runnable with two unrelated jobs, chosen by variant. Variant 0 polls a remote TextureView
 * about every 16 ms on the controller's main handler until its surface timestamp changes. It then
 * marks the binding frame-ready, logs, and fires a "surface_frame" room event, and it stops once
 * the retry slot, connection, view, uid, room or generation no longer match. Variant 1 assigns
 * transition names to two lists of views, pair by pair. Both variants reuse the same fields with
 * different types, so each constructor fixes how run casts them.
 */
package live.rtc;

import androidx.core.view.ViewCompat;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function2;
import app.video.channel.CanvasBindingStore;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class FrameReadyPoller implements Runnable {
    public final int variant;
    public final Object binding;
    public final int delayCount;
    public final Object owner;
    public final Serializable roomName;
    public final Object view;

    /**
     * For variant 0, delayCount carries the remote uid and roomName carries the room id.
     */
    public FrameReadyPoller(RtcController rtcController, TextureView textureView, int uid, String roomId, CanvasBinding canvasBinding) {
        variant = 0;
        owner = rtcController;
        view = textureView;
        delayCount = uid;
        roomName = roomId;
        binding = canvasBinding;
    }

    /**
     * For variant 1, the first count views of sharedIn get names from namesIn, and those of
     * sharedOut get names from namesOut; every list needs at least count entries.
     */
    public FrameReadyPoller(int count, ArrayList sharedIn, ArrayList namesIn, ArrayList sharedOut, ArrayList namesOut) {
        variant = 1;
        delayCount = count;
        owner = sharedIn;
        view = namesIn;
        roomName = sharedOut;
        binding = namesOut;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0: {
                RtcController rtcController = (RtcController) owner;
                // Only the poller stored in bindRetry may proceed; a newer poll or a cancel has
                // replaced or cleared it. The slot is cleared first, so stopping at any later
                // check leaves no retry pending.
                if (rtcController.bindRetry == this) {
                    Long timestamp = null;
                    rtcController.bindRetry = null;
                    CanvasBinding canvasBinding = (CanvasBinding) binding;
                    // Every condition must still hold as it did when the poll was scheduled; a
                    // live connection, another view, uid or room, or a bumped join generation ends
                    // polling for good.
                    if (rtcController.rtcConnection == null && rtcController.remoteView == (TextureView) view
                            && rtcController.remoteUid == delayCount
                            && Intrinsics.areEqual(rtcController.currentRoom, (String) roomName)
                            && rtcController.joinGeneration.get() == canvasBinding.generation) {
                        SurfaceTexture surfaceTexture = ((TextureView) view).getSurfaceTexture();
                        if (surfaceTexture != null) {
                            Object result;
                            try {
                                // Failures of getTimestamp are caught and treated as "no
                                // timestamp", so polling goes on instead of throwing out of the
                                // handler.
                                result = surfaceTexture.getTimestamp();
                            } catch (Throwable error) {
                                result = ResultKt.createFailure(error);
                            }
                            timestamp = result instanceof Result.Failure ? null : (Long) result;
                        }
                        // Records the current surface and timestamp in the binding cache and
                        // returns the binding the cache holds; the checks below use that returned
                        // binding.
                        CanvasBinding bound = rtcController.bindCache.bind(canvasBinding.generation, (String) roomName, delayCount, (TextureView) view, surfaceTexture, timestamp);
                        // Frame readiness is judged only when the engine, canvas, stream and
                        // remote are all marked ready; otherwise the poll just repeats.
                        if (rtcController.engineReady && rtcController.canvasBound && rtcController.streamActive && rtcController.remoteReady) {
                            CanvasBindingStore bindCache = rtcController.bindCache;
                            Long lastTimestamp = (Long) bound.lastTimestamp;
                            // A new, non-zero surface timestamp means a frame has been drawn.
                            if ((CanvasBinding) bindCache.current == bound && !bound.frameReady && bound.lastFrame != null
                                    && lastTimestamp != null && timestamp != null && timestamp.longValue() != 0L
                                    && !timestamp.equals(lastTimestamp)) {
                                // For example, a held timestamp of 1000 with a fresh 1016 passes;
                                // a fresh 0 or 1000 fails. The binding must also still be the
                                // cache's current one and already hold a lastFrame.
                                bound.frameReady = true;
                                rtcController.log("RTC_CANVAS_FRAME_READY room=" + ((String) roomName) + " view=" + System.identityHashCode((TextureView) view) + " gen=" + canvasBinding.generation);
                                Function2 roomEventListener = rtcController.onRoomEvent;
                                if (roomEventListener != null) {
                                    roomEventListener.invoke(delayCount, "surface_frame");
                                }
                                return;
                            }
                        }
                        // Stores itself in bindRetry so the guard above admits the next run, and
                        // reposts itself 16 ms later; polling ends only once frameReady is true or
                        // a check fails.
                        if (!bound.frameReady) {
                            rtcController.bindRetry = this;
                            rtcController.mainHandler.postDelayed(this, 16L);
                        }
                    }
                }
                return;
            }
            default:
                // Each of the four lists is indexed by i, so a shorter list throws
                // IndexOutOfBoundsException.
                for (int i = 0; i < delayCount; i++) {
                    View sharedView = (View) ((ArrayList) owner).get(i);
                    String name = (String) ((ArrayList) view).get(i);
                    ViewCompat.setTransitionName(sharedView, name);
                    ViewCompat.setTransitionName((View) ((ArrayList) roomName).get(i), (String) ((ArrayList) binding).get(i));
                }
                return;
        }
    }
}
