/*
 * Opens TorlanoCallActivity directly from an intent, without a session handed over by call_start,
 * and checks what the screen does on its own. It checks window flags, the bundled call page with
 * its NativeBridge, replies to page actions, and runtime events forwarded to the page. It also
 * checks that back first goes through page history and then asks before ending the call, and that
 * going to the background or locking the screen ends the call with an error message. Each test
 * starts and closes its own server.
 */
package com.zb.live.sdk.torlano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import app.bridge.DomainPoolEnvironments;
import backend.BackendServer;
import live.room.RoomFeedTest;
import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveSDK;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The call screen opened without a ready session: window flags, the bundled call page with
 * NativeBridge, the page's call actions, back (page history, then the end-call dialog) and the
 * locked screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TorlanoCallScreenTest {
    private BackendServer server;

    @Before
    public void initialize() throws Exception {
        server = BackendServer.start(1);
        server.registerApp("call-app", "call-secret");
        RoomFeedTest.useBackend(server);
        LiveSDK.initialize(RuntimeEnvironment.getApplication(),
                new LiveConfig("call-app", "host-7", "call-secret", false, null, null, "https://h5-sdk.example"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // currentActivity is static, so an earlier screen would otherwise still be held there.
        TorlanoCallActivity.currentActivity.clear();
    }

    @After
    public void close() {
        DomainPoolEnvironments.override(null);
        server.close();
    }

    /**
     * Builds the screen with an anchor, the call kind and presentation JSON, the same extras a
     * launched call carries.
     */
    private static ActivityController<TorlanoCallActivity> open(String kind) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TorlanoCallActivity.class)
                .putExtra("anchorId", "42").putExtra("kind", kind).putExtra("presentation", "{\"peer_nickname\":\"Ann\"}");
        return Robolectric.buildActivity(TorlanoCallActivity.class, intent).setup();
    }

    /**
     * Posts a bridge message with callback id c1, runs the main looper until it is idle and
     * returns the last script the web view evaluated. That script is taken as the reply to the
     * action.
     */
    private static String page(TorlanoCallActivity activity, String action, String params) {
        activity.bridge.postMessage("{\"action\":\"" + action + "\",\"callbackId\":\"c1\",\"params\":" + params + "}");
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.web).getLastEvaluatedJavascript();
    }

    @Test
    public void secureWindowWithTheCallPage() {
        TorlanoCallActivity activity = open("video").get();
        int flags = activity.getWindow().getAttributes().flags;
        // FLAG_SECURE keeps the call out of screenshots and screen recording, and the screen must
        // stay on during the call.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("file:///android_asset/live_h5/index.html#/1v1/call", shadowOf(activity.web).getLastLoadedUrl());
        assertSame(activity.bridge, shadowOf(activity.web).getJavascriptInterface("NativeBridge"));
        assertSame(activity, TorlanoCallActivity.currentActivity.get());
        // Opened without a handed session, the call still starts once permissions are there.
        assertTrue(activity.session.started);
    }

    @Test
    public void pageActions() throws Exception {
        TorlanoCallActivity activity = open("video").get();
        String state = page(activity, "call_getState", "{}");
        assertTrue(state, state.contains("\"code\":0") && state.contains("\"anchor_id\":\"42\""));
        // Asking for the state also marks that the page has requested it.
        assertTrue(activity.stateRequested);

        String camera = page(activity, "call_control", "{\"control\":\"camera\",\"value\":false}");
        assertTrue(camera, camera.contains("\"camera\":false"));
        assertFalse(activity.session.cameraOn);
        // An unknown control and an unknown action are different failures, each with its own 400
        // message.
        String bad = page(activity, "call_control", "{\"control\":\"flash\",\"value\":true}");
        assertTrue(bad, bad.contains("\"code\":400") && bad.contains("不支持的通话控制"));
        String unknown = page(activity, "call_dance", "{}");
        assertTrue(unknown, unknown.contains("\"code\":400") && unknown.contains("不支持的通话操作"));
        assertTrue(page(activity, "call_refresh", "{}").contains("\"code\":0"));

        String hangup = page(activity, "call_hangup", "{}");
        assertTrue(hangup, hangup.contains("\"code\":0"));
        assertTrue(activity.session.isEnded());
        // call_close is what finishes the activity after the hang-up.
        page(activity, "call_close", "{}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void runtimeEventsReachTheCallPage() {
        TorlanoCallActivity activity = open("voice").get();
        // An event published on SdkRuntime is forwarded to the open call page, with its data as
        // JSON.
        app.bridge.SdkRuntime.publish("wallet_changed", java.util.Map.of("diamond", 5));
        shadowOf(Looper.getMainLooper()).idle();
        String event = shadowOf(activity.web).getLastEvaluatedJavascript();
        assertTrue(event, event.contains("wallet_changed") && event.contains("\"diamond\":5"));
    }

    @Test
    public void backGoesThroughPageHistoryThenAsks() {
        TorlanoCallActivity activity = open("voice").get();
        shadowOf(activity.web).setCanGoBack(true);
        // While the page can go back, back goes to page history and no dialog appears.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.web).getGoBackInvocations());
        shadowOf(activity.web).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.session.isFinished());
    }

    @Test
    public void goingToTheBackgroundEndsTheCall() {
        ActivityController<TorlanoCallActivity> controller = open("voice");
        controller.pause().stop();
        // After stop, 499 ms of looper time are not enough; the call ends when the 500th
        // millisecond passes.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(499));
        assertFalse(controller.get().session.isFinished());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1));
        assertTrue(controller.get().session.isFinished());
        assertEquals("应用已切到后台，通话已结束", controller.get().session.errorMessage);
    }

    @Test
    public void lockingTheScreenEndsTheCall() {
        ActivityController<TorlanoCallActivity> controller = open("voice");
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        // With the keyguard locked, pausing alone ends the call at once, without the background
        // delay.
        shadowOf(keyguard).setKeyguardLocked(true);
        controller.pause();
        assertTrue(controller.get().session.isFinished());
        assertEquals("屏幕已锁定，通话已结束", controller.get().session.errorMessage);
    }
}
