/*
 * Checks that TaskCallback, invoked with a gift-play outcome, answers the bridge callback with
 * code 0, "success" and a JSON body holding played and count.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import widget.BridgeCallback;

@RunWith(RobolectricTestRunner.class)
public class TaskCallbackTest {
    @Test
    public void giftPlayRepliesWhetherItPlayedAndTheCount() throws Exception {
        // Three slots capture the code, message and data passed to the lambda.
        Object[] reply = new Object[3];
        BridgeCallback callback = (code, message, data) -> {
            reply[0] = code;
            reply[1] = message;
            reply[2] = data;
        };
        // false is given as the played flag and 3 as the count; the reply must echo both.
        new TaskCallback(callback, 3, 0).invoke(Boolean.FALSE);
        assertEquals(0, reply[0]);
        assertEquals("success", reply[1]);
        JSONObject data = (JSONObject) reply[2];
        assertFalse(data.getBoolean("played"));
        assertEquals(3, data.getInt("count"));
    }
}
