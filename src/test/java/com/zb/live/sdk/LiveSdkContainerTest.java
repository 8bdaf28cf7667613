/*
 * Tests the public LiveSDK container API against a BackendServer, initializing the SDK before each
 * test. The open calls start container activities with the right extras, and createFragment embeds
 * one container at a time. live_prepareSecondary moves the web surface into a full-screen dialog,
 * or leaves it in place for an embedded container. handleBack asks the page first and then reaches
 * the host callback, as does close. The last two tests build a second runtime after packages were
 * installed and check that it loads the installed page and reports its version.
 */
package com.zb.live.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static live.room.RoomFeedTest.useBackend;
import static live.room.RoomFeedTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.bridge.BridgeHost;
import app.bridge.DomainPoolEnvironments;
import app.bridge.SdkRuntime;
import app.live.capture.DisplayMode;
import app.live.capture.LoadingDialog;
import app.live.capture.PageEntryKind;
import app.live.capture.PageRoute;
import app.live.capture.TabBarStyle;
import backend.BackendServer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** open/openBottomTabs/openRecharge, createFragment, handleBack, close and the container callback. */
@RunWith(RobolectricTestRunner.class)
public class LiveSdkContainerTest {
  private BackendServer server;

  @Before public void initialize() throws Exception {
    // Every test gets its own backend, and the app id and secret registered here match the
    // LiveConfig below.
    server = BackendServer.start(1);
    server.registerApp("app-1", "secret-1");
    // Points the SDK's domains at this server until close clears the override.
    useBackend(server);
    // A new host uid per test: initialize builds a new runtime on this test's application.
    LiveSDK.initialize(RuntimeEnvironment.getApplication(), new LiveConfig("app-1",
        "host-" + System.nanoTime(), "secret-1", false, null, null, "https://h5-sdk.example"));
  }

  @After public void close() {
    DomainPoolEnvironments.override(null);
    server.close();
  }

  /**
   * Polls up to 2000 times at 10 ms, idling the main looper, until the WebView has loaded a URL.
   * It returns the shadow either way, and callers assert on the URL.
   */
  private static ShadowWebView loaded(LiveContainerFragment fragment) throws InterruptedException {
    ShadowWebView web = shadowOf(fragment.webView);
    for (int i = 0; i < 2000 && web.getLastLoadedUrl() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return web;
  }

  @Test public void openStartsTheContainerActivityOnTheEntryPage() throws Exception {
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    // With DARK, open starts LiveContainerActivity with extra_theme DARK and no extra_page.
    LiveSDK.open(host, LiveTheme.DARK);
    Intent open = shadowOf(host).getNextStartedActivity();
    assertEquals(LiveContainerActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("DARK", open.getStringExtra("extra_theme"));
    assertNull(open.getStringExtra("extra_page"));
    // openBottomTabs without a theme starts LiveContainerLightActivity with navigation mode
    // BOTTOM_TABS.
    LiveSDK.openBottomTabs(host);
    Intent tabs = shadowOf(host).getNextStartedActivity();
    assertEquals(LiveContainerLightActivity.class.getName(), tabs.getComponent().getClassName());
    assertEquals("BOTTOM_TABS", tabs.getStringExtra("extra_navigation_mode"));
    LiveSDK.openRecharge(host, LiveTheme.DARK);
    // openRecharge differs from open only in extra_page RECHARGE.
    assertEquals("RECHARGE", shadowOf(host).getNextStartedActivity().getStringExtra("extra_page"));

    org.robolectric.android.controller.ActivityController<LiveContainerActivity> controller =
        Robolectric.buildActivity(LiveContainerActivity.class, open).setup();
    LiveContainerActivity activity = controller.get();
    LiveContainerFragment fragment = activity.getContainerFragment();
    ShadowWebView web = loaded(fragment);
    // The container loads the runtime package store's current entry and exposes its bridge to page
    // JS as NativeBridge.
    assertEquals(SdkRuntime.INSTANCE.getPackages().entryUrl(), web.getLastLoadedUrl());
    assertSame(fragment.bridge, web.getJavascriptInterface("NativeBridge"));
    // While this container is open, another open only logs.
    LiveSDK.open(host);
    // No intent is started while this container is open.
    assertNull(shadowOf(host).getNextStartedActivity());
    // Runs the activity through to destroy so its container does not stay open.
    controller.pause().stop().destroy();
  }

  @Test public void createFragmentEmbedsOneContainerAtATime() {
    FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    // Covers each overload, from no arguments up to theme, page, tab bar style and display mode.
    List<Supplier<Fragment>> overloads = Arrays.asList(
        () -> LiveSDK.createFragment(), () -> LiveSDK.createFragment(LiveTheme.DARK),
        () -> LiveSDK.createFragment(PageRoute.RECHARGE), () -> LiveSDK.createFragment(LiveTheme.DARK, PageRoute.HOME),
        () -> LiveSDK.createFragment(TabBarStyle.TOP_TABS), () -> LiveSDK.createFragment(LiveTheme.LIGHT, TabBarStyle.TOP_TABS),
        () -> LiveSDK.createFragment(PageRoute.RECHARGE, TabBarStyle.TOP_TABS),
        () -> LiveSDK.createFragment(LiveTheme.DARK, PageRoute.HOME, TabBarStyle.BOTTOM_TABS),
        () -> LiveSDK.createFragment(LiveTheme.DARK, PageRoute.HOME, TabBarStyle.BOTTOM_TABS, DisplayMode.AUTOMATIC));
    for (Supplier<Fragment> overload : overloads) {
      LiveContainerFragment fragment = (LiveContainerFragment) overload.get();
      // A created fragment already holds the slot, so a second createFragment throws even before
      // the first is added.
      assertThrows(IllegalStateException.class, LiveSDK::createFragment);
      host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
      // Containers from createFragment never finish their host on close.
      assertFalse(fragment.finishHostOnClose);
      assertSame(fragment, SdkRuntime.INSTANCE.getActiveContainer().get());
      // Removing the fragment frees the slot; otherwise the next overload.get() would throw.
      host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
    }
  }

  /** The host's container callback, each call as a word. */
  private static List<String> hostEvents() {
    List<String> events = new CopyOnWriteArrayList<>();
    // Replaces the SDK's callback and records each call as a word. The list can be read while
    // callbacks append to it.
    LiveSDK.setContainerCallback(new LiveContainerCallback() {
      @Override public void onRequestClose() { events.add("close"); }
      @Override public void onPageLevelChanged(PageEntryKind level) { events.add("level " + level); }
      @Override public void willEnterSecondary() { events.add("willEnter"); }
      @Override public void willExitSecondary() { events.add("willExit"); }
      @Override public void didEnterSecondary() { events.add("didEnter"); }
      @Override public void didExitSecondary() { events.add("didExit"); }
      @Override public void onModeChanged(String mode) { events.add("mode " + mode); }
      @Override public void onHostTabSwitchRequested(LiveTabDirection direction) { events.add("tab " + direction); }
    });
    return events;
  }

  @Test public void prepareSecondaryMovesTheSurfaceIntoAFullScreenDialogUntilBack() throws Exception {
    List<String> events = hostEvents();
    FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    LiveContainerFragment fragment = (LiveContainerFragment) LiveSDK.createFragment();
    host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    loaded(fragment);
    // The surface's parent is kept so its return can be checked after back.
    ViewGroup parent = (ViewGroup) fragment.gestureRoot.getParent();
    List<String> replies = new CopyOnWriteArrayList<>();
    JSONObject profile = new JSONObject().put("page", "profile");
    BridgeHost bridge = new BridgeHost();
    // The first prepare answers later. The second is refused at once, so its reply, accepted
    // false, is the first in the list.
    bridge.dispatch("live_prepareSecondary", profile, null, (code, message, data) -> replies.add(code + " " + message + " " + data));
    // A second prepare while the first is in flight is refused at once.
    bridge.dispatch("live_prepareSecondary", profile, null, (code, message, data) -> replies.add(code + " " + message + " " + data));
    assertEquals(Arrays.asList("-1 presentation_failed {\"accepted\":false}"), replies);
    // Waits for the first prepare's success, which becomes the second reply.
    waitFor(() -> replies.size() == 2);
    assertEquals("0 success {\"accepted\":true}", replies.get(1));
    LoadingDialog dialog = fragment.secondaryDialog;
    assertTrue(dialog.isShowing());
    // The surface now lives in the dialog's window: its root view is the dialog's decor view.
    assertSame(dialog.getWindow().getDecorView(), fragment.gestureRoot.getRootView());
    // The host hears willEnter and then didEnter.
    assertEquals(Arrays.asList("willEnter", "didEnter"), events);

    // Back in the dialog leaves the secondary page: the surface returns to its parent, the dialog goes.
    dialog.getOnBackPressedDispatcher().onBackPressed();
    // Waits for the two exit events.
    waitFor(() -> events.size() == 4);
    // The surface is back under its old parent, and the dialog is gone.
    assertSame(parent, fragment.gestureRoot.getParent());
    assertFalse(dialog.isShowing());
    host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
    assertEquals(Arrays.asList("willEnter", "didEnter", "willExit", "didExit"), events);
  }

  @Test public void anEmbeddedContainerPresentsTheSecondaryPageInPlace() throws Exception {
    List<String> events = hostEvents();
    FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    // DisplayMode.EMBEDDED keeps the secondary page in place.
    LiveContainerFragment fragment = (LiveContainerFragment) LiveSDK.createFragment(LiveTheme.DARK, PageRoute.HOME, TabBarStyle.BOTTOM_TABS, DisplayMode.EMBEDDED);
    host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    loaded(fragment);
    ViewGroup parent = (ViewGroup) fragment.gestureRoot.getParent();
    List<String> replies = new CopyOnWriteArrayList<>();
    new BridgeHost().dispatch("live_prepareSecondary", new JSONObject().put("page", "profile"), null, (code, message, data) -> replies.add(code + " " + message + " " + data));
    waitFor(() -> replies.size() == 1);
    assertEquals("0 success {\"accepted\":true}", replies.get(0));
    // The prepare is accepted, but no dialog is made, the surface stays put and the host gets no
    // callback.
    assertNull(fragment.secondaryDialog);
    assertSame(parent, fragment.gestureRoot.getParent());
    assertTrue(events.isEmpty());
    host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
  }

  @Test public void handleBackAsksThePageFirstThenCloses() throws Exception {
    List<String> events = hostEvents();
    FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    LiveContainerFragment fragment = (LiveContainerFragment) LiveSDK.createFragment();
    host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    ShadowWebView web = loaded(fragment);

    // handleBack reports true and asks the page through LiveBridge.onBack.
    assertTrue(LiveSDK.handleBack());
    assertTrue(web.getLastEvaluatedJavascript().contains("LiveBridge.onBack"));
    // "true" means the page took the back press, so even after BACK_ANSWER_MS the host hears
    // nothing.
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LiveContainerFragment.BACK_ANSWER_MS));
    assertEquals(Arrays.asList(), events);

    assertTrue(LiveSDK.handleBack());
    // "false" means the page did not take it, so the host gets onRequestClose at once.
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(Arrays.asList("close"), events);
    // close also calls onRequestClose. The host activity is not finished, because this container
    // does not finish its host.
    LiveSDK.close();
    assertEquals(Arrays.asList("close", "close"), events);
    assertFalse(host.isFinishing());
    host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
  }

  @Test public void theNextRuntimeLoadsTheBackendsPackage() throws Exception {
    // The silent update that initialize starts waits for the route, then fetches manifest and page.
    app.packages.SdkPackages first = SdkRuntime.INSTANCE.getPackages();
    // Waits up to 30 s for the first runtime's silent update: loading must be false and the page
    // request must be in the server log.
    for (int i = 0; i < 3000 && (first.getLoading().get() || !server.requests().stream()
        .anyMatch(r -> r.startsWith("GET /h5/standin-") && r.endsWith("/index.html"))); i++) Thread.sleep(10);
    // Shows the request log if the assert fails.
    assertTrue(server.requests().toString(), server.requests().contains("GET /h5/manifest.json") && !first.getLoading().get());
    // Runs initialize again with a new host uid, which builds a new runtime whose store finds the
    // installed package.
    initialize();
    app.packages.SdkPackages packages = SdkRuntime.INSTANCE.getPackages();
    // Polls up to 20 s until the entry leaves the bundled android_asset path.
    for (int i = 0; i < 2000 && packages.entryUrl().contains("android_asset"); i++) Thread.sleep(10);
    String entry = packages.entryUrl();
    assertTrue(entry, entry.endsWith("/index.html") && !entry.contains("android_asset"));
    // Reads the file behind the entry URL and checks that it holds the page the backend served.
    assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(android.net.Uri.parse(entry).getPath()).toPath()),
        java.nio.charset.StandardCharsets.UTF_8).contains("NativeBridge.postMessage"));

    FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    LiveContainerFragment fragment = (LiveContainerFragment) LiveSDK.createFragment();
    host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    // A new container loads that same entry.
    assertEquals(entry, loaded(fragment).getLastLoadedUrl());
    host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
  }

  @Test public void thePageGetsTheStoredPackagesVersion() throws Exception {
    java.util.Map<String, byte[]> files = new java.util.HashMap<>();
    // This manifest gives version 9.9.9 and build_time 42.
    files.put("manifest.json", "{\"version\":\"9.9.9\",\"build_time\":42}".getBytes());
    files.put("index.html", "<html><body><div id=\"app\"></div></body></html>".getBytes());
    // Installs straight into storage, before the next runtime starts.
    new app.packages.StoreBackend(RuntimeEnvironment.getApplication(), 6).install("9.9.9", files);
    initialize();
    app.packages.SdkPackages packages = SdkRuntime.INSTANCE.getPackages();
    // Waits until the new runtime's entry points at an installed package.
    for (int i = 0; i < 2000 && packages.entryUrl().contains("android_asset"); i++) Thread.sleep(10);
    // The warm-up of the first runtime may have stored the stand-in's package since: the entry's folder names it.
    String version = new java.io.File(android.net.Uri.parse(packages.entryUrl()).getPath()).getParentFile().getName();

    FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    LiveContainerFragment fragment = (LiveContainerFragment) LiveSDK.createFragment();
    host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    ShadowWebView web = loaded(fragment);
    // Sends runtime_getVersion as the page would, with callbackId v1. The reply comes back as
    // evaluated JS.
    fragment.bridge.postMessage("{\"action\":\"runtime_getVersion\",\"callbackId\":\"v1\"}");
    shadowOf(Looper.getMainLooper()).idle();
    String reply = web.getLastEvaluatedJavascript();
    // The reply names the entry folder's version as h5Version and does not report h5VersionCode as
    // 0.
    assertTrue(reply, reply.contains("\"h5Version\":\"" + version + "\"") && !reply.contains("\"h5VersionCode\":0"));
    host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
  }
}
