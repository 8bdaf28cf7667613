/*
 * Drives a LiveBridge bound to a Robolectric WebView. Each message goes in through postMessage,
 * the main looper is drained, and the shadow WebView's last evaluated JavaScript is read back as
 * the reply the page would receive. One test checks that responses carry the callbackId and a code
 * of 0, 404 or 400. The other checks that emitEvent reaches the page as an onNativeEvent call.
 */
package com.zb.live.web;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NativeBridge.postMessage: runtime_getVersion is answered locally, an unknown action gets 404, bad params 400; events go to onNativeEvent. */
@RunWith(RobolectricTestRunner.class)
public class LiveBridgeTest {
    private static String reply(WebView web, LiveBridge bridge, String message) {
        bridge.postMessage(message);
        // The reply is read only after queued main-looper tasks have run, so a reply posted to the
        // main thread is included.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    public void versionAndUnknownAction() {
        WebView web = new WebView(RuntimeEnvironment.getApplication());
        LiveBridge bridge = new LiveBridge(web);
        String version = reply(web, bridge, "{\"action\":\"runtime_getVersion\",\"callbackId\":\"v1\"}");
        // The check uses substrings, so field order in the JSON does not matter; the script itself
        // is the assertion message shown on failure.
        assertTrue(version, version.contains("onNativeResponse") && version.contains("\"callbackId\":\"v1\"")
                && version.contains("\"code\":0") && version.contains("sdkVersion"));
        String unknown = reply(web, bridge, "{\"action\":\"no_such_action\",\"callbackId\":\"u1\"}");
        assertTrue(unknown, unknown.contains("\"callbackId\":\"u1\"") && unknown.contains("\"code\":404")
                && unknown.contains("unknown action: no_such_action"));
        // A url made of one space counts as missing here, and the reply must be code 400 with "url
        // required".
        String bad = reply(web, bridge, "{\"action\":\"pay_openH5\",\"callbackId\":\"p1\",\"params\":{\"url\":\" \"}}");
        assertTrue(bad, bad.contains("onNativeResponse") && bad.contains("\"callbackId\":\"p1\"")
                && bad.contains("\"code\":400") && bad.contains("url required"));
    }

    @Test
    public void eventsReachThePage() {
        WebView web = new WebView(RuntimeEnvironment.getApplication());
        LiveBridge bridge = new LiveBridge(web);
        // Events carry no callbackId; the one-entry map is expected to appear in the script as a
        // "height":120 field.
        bridge.emitEvent("keyboard_insets", java.util.Collections.singletonMap("height", 120));
        shadowOf(Looper.getMainLooper()).idle();
        String event = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(event, event.contains("window.LiveBridge.onNativeEvent(")
                && event.contains("\"event\":\"keyboard_insets\"") && event.contains("\"height\":120"));
    }
}
