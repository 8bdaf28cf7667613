/*
 * Constructs DispatchLambda and ActionLambda with an integer kind and captured values, invokes
 * them, and checks the effect of each kind on Android or coroutine objects. DispatchLambda kinds 1
 * to 4 and ActionLambda kind 1 are exercised. DispatchLambda kinds 0 and 6 and ActionLambda kind 0
 * must throw IllegalArgumentException when invoked.
 */
package datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.zb.live.sdk.PayH5Activity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import widget.BridgeCallback;

/** The app kinds of the merged lambdas that need no call screen: pay page, lookups, entry gate. */
@RunWith(RobolectricTestRunner.class)
public class MergedLambdaTest {
    @Test
    public void payUrlOpensPayPageFromTheApplicationContext() {
        Application app = RuntimeEnvironment.getApplication();
        // Kind 2 captures the Application, so the activity is started from an application context,
        // and the intent must carry FLAG_ACTIVITY_NEW_TASK.
        new DispatchLambda(2, app).invoke("https://pay.invalid/order?id=7");
        // Robolectric records started intents instead of launching them, and
        // getNextStartedActivity takes the earliest one.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PayH5Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://pay.invalid/order?id=7", started.getStringExtra("extra_pay_url"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void paramsLookupGivesEmptyStringForAbsentKey() {
        DispatchLambda lookup = new DispatchLambda(4, Collections.singletonMap("gift_name", "rose"));
        assertEquals("rose", lookup.invoke("gift_name"));
        // An absent key gives "" rather than null; keys match exactly, so "giftName" misses
        // "gift_name".
        assertEquals("", lookup.invoke("giftName"));
    }

    @Test
    public void stateListenerReceivesTheCapturedState() {
        Object state = new Object();
        List<Object> seen = new ArrayList<>();
        Function1<Object, Unit> listener = s -> {
            seen.add(s);
            return Unit.INSTANCE;
        };
        // Kind 3 calls the passed listener once, with the captured object itself; the check is by
        // identity.
        new DispatchLambda(3, state).invoke(listener);
        assertEquals(1, seen.size());
        assertSame(state, seen.get(0));
    }

    @Test
    public void completesTheDeferred() {
        CompletableDeferred<Object> deferred = CompletableDeferredKt.CompletableDeferred(null);
        // Kind 1 completes the captured deferred with the invoked value, so getCompleted returns
        // "done" without suspending.
        new DispatchLambda(1, deferred).invoke("done");
        assertEquals("done", deferred.getCompleted());
    }

    @Test
    public void declinedRoomEntryAnswersCancelled() {
        List<Object> reply = new ArrayList<>();
        BridgeCallback callback = (code, message, data) -> {
            reply.add(code);
            reply.add(message);
            reply.add(data);
        };
        // false means entry was declined; the callback must receive code -1,
        // "room_entry_cancelled" and null data.
        new ActionLambda(1, null, callback).invoke(false);
        assertEquals(-1, reply.get(0));
        assertEquals("room_entry_cancelled", reply.get(1));
        assertNull(reply.get(2));
    }

    @Test
    public void libraryKindsAreNotBuilt() {
        // An unsupported kind throws when invoked rather than doing nothing.
        assertThrows(IllegalArgumentException.class, () -> new DispatchLambda(0, null).invoke(null));
        assertThrows(IllegalArgumentException.class, () -> new DispatchLambda(6, null).invoke("u"));
        assertThrows(IllegalArgumentException.class, () -> new ActionLambda(0, null, null).invoke(null));
    }
}
