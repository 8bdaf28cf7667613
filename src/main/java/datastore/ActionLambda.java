/*
 * Runs one of several callbacks chosen by kind, each using two captured values and the single
 * argument. Kind 1 answers a room-entry prompt. Kind 2 tidies up after a NetworkMonitor job ends,
 * and kinds 3 and 4 forward a readiness callback. Any kind outside 0 to 4 applies a JSON call
 * state to the call screen's views and bridge. Kind 0 always throws, and every other branch
 * returns Unit.
 */
package datastore;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import app.bridge.JoinRoomAction;
import app.bridge.NetworkMonitor;
import app.live.capture.SnapshotOverlayController;
import app.torlano.call.CallSession;
import app.torlano.call.CallStateTracker;

import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.sdk.torlano.TorlanoCallActivity;
import com.zb.live.web.LiveBridge;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.Job;

import org.json.JSONObject;

import widget.BridgeCallback;

/**
 * Several single-argument functions over two captured values merged into one class; kind selects
 * which body runs.
 */
public final class ActionLambda extends Lambda<Object> implements Function1<Object, Object> {
   /**
    * Chooses the body in invoke and is fixed at construction, so one instance always runs the same
    * branch.
    */
   public final int kind;
   public final Object first;
   public final Object second;

   public ActionLambda(int kind, Object first, Object second) {
      super(1);
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final Object invoke(Object o) {
      switch (this.kind) {
         // Kind 0 (the datastore actor's completion handler) is library code that no project code
         // builds; its body is kept in DatastoreLibraryLambdas.java, outside the build.
         case 0:
            throw new IllegalArgumentException("ActionLambda kind 0");
         case 1:
            // The argument must be a non-null Boolean, since unboxing null throws. False skips the
            // join and reports code -1 with room_entry_cancelled and no payload to the callback.
            if ((Boolean) o) {
               ((JoinRoomAction) this.first).invoke();
            } else {
               ((BridgeCallback) second).respond(-1, "room_entry_cancelled", null);
            }
            return Unit.INSTANCE;
         case 2:
            {
               Throwable cause = (Throwable) o;
               NetworkMonitor runner = (NetworkMonitor) this.first;
               Job job = (Job) second;
               // Locking the monitor and comparing by identity means only the job that finished
               // clears the field. If a newer job was stored meanwhile, it is left alone and no
               // restart happens.
               synchronized (runner) {
                  if ((Job) runner.job == job) {
                     runner.job = null;
                     // Restarts only while the monitor is still marked active, so a stopped
                     // monitor stays stopped after its job ends.
                     if (runner.active) {
                        runner.restart();
                     }
                  }
               }
               return Unit.INSTANCE;
            }
         case 3:
            {
               Function1 ready = (Function1) o;
               Intrinsics.checkNotNullParameter(ready, "ready");
               ((LiveContainerFragment) this.first).prepareSecondaryPresentation((String) second, ready);
               return Unit.INSTANCE;
            }
         case 4:
            {
               Function0 ready = (Function0) o;
               Intrinsics.checkNotNullParameter(ready, "ready");
               ((SnapshotOverlayController) this.first).windowHook.invoke((View) second, ready);
               return Unit.INSTANCE;
            }
         default:
            {
               JSONObject state = (JSONObject) o;
               Intrinsics.checkNotNullParameter(state, "state");
               TorlanoCallActivity activity = (TorlanoCallActivity) this.first;
               CallStateTracker tracker = activity.stateTracker;
               String phase = state.optString("phase");
               Intrinsics.checkNotNullExpressionValue(phase, "optString(...)");
               // The tracker is updated before the view, session and bridge fields are checked, so
               // it changes even if a later uninitialized-field error stops the rest.
               tracker.update(phase, state.optBoolean("ending"));
               View root = (FrameLayout) second;
               View remote = activity.remote;
               if (remote == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("remote");
                  throw null;
               }
               View local = activity.local;
               if (local == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("local");
                  throw null;
               }
               Intrinsics.checkNotNullParameter(root, "root");
               boolean isVideo = Intrinsics.areEqual(state.optString("kind"), "video");
               int peerCameraOff = 0;
               int activeVideo;
               // Video counts as active only for kind video, phase active and ending false. For
               // example, phase connecting leaves it inactive, which hides the local view and
               // makes the remote view transparent.
               if (isVideo && Intrinsics.areEqual(state.optString("phase"), "active") && !state.optBoolean("ending")) {
                  activeVideo = 1;
               } else {
                  activeVideo = 0;
               }
               // camera defaults to true when the key is absent.
               local.setVisibility(activeVideo != 0 && state.optBoolean("camera", true) ? View.VISIBLE : View.GONE);
               // The peer-camera-off flag only counts during active video; outside it the
               // background stays dark blue.
               if (activeVideo != 0 && state.optBoolean("peerCameraOff")) {
                  peerCameraOff = 1;
               }
               // The remote view is opaque only when video is active, the peer's camera is on and
               // the peer is present. For example, peerPresent true with peerCameraOff true gives
               // alpha 0.
               remote.setAlpha(activeVideo != 0 && peerCameraOff == 0 && state.optBoolean("peerPresent") ? 1.0F : 0.0F);
               // Black when the peer's camera is off. Otherwise the background is the dark blue rgb(5, 12,
               // 25).
               root.setBackgroundColor(peerCameraOff != 0 ? Color.BLACK : Color.rgb(5, 12, 25));
               CallSession session = activity.session;
               if (session == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("session");
                  throw null;
               }
               // Window flag 128 is cleared only once the session reports ended; this branch never
               // sets it.
               if (session.isEnded()) {
                  activity.getWindow().clearFlags(128);
               }
               LiveBridge bridge = activity.bridge;
               if (bridge == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("bridge");
                  throw null;
               }
               // The whole state object is forwarded unchanged as the call_state event, after the
               // views are updated.
               bridge.emitEvent("call_state", MapsKt.mapOf(new kotlin.Pair("state", state)));
               return Unit.INSTANCE;
            }
      }
   }
}
