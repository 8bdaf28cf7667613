/*
 * Runs one of several single-argument callbacks chosen by kind, each using one captured target.
 * The branches complete a deferred, open a payment page, notify a listener, look up a string, log
 * a message, build an RtcManager for a call, or test a transition name; any other kind throws.
 * Kinds 4, 7 and 8 return a String, an RtcManager and a Boolean, and the remaining branches return
 * Unit.
 */
package datastore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;

import androidx.core.view.ViewCompat;

import app.bridge.ChatClientAction;
import app.bridge.SdkRuntime;
import app.bridge.RtcEventHandler;
import app.live.capture.PayBridgeFunction;
import app.torlano.call.CallSession;

import com.zb.live.sdk.PayH5Activity;
import com.zb.live.sdk.torlano.TorlanoCallActivity;

import java.lang.ref.Reference;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

import live.rtc.RtcController;
import live.rtc.RtcManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.CompletableDeferred;

/**
 * Several single-argument functions merged into one class; kind selects which body runs.
 */
public final class DispatchLambda extends Lambda<Object> implements Function1<Object, Object> {
   /**
    * Fixed per instance: kinds 1 to 5, 7 and 8 have bodies, and any other kind throws in invoke.
    */
   public final int kind;
   public final Object target;

   public DispatchLambda(int kind, Object target) {
      super(1);
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object invoke(Object o) {
      switch (this.kind) {
         case 1:
            {
               Object value = o;
               // A null value is rejected before the deferred is completed; completing a deferred
               // that is already complete leaves it unchanged.
               Intrinsics.checkNotNullParameter(value, "it");
               ((CompletableDeferred) target).complete(value);
               return Unit.INSTANCE;
            }
         case 2:
            {
               String url = (String) o;
               Intrinsics.checkNotNullParameter(url, "url");
               // Prefers the activity held by the weak reference. A missing or cleared reference
               // falls back to the application context of the captured Context.
               Reference activityRef = SdkRuntime.activityRef;
               Context activity;
               if (activityRef != null) {
                  activity = (Activity) activityRef.get();
               } else {
                  activity = null;
               }
               Context launchContext;
               if (activity != null) {
                  launchContext = activity;
               } else {
                  launchContext = ((Context) target).getApplicationContext();
               }
               int companionState = PayH5Activity.companionState;
               Intrinsics.checkNotNull(launchContext);
               // The payment URL travels to the page as the extra_pay_url extra.
               Intent intent = new Intent(launchContext, PayH5Activity.class);
               intent.putExtra("extra_pay_url", url);
               // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
               if (!(launchContext instanceof Activity)) {
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               }
               // With no activity, the launch context is the application context, so the page
               // opens in a new task; adding the flag twice has no further effect.
               if (activity == null) {
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               }
               launchContext.startActivity(intent);
               return Unit.INSTANCE;
            }
         case 3:
            {
               Function1 listener = (Function1) o;
               Intrinsics.checkNotNullParameter(listener, "it");
               listener.invoke(target);
               return Unit.INSTANCE;
            }
         case 4:
            {
               String key = (String) o;
               Intrinsics.checkNotNullParameter(key, "it");
               // A missing key or a null value yields an empty string. For example, with the map
               // {a=x}, key b returns an empty string and key a returns x.
               String found = (String) ((Map) target).get(key);
               String text;
               if (found != null) {
                  text = found.toString();
               } else {
                  text = null;
               }
               return text == null ? "" : text;
            }
         case 5:
            {
               String message = (String) o;
               Intrinsics.checkNotNullParameter(message, "msg");
               ((RtcController) target).log(message);
               return Unit.INSTANCE;
            }
         case 7:
            {
               CallSession session = (CallSession) o;
               Intrinsics.checkNotNullParameter(session, "owner");
               TorlanoCallActivity activity = (TorlanoCallActivity) target;
               // Marks the call as connecting before the manager is built; requireRtc and the
               // remote and local view checks can still throw after this.
               activity.stateTracker.update("connecting", false);
               SdkRuntime runtime = SdkRuntime.INSTANCE;
               RtcController manager = SdkRuntime.requireRtc();
               TextureView remote = activity.remote;
               if (remote == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("remote");
                  throw null;
               }
               TextureView local = activity.local;
               if (local == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("local");
                  throw null;
               }
               // Each handler is bound to the session and names one of its methods by name and JVM
               // descriptor. The two-argument traceRtc uses PayBridgeFunction, and the no-argument
               // refresh uses ChatClientAction.
               RtcEventHandler onConnection = new RtcEventHandler(1, session, CallSession.class, "connection", "connection(Z)V", 0, 0, 5);
               RtcEventHandler onPeer = new RtcEventHandler(1, session, CallSession.class, "peer", "peer(Z)V", 0, 0, 6);
               ChatClientAction onRefresh = new ChatClientAction(0, session, CallSession.class, "refresh", "refresh()V", 0, 0, 3);
               RtcEventHandler onFail = new RtcEventHandler(1, session, CallSession.class, "fail", "fail(Ljava/lang/String;)V", 0, 0, 7);
               PayBridgeFunction onTraceRtc = new PayBridgeFunction(2, session, CallSession.class, "traceRtc",
                       "traceRtc(Ljava/lang/String;Ljava/util/Map;)V", 0, 0, 2);
               RtcEventHandler onPeerCameraOff = new RtcEventHandler(1, session, CallSession.class, "peerCameraOff", "peerCameraOff(Z)V", 0, 0, 8);
               // Unlike most branches, this one returns the new manager instead of Unit.
               return new RtcManager(activity, manager, remote, local, onConnection, onPeer, onRefresh, onFail, onTraceRtc, onPeerCameraOff);
            }
         case 8:
            {
               Map.Entry entry = (Map.Entry) o;
               Intrinsics.checkNotNullParameter(entry, "entry");
               Collection names = (Collection) target;
               // The entry's value must be a View; a view without a transition name passes null to
               // contains.
               View view = (View) entry.getValue();
               // Returns whether the captured collection contains the transition name of the
               // entry's view.
               return names.contains(ViewCompat.getTransitionName(view));
            }
         // Kinds 0 and 6 and the former default branch are bodies no project code builds; they are kept
         // in DatastoreLibraryLambdas.java, outside the build.
         default:
            throw new IllegalArgumentException("DispatchLambda kind " + this.kind);
      }
   }
}
