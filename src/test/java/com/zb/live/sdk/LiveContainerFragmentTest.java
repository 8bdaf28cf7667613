/*
 * Checks LiveContainerFragment in a Robolectric host. newInstance stores only choices that differ
 * from the defaults in its argument Bundle, and the view holds a WebView with the id from
 * webViewId. PageLoadGuard shows an error view with copy and retry buttons when a load is not
 * finished within TIMEOUT_MS. Further tests cover the readiness probe that completes an index-page
 * load, the SdkRuntime slots cleared on detach and filled again on attach, and back handling that
 * finishes the container activity after BACK_ANSWER_MS.
 */
package com.zb.live.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import androidx.fragment.app.FragmentActivity;
import app.bridge.TabKind;
import app.live.capture.DisplayMode;
import app.live.capture.PageRoute;
import app.live.capture.TabBarStyle;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import widget.PageLoadGuard;

/** The container fragment: its arguments, its views, and the page-load guard's error view. */
@RunWith(RobolectricTestRunner.class)
public class LiveContainerFragmentTest {
  @Test public void argumentsCarryOnlyNonDefaults() {
    // HEADER_ENTRIES and AUTOMATIC leave their keys unset, so those are the defaults. Theme, page
    // and embed mode are stored by enum name.
    Bundle args = LiveContainerFragment.newInstance(LiveTheme.DARK, true, PageRoute.RECHARGE,
        TabKind.HEADER_ENTRIES, TabBarStyle.TOP_TABS, DisplayMode.AUTOMATIC).getArguments();
    assertEquals("DARK", args.getString("extra_theme"));
    assertEquals("RECHARGE", args.getString("extra_page"));
    assertNull(args.getString("extra_navigation_mode"));
    assertEquals("TOP_TABS", args.getString("extra_embed_mode"));
    assertNull(args.getString("extra_secondary_presentation"));
    // The close flag is always stored, as a boolean under finish_host_on_close.
    assertTrue(args.getBoolean("finish_host_on_close"));
  }

  @Test public void pageThatNeverFinishesShowsTheErrorViewAfter15s() {
    FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    LiveContainerFragment fragment = LiveContainerFragment.newInstance(LiveTheme.LIGHT, false, PageRoute.HOME);
    // commitNow runs the transaction at once, so the fragment's views exist on the next line.
    host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    WebView webView = fragment.webView;
    assertEquals(LiveContainerFragment.webViewId(host), webView.getId());
    assertTrue(fragment.viewsReady);
    PageLoadGuard guard = fragment.pageLoadGuard;
    // Arms the guard by hand: generation 1, not finished, and a timeout task for generation 1 due
    // after TIMEOUT_MS.
    guard.generation = 1;
    guard.setFinished(false);
    guard.handler.postDelayed(new PageLoadGuard.TimeoutTask(1, guard), PageLoadGuard.TIMEOUT_MS);
    // Idling exactly TIMEOUT_MS runs the task, which marks the load as failed.
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PageLoadGuard.TIMEOUT_MS));
    assertTrue(fragment.pageLoadFailed);
    // The retry button is found by its tag. Its parent is the error view, which is now visible.
    View retry = fragment.getView().findViewWithTag("live_retry");
    assertEquals(View.VISIBLE, ((View) retry.getParent()).getVisibility());
    ((android.view.ViewGroup) retry.getParent()).getChildAt(1).performClick();
    // The parent's second child is the copy button. Clicking it puts the guard's version
    // description on the clipboard.
    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
        host.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
    assertEquals(guard.versionProvider.invoke().describe(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    // Retry clears the failed flag.
    retry.performClick();
    assertFalse(fragment.pageLoadFailed);
  }

  @Test public void readinessProbeFinishesTheIndexPageLoad() {
    FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    LiveContainerFragment fragment = LiveContainerFragment.newInstance(LiveTheme.DARK, false, PageRoute.HOME);
    host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    WebView webView = fragment.webView;
    org.robolectric.shadows.ShadowWebView web = Shadows.shadowOf(webView);
    String url = "file:///android_asset/live_h5/index.html";
    // The test calls the WebView client's callbacks itself, with the bundled index URL.
    web.getWebViewClient().onPageStarted(webView, url, null);
    web.getWebViewClient().onPageFinished(webView, url);
    PageLoadGuard guard = fragment.pageLoadGuard;
    // Finishing the index URL marks indexPageSeen, but not yet finished.
    assertTrue(guard.indexPageSeen);
    // The probe that onPageFinished ran is asked again (a 250 ms poll) and answers "not yet", then "ready".
    new widget.PageLoadRetry(guard, guard.generation).run();
    // The probe runs JS that looks for the element with id app. The answer "false" leaves the
    // guard unfinished.
    assertTrue(web.getLastEvaluatedJavascript().contains("getElementById('app')"));
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertFalse(guard.getFinished());
    // After a 250 ms poll the probe runs again, and "true" marks the load finished.
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    assertTrue(web.getLastEvaluatedJavascript().contains("getElementById('app')"));
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertTrue(guard.getFinished());
    // Once the load is finished, a full TIMEOUT_MS passes without the error view.
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PageLoadGuard.TIMEOUT_MS));
    assertFalse(fragment.pageLoadFailed);
  }

  @Test public void aDetachedContainerClearsItsViewsSlotsAndFillsThemAgainOnAttach() {
    app.bridge.SdkRuntime runtime = app.bridge.SdkRuntime.INSTANCE;
    // Clears the runtime's fragment reference, so only this test's container fills the slots.
    runtime.setFragmentRef(null);
    FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    LiveContainerFragment fragment = LiveContainerFragment.newInstance(LiveTheme.LIGHT, false, PageRoute.HOME);
    host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    // Detach destroys the view but keeps the fragment.
    host.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
    // The view is gone: back and the page no longer reach its WebView, but the container stays the active one.
    assertNull(runtime.getBackHandler());
    // The back handler and active-call slots are empty, while the active container still resolves
    // to this fragment.
    assertNull(runtime.getActiveCall());
    assertSame(fragment, runtime.getActiveContainer().get());
    host.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
    // Attach rebuilds the view and fills both slots again. remove then empties the active
    // container.
    assertTrue(runtime.getBackHandler() != null && runtime.getActiveCall() != null);
    host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
    assertNull(runtime.getActiveContainer());
  }

  @Test public void backThatThePageDoesNotTakeFinishesTheContainerActivity() {
    android.content.Intent intent = new android.content.Intent(
        org.robolectric.RuntimeEnvironment.getApplication(), LiveContainerActivity.class)
        .putExtra("extra_theme", "DARK").putExtra("extra_page", "RECHARGE");
    // The activity starts from the intent, so extra_page RECHARGE becomes the fragment's
    // containerPage.
    LiveContainerActivity activity = Robolectric.buildActivity(LiveContainerActivity.class, intent).setup().get();
    LiveContainerFragment fragment = activity.getContainerFragment();
    assertEquals(PageRoute.RECHARGE, fragment.containerPage);
    // A container hosted in LiveContainerActivity finishes its host on close, unlike one made with
    // createFragment.
    assertTrue(fragment.finishHostOnClose);
    // dispatchBack takes the back press at once while it waits for the page's answer, so the
    // activity is not finishing yet.
    assertTrue(fragment.dispatchBack());
    assertFalse(activity.isFinishing());
    // With no answer from the page within BACK_ANSWER_MS, the container closes and the activity
    // finishes.
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LiveContainerFragment.BACK_ANSWER_MS));
    assertTrue(activity.isFinishing());
  }
}
