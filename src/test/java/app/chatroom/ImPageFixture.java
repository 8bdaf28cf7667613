/*
 * Shared base for the page-event tests. ownedAndJoined attaches a page binding that records every
 * event, builds an ImManager and connects it through SdkRuntime. It then logs in and joins inside
 * one posted block and waits for JOINED. names and events are parallel lists. The binding appends
 * to them under the instance lock, and count and last take the same lock.
 */
package app.chatroom;

import static org.junit.Assert.assertTrue;

import app.bridge.BridgeBinding;
import app.bridge.SdkRuntime;
import io.agora.chat.ChatClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import kotlin.Unit;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** An ImManager that owns the page's IM events (kept by name, in order), logged in and joined to a room. */
abstract class ImPageFixture {
    /**
     * Index i of names pairs with index i of events. im_message entries carry their type after a
     * colon, as in im_message:chat.
     */
    final List<String> names = new ArrayList<>();
    final List<Map<String, Object>> events = new ArrayList<>();
    ImManager im;

    @After
    public void tearDown() {
        // ChatClient is reached through a single shared instance. Logging out after each test
        // keeps one test's login from carrying into the next.
        if (im != null) im.release();
        ChatClient.getInstance().logout(false);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 2000 rounds of idling the main looper and sleeping 10 ms, about 20 s in all. If
        // the condition never holds, the final assert fails.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    synchronized int count(String name) {
        int n = 0;
        for (String each : names) if (each.equals(name)) n++;
        return n;
    }

    synchronized Map<String, Object> last(String name) {
        // Scans from the end, so the newest matching event wins; returns null when there is none.
        for (int i = names.size() - 1; i >= 0; i--) if (names.get(i).equals(name)) return events.get(i);
        return null;
    }

    void ownedAndJoined(String room) throws InterruptedException {
        SdkRuntime.attachPage(new BridgeBinding((name, data) -> {
            synchronized (this) {
                names.add("im_message".equals(name) ? name + ":" + data.get("type") : name);
                // A copy of data is stored, so later changes to the caller's map do not alter the
                // recorded event.
                events.add(new HashMap<>(data));
            }
        }));
        im = new ImManager(RuntimeEnvironment.getApplication());
        SdkRuntime.INSTANCE.connectCall(SdkRuntime.generation.get(), im, false);
        ImRoomState engine = im.getClient();
        // Login and join go in one posted block, login first, so the join runs with the account in
        // place.
        engine.post(() -> {
            engine.login(new ImCredentials("org#app", "u1", "t1"));
            engine.joinRoom(1L, room);
            return Unit.INSTANCE;
        });
        await(() -> engine.snapshot.status == ImRoomStatus.JOINED);
    }
}
