package datastore;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import app.bridge.JoinRoomAction;
import app.bridge.ScopedJobRunner;
import app.live.capture.PresentationHost;
import app.torlano.call.CallSession;
import app.torlano.call.CallStateTracker;

import backend.StoreBackend;

import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.sdk.torlano.TorlanoCallActivity;
import com.zb.live.web.LiveBridge;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

import l7.C0_2;
import l7.k0_2;
import l7.s0_2;

import org.json.JSONObject;

import widget.BridgeCallback;

/**
 * Several single-argument functions over two captured values merged into one class; kind selects
 * which body runs.
 */
public final class ActionLambda extends b7.i_2 implements a7.l_2 {
   public final int kind;
   public final Object first;
   public final Object second;

   /**
    * kind picks the body. first and second are captured values whose types depend on kind.
    */
   public ActionLambda(int kind, Object first, Object second) {
      super(1);
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final Object invoke(Object o) {
      switch (this.kind) {
         case 0:
            {
               N6.k unit = N6.k.a;
               Throwable cause = (Throwable) o;
               ((DispatchLambda) this.first).invoke(cause);
               n7.c_2 queue = (n7.c_2) ((StoreBackend) second).messageQueue;
               queue.g(cause, false);
               N6.k handled;
               // Drain every queued request and fail it with the closing cause.
               do {
                  queue.getClass();
                  Object element = n7.j_2.a;
                  AtomicLongFieldUpdater receivers = n7.c_2.c;
                  long receiveIndex = receivers.get(queue);
                  AtomicLongFieldUpdater senders = n7.c_2.b;
                  long sendIndex = senders.get(queue);
                  if (queue.r(sendIndex, true)) {
                     Throwable closeCause = queue.m();
                     element = new n7.h_2(closeCause);
                  } else if (receiveIndex < (sendIndex & 0xfffffffffffffffL)) {
                     E3.c_2 waiter = n7.e_2.k;
                     n7.k segment = (n7.k) n7.c_2.g.get(queue);
                     while (true) {
                        if (queue.r(senders.get(queue), true)) {
                           Throwable closeCause = queue.m();
                           element = new n7.h_2(closeCause);
                           break;
                        }
                        long index = receivers.getAndIncrement(queue);
                        long segmentSize = n7.e_2.b;
                        // For example, with a segmentSize of 32, index 70 is cell 6 of segment 2.
                        long segmentId = index / segmentSize;
                        int cell = (int) (index % segmentSize);
                        long currentId = segment.c;
                        if (currentId != segmentId) {
                           n7.k found = queue.l(segmentId, segment);
                           // A failed segment lookup retries with a fresh receive index rather
                           // than ending the drain.
                           if (found == null) {
                              continue;
                           }
                           segment = found;
                        }
                        Object received = queue.A(segment, cell, index, waiter);
                        if (received == n7.e_2.m) {
                           C0_2 waiting;
                           if ((Object) waiter instanceof C0_2) {
                              waiting = (C0_2) (Object) waiter;
                           } else {
                              waiting = null;
                           }
                           if (waiting != null) {
                              waiting.a(segment, cell);
                           }
                           queue.C(index);
                           segment.i();
                           break;
                        }
                        // Any result other than the three n7.e_2 markers is a real element and
                        // ends the search.
                        if (received != n7.e_2.o) {
                           if (received == n7.e_2.n) {
                              throw new IllegalStateException("unexpected");
                           }
                           segment.b();
                           element = received;
                           break;
                        }
                        if (index < queue.p()) {
                           segment.b();
                        }
                     }
                  }
                  // An n7.i_2 result counts as no element. handled stays null and the loop stops.
                  boolean closed = element instanceof n7.i_2;
                  handled = null;
                  if (closed) {
                     element = null;
                  }
                  if (element != null) {
                     k0_2 deferred = ((UpdateRequest) element).channel;
                     // Without a cause, each pending request fails with a CancellationException
                     // saying the scope ended before updateData finished.
                     Throwable failure = cause == null
                             ? new CancellationException("DataStore scope was cancelled before updateData could complete")
                             : cause;
                     deferred.Q(new l7.t_2(failure, false));
                     handled = unit;
                  }
               } while (handled != null);
               return unit;
            }
         case 1:
            // Unboxing makes a null argument throw. false answers the bridge with -1 and
            // room_entry_cancelled instead of joining.
            if ((Boolean) o) {
               ((JoinRoomAction) this.first).invoke();
            } else {
               ((BridgeCallback) second).respond(-1, "room_entry_cancelled", null);
            }
            return N6.k.a;
         case 2:
            {
               Throwable cause = (Throwable) o;
               ScopedJobRunner runner = (ScopedJobRunner) this.first;
               s0_2 job = (s0_2) second;
               // The lock keeps clearing and restarting from interleaving with another job's
               // completion on the same runner.
               synchronized (runner) {
                  // Only the job that is still current clears itself. A stale job finishing late
                  // changes nothing.
                  if ((s0_2) runner.currentJob == job) {
                     runner.currentJob = null;
                     if (l7.B_2.p((q7.d_2) runner.scope)) {
                        runner.restart();
                     }
                  }
               }
               return N6.k.a;
            }
         case 3:
            {
               a7.l_2 ready = (a7.l_2) o;
               b7.h_2.f(ready, "ready");
               ((LiveContainerFragment) this.first).prepareSecondaryPresentation((String) second, ready);
               return N6.k.a;
            }
         case 4:
            {
               a7.a_2 ready = (a7.a_2) o;
               b7.h_2.f(ready, "ready");
               ((PresentationHost) this.first).presenter.prepare((View) second, ready);
               return N6.k.a;
            }
         default:
            {
               JSONObject state = (JSONObject) o;
               b7.h_2.f(state, "state");
               TorlanoCallActivity activity = (TorlanoCallActivity) this.first;
               CallStateTracker tracker = activity.stateTracker;
               String phase = state.optString("phase");
               b7.h_2.e(phase, "optString(...)");
               tracker.update(phase, state.optBoolean("ending"));
               View root = (FrameLayout) second;
               View remote = activity.remote;
               if (remote == null) {
                  b7.h_2.n("remote");
                  throw null;
               }
               View local = activity.local;
               if (local == null) {
                  b7.h_2.n("local");
                  throw null;
               }
               b7.h_2.f(root, "root");
               boolean isVideo = b7.h_2.a(state.optString("kind"), "video");
               int peerCameraOff = 0;
               int activeVideo;
               // Video counts as active only for kind video in phase active and not ending. Every
               // other state hides local and blanks remote.
               if (isVideo && b7.h_2.a(state.optString("phase"), "active") && !state.optBoolean("ending")) {
                  activeVideo = 1;
               } else {
                  activeVideo = 0;
               }
               // 0 is View.VISIBLE and 8 is View.GONE. camera defaults to true when the key is
               // absent.
               local.setVisibility(activeVideo != 0 && state.optBoolean("camera", true) ? 0 : 8);
               if (activeVideo != 0 && state.optBoolean("peerCameraOff")) {
                  peerCameraOff = 1;
               }
               // The remote view stays laid out but fully transparent unless the peer is present
               // with its camera on.
               remote.setAlpha(activeVideo != 0 && peerCameraOff == 0 && state.optBoolean("peerPresent") ? 1.0F : 0.0F);
               // -16777216 is opaque black. Otherwise the background is the dark blue rgb(5, 12,
               // 25).
               root.setBackgroundColor(peerCameraOff != 0 ? -16777216 : Color.rgb(5, 12, 25));
               CallSession session = activity.session;
               if (session == null) {
                  b7.h_2.n("session");
                  throw null;
               }
               if (session.isEnded()) {
                  // 128 is FLAG_KEEP_SCREEN_ON. Clearing it lets the screen turn off once the
                  // session has ended.
                  activity.getWindow().clearFlags(128);
               }
               LiveBridge bridge = activity.bridge;
               if (bridge == null) {
                  b7.h_2.n("bridge");
                  throw null;
               }
               // The whole state object is forwarded unchanged under the key state.
               bridge.emitEvent("call_state", O6.w_2.b(new N6.d_2("state", state)));
               return N6.k.a;
            }
      }
   }
}
