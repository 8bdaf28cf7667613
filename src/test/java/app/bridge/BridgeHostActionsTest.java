/*
 * Robolectric tests that drive BridgeHost.dispatch with JSON params and record each reply as "code
 * message [data]". Activities that an action starts are taken from the shadow application, built
 * and set up with Robolectric, and checked for the URL their WebView last loaded.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.pay.PayBridgeContext;
import com.zb.live.sdk.CustomerServiceActivity;
import com.zb.live.sdk.PayH5Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bridge actions owned by no other part: pay page, customer service, copy text, bad params and unknown actions. */
@RunWith(RobolectricTestRunner.class)
public class BridgeHostActionsTest {
    /**
     * Replies are kept in arrival order, and the tests assert by index, so the order of the
     * dispatch calls fixes where each reply lands.
     */
    private final List<String> replies = new ArrayList<>();

    private void dispatch(BridgeHost host, String action, String params) throws Exception {
        host.dispatch(action, new JSONObject(params), null, (code, message, data) ->
                replies.add(code + " " + message + (data != null ? " " + data : "")));
        // Idling the main looper runs work posted to it, so a reply sent from the main thread is
        // in replies before the asserts read it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void payCopyAndErrors() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkRuntime.INSTANCE.setAppContext(app);
        SdkRuntime.system = new PayBridgeContext(app, new datastore.DispatchLambda(2, app));
        BridgeHost host = new BridgeHost();

        // A blank url gives the first reply, "400 url required". The second call shows that
        // pay_url is accepted too and is trimmed, since the Intent extra and the loaded URL both
        // lack the spaces.
        dispatch(host, "pay_openH5", "{\"url\":\"  \"}");
        dispatch(host, "pay_openH5", "{\"pay_url\":\" https://pay.example/order/1 \"}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(PayH5Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://pay.example/order/1", started.getStringExtra("extra_pay_url"));
        PayH5Activity pay = Robolectric.buildActivity(PayH5Activity.class, started).setup().get();
        assertEquals("https://pay.example/order/1", shadowOf(pay.webView).getLastLoadedUrl());

        dispatch(host, "system_copyText", "{\"text\":\"room 42\",\"label\":\"room\"}");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("room 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // An empty text is rejected with 400, and an unknown action with a 404 that names it.
        dispatch(host, "system_copyText", "{\"text\":\"\"}");
        dispatch(host, "no_such_action", "{}");

        assertEquals("400 url required", replies.get(0));
        // On success the trimmed URL is echoed back in data, and JSONObject.toString escapes its
        // slashes as \/.
        assertEquals("0 success {\"url\":\"https:\\/\\/pay.example\\/order\\/1\"}", replies.get(1));
        assertEquals("0 success", replies.get(2));
        assertEquals("400 text required", replies.get(3));
        assertEquals("404 unknown action: no_such_action", replies.get(4));
    }

    @Test
    public void customerServiceOpensItsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkRuntime.INSTANCE.setAppContext(app);
        dispatch(new BridgeHost(), "customer_openH5", "{\"url\":\"https://cs.example/chat?id=7\"}");
        assertEquals("0 success", replies.get(0));
        Intent started = shadowOf(app).getNextStartedActivity();
        // The url is passed through unchanged, query included, in the extra_customer_url extra.
        assertEquals(CustomerServiceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://cs.example/chat?id=7", started.getStringExtra("extra_customer_url"));
        CustomerServiceActivity page = Robolectric.buildActivity(CustomerServiceActivity.class, started).setup().get();
        assertEquals("https://cs.example/chat?id=7", shadowOf(page.webView).getLastLoadedUrl());
    }
}
