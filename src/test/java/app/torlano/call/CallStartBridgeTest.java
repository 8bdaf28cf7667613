/*
 * Sends call_start and call_cancelStart through BridgeHost while a LiveContainerActivity is open
 * under Robolectric, and collects each reply as "code message". dispatch and answerPermissions
 * both idle the main looper, so work posted there, including replies, runs before the asserts.
 * answerPermissions answers the page's last permission request as the system would.
 * callScreenStarted drains the started-activity queue to look for the call screen. The static
 * TorlanoCallActivity.callStarted flag is reset before each test because a static keeps its value
 * between tests.
 */
package app.torlano.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.bridge.BridgeHost;
import com.zb.live.sdk.LiveContainerActivity;
import com.zb.live.sdk.torlano.TorlanoCallActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * call_start / call_cancelStart through the bridge from the container page, up to the point where
 * the call session is made (anchor and kind checks, one call at a time, the permission prompt and
 * its timeout, cancelling a start).
 */
@RunWith(RobolectricTestRunner.class)
public class CallStartBridgeTest {
    /**
     * Replies arrive in order, and tests index into this list.
     */
    private final List<String> replies = new ArrayList<>();
    private final BridgeHost host = new BridgeHost();
    private LiveContainerActivity page;

    @Before
    public void openContainer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveContainerActivity.class)
                .putExtra("extra_theme", "DARK");
        // setup() takes the activity through create, start and resume, so it can ask for
        // permissions and receive their results.
        page = Robolectric.buildActivity(LiveContainerActivity.class, intent).setup().get();
        TorlanoCallActivity.callStarted = false;
    }

    private void dispatch(String action, String params) throws Exception {
        // The null argument is where the version goes in other dispatches. Replies are recorded as
        // "code message"; data is dropped.
        host.dispatch(action, new JSONObject(params), null, (code, message, data) -> replies.add(code + " " + message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        // A new int array is all zeros, which is PERMISSION_GRANTED. A grant therefore keeps the
        // zeros and also grants in the shadow application so permission checks agree, while a
        // denial fills every slot with PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // Delivers the result with the request's own code and permissions, then idles so the
        // follow-up reply is posted.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean callScreenStarted() {
        // getNextStartedActivity pops one intent per call and returns null when the queue is
        // empty. The loop therefore consumes every started intent, including ones that are not the
        // call screen.
        for (Intent i; (i = shadowOf(page).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(TorlanoCallActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void badAnchorOrKindIsRefusedWith400() throws Exception {
        // "042" is refused for its leading zero and "text" is not a call kind. Each gets its own
        // 400 reply, in dispatch order.
        dispatch("call_start", "{\"anchorId\":\"042\",\"kind\":\"video\"}");
        dispatch("call_start", "{\"anchorId\":\"42\",\"kind\":\"text\"}");
        assertEquals("400 主播编号无效", replies.get(0));
        assertEquals("400 通话类型无效", replies.get(1));
        assertFalse(TorlanoCallActivity.callStarted);
    }

    @Test
    public void secondCallWhileOneStartsIsRefusedAndADeniedCameraEndsTheFirst() throws Exception {
        dispatch("call_start", "{\"anchorId\":\"42\",\"kind\":\"video\"}");
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        // A video call asks for the microphone and then the camera.
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
                List.of(request.requestedPermissions));
        // A second call_start while the first waits for permissions is refused at once. Its 400 is
        // the only reply so far, so the first start has not answered yet.
        dispatch("call_start", "{\"anchorId\":\"43\",\"kind\":\"voice\"}");
        assertEquals(List.of("400 正在发起或进行通话，请勿重复拨打"), replies);

        // Denying the permissions ends the first start with a 400, and no call screen is opened.
        answerPermissions(false);
        assertEquals("400 请允许麦克风和摄像头权限后再拨打", replies.get(1));
        assertFalse(TorlanoCallActivity.callStarted);
        assertFalse(callScreenStarted());
    }

    @Test
    public void anUnansweredPromptTimesOutAfter90s() throws Exception {
        dispatch("call_start", "{\"anchorId\":\"42\",\"kind\":\"voice\"}");
        // No reply after 89 s, and exactly one 400 after 91 s in all, so the timeout falls between
        // the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89));
        assertEquals(List.of(), replies);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, replies.size());
        assertEquals("400", replies.get(0).split(" ")[0]);
        assertFalse(TorlanoCallActivity.callStarted);
    }

    @Test
    public void cancelStartStopsACallWaitingForPermissions() throws Exception {
        dispatch("call_start", "{\"anchorId\":\"42\",\"kind\":\"voice\"}");
        // Cancel answers "0 ok" at once, while the pending start stays unanswered.
        dispatch("call_cancelStart", "{}");
        assertEquals(List.of("0 ok"), replies);
        // A grant that arrives after the cancel still ends the start with a 400, and no call
        // screen opens.
        answerPermissions(true);
        assertEquals("400 页面已离开，请重新发起通话", replies.get(1));
        assertFalse(TorlanoCallActivity.callStarted);
        assertFalse(callScreenStarted());
    }
}
