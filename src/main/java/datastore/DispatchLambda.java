package datastore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;

import app.bridge.NullaryFunctionReference;
import app.bridge.SdkRuntime;
import app.bridge.UnaryFunctionReference;
import app.handler.ValueRunnable;
import app.listener.ListenerHost;
import app.live.capture.BinaryFunctionReference;
import app.model.Payload;
import app.torlano.call.CallSession;
import app.url.UrlTask;

import com.zb.live.sdk.PayH5Activity;
import com.zb.live.sdk.torlano.TorlanoCallActivity;

import connection.StorageConnection;

import java.lang.ref.Reference;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

import live.rtc.RtcController;
import live.rtc.RtcManager;

/**
 * Several single-argument functions merged into one class; kind selects which body runs.
 */
public final class DispatchLambda extends b7.i_2 implements a7.l_2 {
   public final int kind;
   public final Object target;

   /**
    * kind picks the body that invoke runs. target is the single captured value, and invoke casts
    * it to a different type for each kind.
    */
   public DispatchLambda(int kind, Object target) {
      super(1);
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object invoke(Object o) {
      switch (this.kind) {
         case 0:
            {
               Throwable cause = (Throwable) o;
               DataStoreImpl store = (DataStoreImpl) target;
               // A null cause records no final state, but the connection check below still runs.
               if (cause != null) {
                  store.state.m(new FinalState(cause));
               }
               if (store.lazyConnection.b != N6.j_2.a) {
                  ((StorageConnection) store.lazyConnection.getValue()).close();
               }
               return N6.k.a;
            }
         case 1:
            {
               Payload value = (Payload) o;
               b7.h_2.f(value, "it");
               ((l7.r_2) target).Q(value);
               return N6.k.a;
            }
         case 2:
            {
               String url = (String) o;
               b7.h_2.f(url, "url");
               Reference activityRef = SdkRuntime.activityRef;
               Context activity;
               // A cleared or missing weak reference yields null here, so the launch falls back to
               // the application context.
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
               b7.h_2.c(launchContext);
               Intent intent = new Intent(launchContext, PayH5Activity.class);
               intent.putExtra("extra_pay_url", url);
               // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK
               // (268435456).
               if (!(launchContext instanceof Activity)) {
                  intent.addFlags(268435456);
               }
               // The same flag is added when no live activity was found. Adding it twice leaves
               // the flags unchanged.
               if (activity == null) {
                  intent.addFlags(268435456);
               }
               launchContext.startActivity(intent);
               return N6.k.a;
            }
         case 3:
            {
               a7.l_2 listener = (a7.l_2) o;
               b7.h_2.f(listener, "it");
               listener.invoke((ListenerHost) target);
               return N6.k.a;
            }
         case 4:
            {
               String key = (String) o;
               b7.h_2.f(key, "it");
               String found = (String) ((Map) target).get(key);
               String text;
               if (found != null) {
                  text = found.toString();
               } else {
                  text = null;
               }
               // A missing key yields an empty string rather than null, so looking up an absent
               // key on an empty map returns "".
               return text == null ? "" : text;
            }
         case 5:
            {
               String message = (String) o;
               b7.h_2.f(message, "msg");
               ((RtcManager) target).log(message);
               return N6.k.a;
            }
         case 6:
            {
               String url = (String) o;
               b7.h_2.f(url, "url");
               l7.y_2 scope = (l7.y_2) target;
               s7.f_2 dispatcher = l7.K_2.a;
               // Returns the value produced by the launch call rather than Unit, unlike most other
               // kinds.
               return l7.B_2.c(scope, s7.e_2.c, null, new UrlTask(url, null), 2);
            }
         case 7:
            {
               CallSession session = (CallSession) o;
               b7.h_2.f(session, "owner");
               TorlanoCallActivity activity = (TorlanoCallActivity) target;
               // The call is marked as connecting before the RTC controller is built.
               activity.stateTracker.update("connecting", false);
               SdkRuntime runtime = SdkRuntime.INSTANCE;
               RtcManager manager = SdkRuntime.rtcManager();
               TextureView remote = activity.remote;
               // Both views must already be set. If either is null, this kind throws instead of
               // building a controller.
               if (remote == null) {
                  b7.h_2.n("remote");
                  throw null;
               }
               TextureView local = activity.local;
               if (local == null) {
                  b7.h_2.n("local");
                  throw null;
               }
               // Each callback is bound to this session's method of the given JVM signature, for
               // example fail takes one String.
               UnaryFunctionReference onConnection = new UnaryFunctionReference(1, session, CallSession.class, "connection", "connection(Z)V", 0, 0, 5);
               UnaryFunctionReference onPeer = new UnaryFunctionReference(1, session, CallSession.class, "peer", "peer(Z)V", 0, 0, 6);
               NullaryFunctionReference onRefresh = new NullaryFunctionReference(0, session, CallSession.class, "refresh", "refresh()V", 0, 0, 3);
               UnaryFunctionReference onFail = new UnaryFunctionReference(1, session, CallSession.class, "fail", "fail(Ljava/lang/String;)V", 0, 0, 7);
               BinaryFunctionReference onTraceRtc = new BinaryFunctionReference(2, session, CallSession.class, "traceRtc",
                       "traceRtc(Ljava/lang/String;Ljava/util/Map;)V", 0, 0, 2);
               UnaryFunctionReference onPeerCameraOff = new UnaryFunctionReference(1, session, CallSession.class, "peerCameraOff", "peerCameraOff(Z)V", 0, 0, 8);
               return new RtcController(activity, manager, remote, local, onConnection, onPeer, onRefresh, onFail, onTraceRtc, onPeerCameraOff);
            }
         case 8:
            {
               Map.Entry entry = (Map.Entry) o;
               b7.h_2.f(entry, "entry");
               Collection names = (Collection) target;
               View view = (View) entry.getValue();
               WeakHashMap registry = x0.S_2.a;
               // Returns whether the captured collection contains the value x0.G_2.k computes for
               // the entry's view.
               return names.contains(x0.G_2.k(view));
            }
         // Any kind not matched above lands here, including negative values. The number is posted
         // to the receiver's handler as a double.
         default:
            {
               double value = ((Number) o).doubleValue();
               o7.k receiver = (o7.k) target;
               ((Handler) receiver.b).post(new ValueRunnable(receiver, value));
               return N6.k.a;
            }
      }
   }
}
