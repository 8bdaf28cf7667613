/*
 * Runs the IM session end to end against a local BackendServer. The SDK is initialized against
 * that server, a BridgeBinding records page events as strings, and bridge actions are dispatched
 * as the page would send them. The order matters: IM login connects first. Then two private
 * messages queued in advance stream to the page in order, followed by "disconnected". A room
 * ticket sends one presence heartbeat, and refreshSession fetches a new IM token and reconnects.
 * Events arrive from other threads, so the event list is guarded by this object's lock and every
 * wait polls through await.
 */
package com.zb.live.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.bridge.BridgeBinding;
import app.bridge.BridgeHost;
import app.bridge.DomainPoolEnvironments;
import app.bridge.SdkRuntime;
import backend.BackendServer;
import live.room.RoomFeedTest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IM login with the account's IM token, the private chat stream, presence and the recovery poll. */
@RunWith(RobolectricTestRunner.class)
public class LiveImSessionTest {
    private final List<String> events = new ArrayList<>();
    private final List<String> replies = new ArrayList<>();

    /**
     * Polls for up to 20 s, idling the main looper each round so posted work runs. It then
     * asserts, so a timeout fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * null gives "". A JSON string gives its content field after a space, so {"content":"hi"}
     * gives " hi". Text that is not JSON is kept raw after a space.
     */
    private static String content(Object json) {
        try {
            return json == null ? "" : " " + new JSONObject((String) json).optString("content");
        } catch (org.json.JSONException e) {
            return " " + json;
        }
    }

    /**
     * Uses the same lock as the binding callback that appends events.
     */
    private synchronized boolean seen(String event) {
        return events.contains(event);
    }

    /**
     * Counts exact "METHOD path" entries in the server's request log.
     */
    private static long count(BackendServer server, String request) {
        return server.requests().stream().filter(request::equals).count();
    }

    private void dispatch(String action, String params) throws Exception {
        // A new BridgeHost per dispatch, with version 1.0.0. Replies are recorded as "action code
        // message".
        new BridgeHost().dispatch(action, new JSONObject(params), new version.VersionInfo("1.0.0"),
                (code, message, data) -> replies.add(action + " " + code + " " + message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void imLoginPrivateStreamPresenceAndRecovery() throws Exception {
        BackendServer server = BackendServer.start(1);
        try {
            server.registerApp("im-app", "im-secret");
            // Two private messages to u9 are queued before login, and the stream delivers them
            // later.
            server.sendPrivate("host-7", "u9", "hi");
            server.sendPrivate("host-7", "u9", "there");
            // Routes the SDK's domains to this server. The finally block clears the override
            // again.
            RoomFeedTest.useBackend(server);
            LiveSDK.initialize(RuntimeEnvironment.getApplication(),
                    new LiveConfig("im-app", "host-7", "im-secret", false, null, null, "https://h5-sdk.example"));
            SdkRuntime.attachPage(new BridgeBinding((name, data) -> {
                synchronized (this) {
                    // im_state events keep the account state and userId. Every other event keeps
                    // its type and content, for example "chat_event message hi".
                    events.add(name.equals("im_state") ? name + " " + data.get("account") + " " + data.get("userId")
                            : name + " " + data.get("type") + content(data.get("json")));
                }
            }));

            // The page asks for the IM session: the account's IM token logs the chat client in.
            dispatch("im_connectExisting", "{}");
            await(() -> seen("im_state connected u1001"));
            // The IM token may be fetched by GET or POST, so both are counted. The total is kept
            // to compare after the refresh.
            long tokens = count(server, "GET /message/api/v1/im/token") + count(server, "POST /message/api/v1/im/token");
            assertTrue(tokens >= 1);

            // The private chat stream: each event line goes to the page, then "disconnected".
            dispatch("chat_subscribe", "{\"streamId\":\"s1\"}");
            await(() -> seen("chat_event disconnected"));
            synchronized (this) {
                // Consecutive indices prove the two messages and "disconnected" arrive in order
                // with nothing between them.
                int hi = events.indexOf("chat_event message hi");
                assertTrue(hi >= 0);
                assertEquals(hi + 1, events.indexOf("chat_event message there"));
                assertEquals(hi + 2, events.indexOf("chat_event disconnected"));
            }
            assertTrue(replies.contains("chat_subscribe 0 started"));

            // A room asked for: the presence heartbeat is sent natively.
            SdkRuntime.createTicket("42");
            // createTicket("42") sends exactly one heartbeat before the ticket is cancelled.
            await(() -> count(server, "POST /room/api/v1/presence/heartbeat") == 1);
            SdkRuntime.cancelTicket("42");

            // Recovery (token refresh): the poll fetches a fresh IM token and connects with it.
            SdkRuntime.refreshSession();
            // Recovery must make a token request beyond the earlier count, clear
            // recoveryRequested, and leave the account connected again.
            await(() -> count(server, "GET /message/api/v1/im/token") + count(server, "POST /message/api/v1/im/token") > tokens);
            await(() -> !SdkRuntime.state.recoveryRequested);
            await(() -> "connected".equals(SdkRuntime.currentIm().state().account));
            assertEquals("connected", SdkRuntime.currentIm().state().account);
        } finally {
            // Runs even when the test fails, so the override and the server do not outlive this
            // test.
            DomainPoolEnvironments.override(null);
            server.close();
        }
    }
}
