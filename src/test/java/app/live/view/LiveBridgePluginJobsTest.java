/*
 * Drives the plugin's business channel from a Dart-side channel on a real engine attached to a
 * Robolectric host activity, recording each reply in arrival order in replies and each call the
 * plugin makes toward Dart in events. Every test starts with initialize, then goes through the
 * view path (prepareView, createView, setViewActive, close, handleBack, disposeView) or the
 * activity path (open and the container activity's lifecycle). Because call idles the main looper,
 * each reply is in the list before the next assertion. The backend is started as each test
 * instance is built, and its domain override is cleared after each test.
 */
package app.live.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import androidx.fragment.app.FragmentActivity;
import app.bridge.DomainPoolEnvironments;
import app.live.capture.PageEntryKind;
import backend.BackendServer;
import live.room.RoomFeedTest;
import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.sdk.LiveContainerLightActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The business channel's jobs with a host activity: the embedded view, the events, open until closed. */
@RunWith(RobolectricTestRunner.class)
public class LiveBridgePluginJobsTest {
  /**
   * Replies in call order; an error becomes "error:<code>" and notImplemented becomes
   * "notImplemented", so a whole sequence can be checked with one list equality.
   */
  private final List<Object> replies = new ArrayList<>();
  /**
   * Each entry is the method name plus its arguments copied into a TreeMap, so keys print sorted
   * (level before token) and the string comparisons do not depend on map order.
   */
  private final List<String> events = new ArrayList<>();
  /**
   * setup() takes the activity through create, start and resume, so fragments can be committed
   * into it and activities started from it.
   */
  private final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
  private final FlutterEngine engine = new FlutterEngine(host);
  /**
   * The Dart end of the channel name the plugin listens on; calls made here reach the plugin, and
   * the plugin's calls toward Dart reach the handler set below.
   */
  private final MethodChannel dart =
      new MethodChannel(engine.getDartExecutor().getDartSide(), "zb_live_sdk/business");
  private final LiveBridgePlugin plugin = new LiveBridgePlugin();

  /**
   * JUnit builds a new instance per test, so each test gets its own server; this field initializer
   * runs before the instance initializer block below.
   */
  private final BackendServer backend = startBackend();

  /** The SDK's domain discovery goes to the backend stand-in, not to the hosts the code names. */
  private static BackendServer startBackend() {
    try {
      BackendServer server = BackendServer.start(1);
      RoomFeedTest.useBackend(server);
      return server;
    } catch (java.io.IOException e) {
      // startBackend runs from a field initializer, so the checked IOException is rethrown as an
      // unchecked AssertionError.
      throw new AssertionError(e);
    }
  }

  @After public void stopBackend() {
    // Without clearing the override, a later test would resolve domains to this server after it is
    // closed.
    DomainPoolEnvironments.override(null);
    backend.close();
  }

  {
    // The plugin is added before the activity is attached, so it is registered when the attach
    // reaches it; it needs the activity for fragments and started activities.
    engine.getPlugins().add(plugin);
    engine.getPlugins().attachToActivity(host);
    // Every call from the plugin is answered with null success, so nothing the plugin sends toward
    // Dart stays pending.
    dart.setMethodCallHandler((call, result) -> {
      // The container's own login asks Dart for assertions too; only the container's events are kept.
      if (!call.method.endsWith("LoginAssertion")) {
        // The cast assumes the plugin sends map arguments on every non-login call.
        events.add(call.method + " " + new java.util.TreeMap<>((Map<?, ?>) call.arguments));
      }
      result.success(null);
    });
  }

  private void call(String method, Object args) {
    dart.invokeMethod(method, args, new MethodChannel.Result() {
      @Override public void success(Object result) { replies.add(result); }
      @Override public void error(String code, String message, Object details) { replies.add("error:" + code); }
      @Override public void notImplemented() { replies.add("notImplemented"); }
    });
    // Replies and posted fragment work run on the main looper; without idling, replies would still
    // be empty at the next assertion.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Pairs alternate key and value, e.g. args("token", 7L) gives {token=7}; an odd count throws
   * ArrayIndexOutOfBoundsException.
   */
  private static Map<String, Object> args(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
    return map;
  }

  private void initialize(long generation) {
    call("initialize", args("authGeneration", generation, "appId", "flutter-app", "hostUid", "host-1",
        "loginOrigin", "https://h5-sdk.example", "theme", "light"));
  }

  @Test public void embeddedViewHostsTheSdkFragmentUntilDisposed() {
    initialize(1);
    // Replies so far: initialize null, prepareView 7 null; preparing token 8 while 7 is prepared
    // is refused with container_open.
    call("prepareView", args("token", 7L));
    call("prepareView", args("token", 8L));
    assertEquals(java.util.Arrays.asList(null, null, "error:container_open"), replies);

    // The prepared token with active true yields the live view; a second view for the same token
    // only gets a placeholder.
    PlatformView view = engine.getPlatformViewRegistry().createView(host, "zb_live_sdk/container", 1,
        StandardMessageCodec.INSTANCE.encodeMessage(args("token", 7L, "active", true)));
    assertTrue(view instanceof LiveSdkPlatformView);
    PlatformView second = engine.getPlatformViewRegistry().createView(host, "zb_live_sdk/container", 2,
        StandardMessageCodec.INSTANCE.encodeMessage(args("token", 7L)));
    assertTrue(second instanceof PlaceholderView);

    // Attaching the view to the window is what adds the SDK fragment, tagged with the token; the
    // idle lets that transaction commit.
    host.addContentView(view.getView(), new android.view.ViewGroup.LayoutParams(-1, -1));
    shadowOf(Looper.getMainLooper()).idle();
    LiveSdkPlatformView live = (LiveSdkPlatformView) view;
    assertTrue(live.sdkFragment instanceof LiveContainerFragment);
    assertNotNull(host.getSupportFragmentManager().findFragmentByTag("zb_flutter_7"));
    assertTrue(live.sdkFragment.isAdded());

    // After clearing, index 0 is setViewActive's null and index 1 is inspectContainer's state map.
    replies.clear();
    call("setViewActive", args("token", 7L, "active", false));
    assertTrue(live.sdkFragment.isHidden());
    call("inspectContainer", null);
    Map<?, ?> state = (Map<?, ?>) replies.get(1);
    assertEquals(true, state.get("attached"));
    assertEquals(false, state.get("active"));
    assertEquals(7L, state.get("token"));
    call("setViewActive", args("token", 7L, "active", true));
    assertFalse(live.sdkFragment.isHidden());

    LiveContainerFragment fragment = (LiveContainerFragment) live.sdkFragment;
    // These two notifications plus close must arrive as events in this exact order, each tagged
    // with token 7.
    fragment.notifyHostPageLevel(PageEntryKind.SECONDARY);
    fragment.notifySecondaryLifecycle(c -> { c.willExitSecondary(); return kotlin.Unit.INSTANCE; });
    call("close", args("token", 7L));
    assertEquals("onPageLevelChanged {level=secondary, token=7}", events.get(0));
    assertEquals("willExitSecondary {token=7}", events.get(1));
    assertEquals("onRequestClose {token=7}", events.get(2));

    replies.clear();
    // Back for token 8, which has no view, answers false; disposing token 7 answers null, removes
    // the fragment and clears the plugin's token.
    call("handleBack", args("token", 8L));
    call("disposeView", args("token", 7L));
    assertEquals(java.util.Arrays.asList(false, null), replies);
    assertTrue(live.disposed);
    assertNull(host.getSupportFragmentManager().findFragmentByTag("zb_flutter_7"));
    assertNull(plugin.token);
  }

  @Test public void openHoldsTheReplyUntilTheContainerIsDestroyed() {
    initialize(1);
    replies.clear();
    // open's reply is held, not answered, until the container activity is destroyed.
    call("open", args("token", 3L, "theme", "light"));
    assertTrue(replies.isEmpty());
    Intent started = shadowOf(host).getNextStartedActivity();
    assertEquals(LiveContainerLightActivity.class.getName(), started.getComponent().getClassName());

    call("openBottomTabs", args("token", 4L));
    initialize(2);
    // While the container is open, openBottomTabs answers null and re-initializing with generation
    // 2 is refused with container_open.
    assertEquals(java.util.Arrays.asList(null, "error:container_open"), replies);

    // Creating the activity from the started intent is what registers it as the plugin's container
    // activity.
    ActivityController<LiveContainerLightActivity> container =
        Robolectric.buildActivity(LiveContainerLightActivity.class, started).create();
    assertEquals(container.get(), plugin.containerActivity);
    call("inspectContainer", null);
    // Index 2 is inspectContainer's reply; the first two are from openBottomTabs and
    // initialize(2).
    assertEquals(true, ((Map<?, ?>) replies.get(2)).get("fullscreen"));
    container.destroy();
    shadowOf(Looper.getMainLooper()).idle();
    // Destroying the container releases open's held reply as the fourth entry, null, and clears
    // the token.
    assertEquals(4, replies.size());
    assertNull(replies.get(3));
    assertNull(plugin.token);

    // Once the container is gone a new open is accepted, and the dark theme starts a different
    // activity class than the light one.
    call("openRecharge", args("token", 5L, "theme", "dark"));
    assertEquals("com.zb.live.sdk.LiveContainerActivity",
        shadowOf(host).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void viewWhileAnotherContainerIsActiveSendsViewError() {
    initialize(1);
    // A native screen of the host already holds the SDK's one container.
    androidx.fragment.app.Fragment nativeScreen = com.zb.live.sdk.LiveSDK.createFragment(com.zb.live.sdk.LiveTheme.LIGHT);
    host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, nativeScreen).commitNow();
    call("prepareView", args("token", 9L));
    PlatformView view = engine.getPlatformViewRegistry().createView(host, "zb_live_sdk/container", 3,
        StandardMessageCodec.INSTANCE.encodeMessage(args("token", 9L)));
    host.addContentView(view.getView(), new android.view.ViewGroup.LayoutParams(-1, -1));
    shadowOf(Looper.getMainLooper()).idle();
    // The failure is sent to Dart as a viewError event, and the view is left without an SDK
    // fragment.
    assertTrue(events.contains(
        "viewError {code=native_view_error, message=Unable to attach native SDK container, token=9}"));
    assertNull(((LiveSdkPlatformView) view).sdkFragment);
    assertNull(host.getSupportFragmentManager().findFragmentByTag("zb_flutter_9"));
    // Removing the native screen frees the container for whatever runs next.
    host.getSupportFragmentManager().beginTransaction().remove(nativeScreen).commitNow();
  }
}
