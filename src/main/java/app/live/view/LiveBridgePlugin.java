/*
 * Bridges a Flutter method channel to the live SDK. Dart first calls initialize, which builds a
 * login session and the SDK config. It then opens the SDK either full-screen (open,
 * openBottomTabs, openRecharge) or embedded (prepareView, followed by platform view creation). One
 * token field marks the single open container, and calls carrying another token are refused or
 * ignored. An open call's Result waits in pendingOpenResult until finishPendingOpen answers it.
 * Activity lifecycle callbacks capture the SDK's container activity, the engine and activity
 * attach hooks move or dispose the embedded view, and SDK callbacks are forwarded to Dart tagged
 * with the current token.
 */
package app.live.view;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import app.chatroom.RechargeRetry;

import app.live.capture.PageEntryKind;
import app.live.capture.ValueCallbackAdapter;

import deferred.DeferredTask;

import results.BalanceResultHandler;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import tasks.MainThreadTask;

import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveContainerActivity;
import com.zb.live.sdk.LiveContainerCallback;
import com.zb.live.sdk.LiveSDK;
import com.zb.live.sdk.LiveTabDirection;
import com.zb.live.sdk.LiveTheme;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LiveBridgePlugin
    implements FlutterPlugin, ActivityAware, MethodCallHandler, LiveContainerCallback,
    Application.ActivityLifecycleCallbacks {
  public android.content.Context appContext;
  public android.app.Activity activity;
  public android.app.Application application;
  public MethodChannel channel;
  public LiveConfig config;
  public LiveTheme theme = LiveTheme.LIGHT;
  public LoginSession session;
  /**
   * Set only by prepareView, and cleared by ContainerViewFactory or disposeView, so it is non-null
   * only between preparing and creating the embedded view.
   */
  public Long pendingToken;
  /**
   * Names the one open container, full-screen or embedded. It is null when none is open.
   */
  public Long token;
  /**
   * While this is non-null, openRecharge for the same token navigates by retrying, and disposeView
   * does nothing.
   */
  public Result pendingOpenResult;
  public LiveSdkPlatformView containerView;
  /**
   * Captured in onActivityCreated only while an open is pending. It is cleared when that activity
   * is destroyed or when the pending open is finished.
   */
  public LiveContainerActivity containerActivity;
  public final android.os.Handler handler =
      new android.os.Handler(android.os.Looper.getMainLooper());

  @Override public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // The application context is cast to Application so lifecycle callbacks can be registered;
    // this is how the container activity is detected.
    appContext = binding.getApplicationContext();
    application = (android.app.Application) appContext;
    application.registerActivityLifecycleCallbacks(this);
    channel = new MethodChannel(binding.getBinaryMessenger(), "zb_live_sdk/business");
    channel.setMethodCallHandler(this);
    ContainerViewFactory factory = new ContainerViewFactory(this);
    // Registers the container view factory unless one is already registered.
    binding.getPlatformViewRegistry().registerViewFactory("zb_live_sdk/container", factory);
  }

  @Override public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // Teardown disposes the embedded view, finishes the full-screen activity and fails any pending
    // open with engine_detached. It then cancels the session so that threads blocked on login
    // assertions wake with an error before the channel is dropped.
    if (containerView != null) containerView.dispose();
    if (containerActivity != null) containerActivity.finish();
    finishPendingOpen("engine_detached");
    LiveSDK.setContainerCallback(null);
    application.unregisterActivityLifecycleCallbacks(this);
    if (session != null) {
      session.cancelled = true;
      session.cancelAll();
    }
    channel.setMethodCallHandler(null);
    channel = null;
    activity = null;
  }

  @Override public void onAttachedToActivity(ActivityPluginBinding binding) {
    activity = binding.getActivity();
    // Posted rather than run inline, so it runs after this binding callback returns.
    handler.post(
        new MainThreadTask(29, this, activity));
  }

  @Override public void onDetachedFromActivityForConfigChanges() {
    // Only the SDK fragment is detached here; the embedded view and the token survive so that
    // reattachment can put the fragment into the new activity.
    if (containerView != null) containerView.detachSdkFragment();
    activity = null;
  }

  @Override public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    onAttachedToActivity(binding);
    if (containerView != null) containerView.attachSdkFragment();
  }

  @Override public void onDetachedFromActivity() {
    if (containerView != null) containerView.dispose();
    activity = null;
  }

  /**
   * Host fragment whose child manager recreates its children through ContainerFragmentFactory.
   */
  public static final class ContainerHostFragment extends Fragment {
    @Override public void onCreate(Bundle savedInstanceState) {
      // Must be set before super.onCreate, because that call restores saved child fragments. The
      // restored SDK fragments therefore come back as bare Fragments, which the loop below
      // removes.
      getChildFragmentManager().setFragmentFactory(new ContainerFragmentFactory());
      super.onCreate(savedInstanceState);
      FragmentManager childFragmentManager = getChildFragmentManager();
      FragmentTransaction transaction = childFragmentManager.beginTransaction();
      // Remove the child fragments restored from saved state.
      for (Fragment child : getChildFragmentManager().getFragments()) {
        transaction.remove(child);
      }
      // Applies the removal synchronously, and does not throw if the manager's state has already
      // been saved.
      transaction.commitNowAllowingStateLoss();
    }

    @Override public android.view.View onCreateView(
        android.view.LayoutInflater inflater,
        android.view.ViewGroup parent,
        Bundle savedInstanceState) {
      android.widget.FrameLayout frame = new android.widget.FrameLayout(requireContext());
      // generateViewId gives each frame a unique id, which a fragment container needs.
      frame.setId(android.view.View.generateViewId());
      // Saved view state is not restored into this container.
      frame.setSaveEnabled(false);
      return frame;
    }
  }

  @Override public void onMethodCall(MethodCall call, Result result) {
    // Non-map arguments, including none at all, are treated as an empty map, so the getters below
    // return their defaults.
    Map<?, ?> params = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : new java.util.HashMap<>();
    // getLong widens any Number, so an Integer 5 from the codec becomes 5L; an absent or
    // non-number token is null.
    Long callToken = getLong("token", params);
    try {
      switch (call.method) {
        case "initialize" -> {
          Long generation = getLong("authGeneration", params);
          if (generation == null) throw new IllegalArgumentException("Missing authentication generation");
          // A session is reused only when the auth generation is unchanged. For example, a session
          // built with generation 3 is kept for another initialize with 3 but replaced for 4.
          boolean reuseSession = session != null && session.generation == generation;
          // Replacing the session is refused while a container is open; the outer catch reports
          // this with the error code container_open.
          if (token != null && !reuseSession) throw new IllegalStateException("container_open");
          LoginSession nextSession = reuseSession ? session : new LoginSession(channel, generation);
          // A reused session keeps the previous config, so new appId or hostUid params are
          // ignored; only the theme is read again.
          LiveConfig nextConfig = reuseSession
              ? config
              : new LiveConfig(
                  getString("appId", "", params),
                  getString("hostUid", "", params),
                  "",
                  params.get("debuggable") instanceof Boolean ? (boolean) params.get("debuggable") : false,
                  null,
                  nextSession,
                  getString("loginOrigin", "", params));
          theme = parseTheme(params);
          LiveSDK.initialize(appContext, nextConfig, theme);
          LiveSDK.setContainerCallback(this);
          // The old session is cancelled only after LiveSDK.initialize succeeds, so a failed
          // initialize leaves the previous session and config in place.
          if (!reuseSession && session != null) {
            session.cancelled = true;
            session.cancelAll();
          }
          session = nextSession;
          config = nextConfig;
          result.success(null);
        }
        case "handleBack" ->
            result.success(callToken != null && callToken.equals(token) && LiveSDK.handleBack());
        case "open", "openBottomTabs", "openRecharge" -> {
          if (config == null) throw new IllegalStateException("not_initialized");
          android.app.Activity target = activity;
          if (target == null) throw new IllegalStateException("no_activity");
          boolean secondaryEntry = "openRecharge".equals(call.method);
          // With a container already open, a different token or a non-recharge entry gets success
          // with no effect.
          if (token != null) {
            if (secondaryEntry && token.equals(callToken)) {
              // While the full-screen open is still pending, the recharge is done by navigating
              // its web view, with retries for up to 10 seconds.
              if (pendingOpenResult != null) {
                retryRecharge(
                    callToken,
                    result,
                    SystemClock.uptimeMillis() + 10000L);
                return;
              }
              // An embedded container navigates its existing web view instead.
              LiveSdkPlatformView embedded = containerView;
              if (embedded != null
                  && "embedded".equals(getString("secondaryPresentation", "", embedded.creationParams))) {
                retryRecharge(
                    callToken,
                    result,
                    SystemClock.uptimeMillis() + 10000L);
                return;
              }
              LiveSDK.openRecharge(target, parseTheme(params));
            }
            result.success(null);
            return;
          }
          // The token is claimed before the SDK call, so callbacks fired during open carry it.
          // This Result is not answered here; finishPendingOpen answers it later.
          if (callToken == null) throw new IllegalArgumentException("Missing container token");
          token = callToken;
          pendingOpenResult = result;
          try {
            if ("open".equals(call.method)) {
              LiveSDK.open(target, parseTheme(params));
            } else if ("openBottomTabs".equals(call.method)) {
              LiveSDK.openBottomTabs(target, parseTheme(params));
            } else {
              LiveSDK.openRecharge(target, parseTheme(params));
            }
          } catch (Exception error) {
            // Undoing the claim lets a later open proceed. The rethrown error is turned into an
            // error reply by the outer catch.
            pendingOpenResult = null;
            token = null;
            throw error;
          }
        }
        case "prepareView" -> {
          if (config == null) throw new IllegalStateException("not_initialized");
          if (token != null) throw new IllegalStateException("container_open");
          android.app.Activity target = activity;
          if (target == null) throw new IllegalStateException("no_activity");
          // The embedded view hosts SDK fragments, so a FragmentActivity is required; this case
          // gets its own error code instead of being thrown.
          if (!(target instanceof FragmentActivity)) {
            result.error("fragment_activity_required",
                "LiveSdkView requires MainActivity to extend FlutterFragmentActivity", null);
            return;
          }
          if (callToken == null) throw new IllegalArgumentException("Missing view token");
          // token blocks other opens, and pendingToken lets ContainerViewFactory create the real
          // view once for this token.
          pendingToken = callToken;
          token = callToken;
          result.success(null);
        }
        case "close" -> {
          // Closes only when the token names the open container, but success is returned in every
          // case.
          if (callToken != null && callToken.equals(token)) LiveSDK.close();
          result.success(null);
        }
        case "disposeView" -> {
          // Ignored while a full-screen open is pending, so this call cannot clear the token that
          // the open still holds.
          if (callToken != null && callToken.equals(token)
              && pendingOpenResult == null) {
            if (containerView != null) {
              containerView.dispose();
            }
            containerView = null;
            pendingToken = null;
            token = null;
            // cancelAll fails in-flight login assertions but leaves the session usable for new
            // requests, because cancelled is not set.
            if (session != null) session.cancelAll();
          }
          result.success(null);
        }
        case "setViewActive" -> {
          if (callToken != null && callToken.equals(token) && containerView != null) {
            Object active = params.get("active");
            // A missing or non-boolean active value counts as true, so only an explicit false
            // hides the view.
            containerView.active = !(active instanceof Boolean) || (Boolean) active;
            if (!containerView.disposed && containerView.sdkFragment != null) {
              FragmentManager manager = containerView.childFragmentManager;
              // Show or hide the SDK fragment immediately.
              if (manager != null && !manager.isDestroyed()) {
                FragmentTransaction transaction =
                    manager.beginTransaction();
                if (containerView.active) {
                  transaction.show(containerView.sdkFragment);
                } else {
                  transaction.hide(containerView.sdkFragment);
                }
                transaction.commitNowAllowingStateLoss();
              }
            }
          }
          result.success(null);
        }
        case "inspectContainer" -> {
          java.util.HashMap<String, Object> response = new java.util.HashMap<>();
          // attached requires the SDK fragment to be added and to have created its view.
          boolean attached = containerView != null
              && containerView.sdkFragment != null
              && containerView.sdkFragment.isAdded()
              && containerView.sdkFragment.getView() != null;
          response.put("attached", attached);
          response.put("active", containerView != null && containerView.active);
          response.put("fullscreen", containerActivity != null);
          response.put("token", token);
          WebView liveWebView = findWebView();
          // Uses the same readiness test as retryRecharge: a non-blank URL with load progress 100.
          response.put(
              "documentReady",
              liveWebView != null
                  && liveWebView.getUrl() != null
                  && !"about:blank".equals(liveWebView.getUrl())
                  && liveWebView.getProgress() == 100);
          String url = liveWebView == null ? null : liveWebView.getUrl();
          // The hash route without its query: a URL ending in #/recharge?x=1 yields /recharge, and
          // a URL without # yields an empty string.
          response.put("page",
              url != null && url.contains("#")
                  ? url.substring(url.indexOf('#') + 1).split("\\?")[0] : "");
          result.success(response);
        }
        case "getWalletBalance" -> {
          if (config == null) throw new IllegalStateException("not_initialized");
          // BalanceResultHandler answers the Result once the SDK returns the balance.
          LiveSDK.getWalletBalance(new BalanceResultHandler(result));
        }
        default -> result.notImplemented();
      }
    } catch (Exception error) {
      // The IllegalStateException messages thrown above (container_open, not_initialized,
      // no_activity) become the error code; any other exception is reported as native_error.
      String code = error instanceof IllegalStateException
          ? error.getMessage() : "native_error";
      result.error(code, "Native SDK operation failed: " + call.method, null);
    }
  }

  /** Completes the pending open call and clears the container state; a null code means success. */
  public void finishPendingOpen(String code) {
    Result result = pendingOpenResult;
    // Returns early when no open is pending, so repeated calls answer the Result at most once.
    if (result == null) return;
    pendingOpenResult = null;
    containerActivity = null;
    token = null;
    // The container state is cleared and in-flight login assertions are cancelled before the reply
    // is sent.
    if (session != null) session.cancelAll();
    if (code == null) {
      result.success(null);
    } else {
      result.error(code, "Native container detached", null);
    }
  }


  /** Navigates the loaded live web view to the recharge page, retrying until the deadline. */
  public void retryRecharge(
      Long callToken, Result result, long deadline) {
    // Each attempt checks the token first, so a container closed during retries fails with
    // container_closed instead of navigating.
    if (!callToken.equals(token)) {
      result.error("container_closed", "Container was closed", null);
      return;
    }
    WebView liveWebView = findWebView();
    if (liveWebView != null
        && liveWebView.getUrl() != null
        && !"about:blank".equals(liveWebView.getUrl())
        && liveWebView.getProgress() == 100) {
      // The page is loaded, so setting the hash switches it to the recharge route, and
      // ValueCallbackAdapter delivers the reply.
      liveWebView.evaluateJavascript("location.hash='#/recharge';", new ValueCallbackAdapter(1, result));
      return;
    }
    // Until the deadline passes, a RechargeRetry carrying the same token, Result and deadline is
    // posted 100 ms later; after that the call fails with view_not_ready.
    if (SystemClock.uptimeMillis() < deadline) {
      RechargeRetry retry =
          new RechargeRetry(this, callToken, result, deadline);
      handler.postDelayed(retry, 100L);
      return;
    }
    result.error("view_not_ready", "Recharge container is not ready", null);
  }

  public android.webkit.WebView findWebView() {
    // Searches the full-screen activity's content view first, and otherwise the embedded
    // container.
    android.view.View root = null;
    if (containerActivity != null) {
      root = containerActivity.findViewById(android.R.id.content);
    } else if (containerView != null) {
      root = containerView.container;
    }
    if (root == null) return null;
    int resId = appContext.getResources()
        .getIdentifier("live_webview", "id", appContext.getPackageName());
    // getIdentifier returns 0 when no id named live_webview exists, and that case gives null.
    android.view.View view = resId == 0 ? null : root.findViewById(resId);
    return view instanceof android.webkit.WebView ? (android.webkit.WebView) view : null;
  }

  public LiveTheme parseTheme(Map<?, ?> params) {
    // An absent or non-string theme keeps the current theme, and any string other than dark gives
    // LIGHT.
    String value = getString(
        "theme", theme == LiveTheme.DARK ? "dark" : "light", params);
    return "dark".equals(value) ? LiveTheme.DARK : LiveTheme.LIGHT;
  }

  public static String getString(String key, String defaultValue, Map<?, ?> params) {
    Object value = params.get(key);
    // A missing key or a non-string value falls back to the default.
    return value instanceof String ? (String) value : defaultValue;
  }

  public static Long getLong(String key, Map<?, ?> params) {
    Object value = params.get(key);
    return value instanceof Number ? ((Number) value).longValue() : null;
  }

  public void sendEvent(String method, java.util.HashMap<String, Object> params) {
    // Events are dropped when there is no channel or no open container. The params are copied so
    // the token can be added without changing the caller's map.
    if (channel == null || token == null) return;
    java.util.HashMap<String, Object> copy = new java.util.HashMap<>(params);
    copy.put("token", token);
    channel.invokeMethod(method, copy, null);
  }

  /**
   * Each SDK callback sends a channel method of the same name, and enums are mapped to lowercase
   * strings.
   */
  @Override public void onRequestClose() { sendEvent("onRequestClose", new java.util.HashMap<>()); }
  @Override public void onPageLevelChanged(PageEntryKind level) {
    java.util.HashMap<String, Object> params = new java.util.HashMap<>();
    // Any level other than SECONDARY is reported as primary.
    params.put("level", level == PageEntryKind.SECONDARY ? "secondary" : "primary");
    sendEvent("onPageLevelChanged", params);
  }
  @Override public void willEnterSecondary() { sendEvent("willEnterSecondary", new java.util.HashMap<>()); }
  @Override public void willExitSecondary() { sendEvent("willExitSecondary", new java.util.HashMap<>()); }
  @Override public void didEnterSecondary() { sendEvent("didEnterSecondary", new java.util.HashMap<>()); }
  @Override public void didExitSecondary() { sendEvent("didExitSecondary", new java.util.HashMap<>()); }
  @Override public void onModeChanged(String mode) {
    java.util.HashMap<String, Object> params = new java.util.HashMap<>();
    params.put("mode", mode);
    sendEvent("onModeChanged", params);
  }
  @Override public void onHostTabSwitchRequested(LiveTabDirection direction) {
    java.util.HashMap<String, Object> params = new java.util.HashMap<>();
    // Any direction other than NEXT is reported as previous.
    params.put("direction", direction == LiveTabDirection.NEXT ? "next" : "previous");
    sendEvent("onHostTabSwitchRequested", params);
  }

  @Override public void onActivityCreated(android.app.Activity created, Bundle bundle) {
    // Only the first container activity created while an open is pending is captured.
    if (pendingOpenResult != null && containerActivity == null
        && created instanceof LiveContainerActivity) {
      containerActivity = (LiveContainerActivity) created;
    }
  }
  @Override public void onActivityDestroyed(android.app.Activity destroyed) {
    if (destroyed != containerActivity) return;
    containerActivity = null;
    // A configuration-change recreation only clears the reference, so onActivityCreated captures
    // the new instance while the open is still pending. A real destroy also posts a DeferredTask.
    if (!destroyed.isChangingConfigurations()) {
      handler.post(
          new DeferredTask(3, this));
    }
  }
  @Override public void onActivityStarted(android.app.Activity started) {}
  @Override public void onActivityResumed(android.app.Activity started) {}
  @Override public void onActivityPaused(android.app.Activity started) {}
  @Override public void onActivityStopped(android.app.Activity started) {}
  @Override public void onActivitySaveInstanceState(android.app.Activity started, Bundle bundle) {}
}
