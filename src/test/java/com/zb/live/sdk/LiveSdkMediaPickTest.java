package com.zb.live.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.bridge.DomainPoolEnvironments;
import backend.BackendServer;
import live.room.RoomFeedTest;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * chat_pickMedia from the page of a host's container: the media permission is asked first, the
 * system picker is opened for video or audio, and the reply carries the picked file's local copy,
 * or 500 with the error.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveSdkMediaPickTest {
    static final String PERMISSION = "android.permission.READ_MEDIA_IMAGES";
    private BackendServer server;
    private FragmentActivity host;
    private LiveContainerFragment container;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(1);
        server.registerApp("media-app", "media-secret");
        RoomFeedTest.useBackend(server);
        LiveSDK.initialize(RuntimeEnvironment.getApplication(),
                new LiveConfig("media-app", "host-7", "media-secret", false, null, null, "https://h5-sdk.example"));
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = LiveSDK.createFragment(LiveTheme.DARK);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        container = (LiveContainerFragment) fragment;
    }

    @After
    public void tearDown() {
        DomainPoolEnvironments.override(null);
        server.close();
    }

    /** Posts a page message and waits for the reply to its callbackId (code, message, data). */
    static JSONObject ask(LiveContainerFragment container, String action, String params, String callbackId,
            Runnable whileWaiting) throws Exception {
        container.bridge.postMessage("{\"action\":\"" + action + "\",\"params\":" + params
                + ",\"callbackId\":\"" + callbackId + "\"}");
        if (whileWaiting != null) {
            shadowOf(Looper.getMainLooper()).idle();
            whileWaiting.run();
        }
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            // One task at a time, so a script the page gets after the reply (a feed event) does not hide it.
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                String js = shadowOf(container.webView).getLastEvaluatedJavascript();
                if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                    return new JSONObject(js.substring(js.indexOf("onNativeResponse(") + 17, js.lastIndexOf(')')));
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no reply to " + action);
    }

    /** The system picker's answer: the GetContent request it was opened with gets this content Uri. */
    static Runnable pickerAnswers(Activity host, String expectedType, Uri picked) {
        return () -> {
            ShadowActivity shadow = shadowOf(host);
            Intent request = shadow.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
            assertEquals(expectedType, request.getType());
            shadow.receiveResult(request, Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
        };
    }

    @Test
    public void permissionThenPickerThenPath() throws Exception {
        // The permission is asked first; a denial answers 500 with the picker's error.
        JSONObject denied = ask(container, "chat_pickMedia", "{\"kind\":\"video\"}", "m1", () -> {
            ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
            assertEquals(PERMISSION, asked.requestedPermissions[0]);
            host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED});
        });
        assertEquals(500, denied.getInt("code"));
        assertEquals("permission_denied", denied.getString("message"));

        // Granted: a video is picked and copied into the cache; the reply carries that copy.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        Uri video = Uri.parse("content://media/external/video/media/31");
        byte[] clip = "not really an mp4 but bytes all the same".getBytes("UTF-8");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(video, new ByteArrayInputStream(clip));
        JSONObject picked = ask(container, "chat_pickMedia", "{\"kind\":\"video\"}", "m2",
                pickerAnswers(host, "video/*", video));
        assertEquals(0, picked.getInt("code"));
        String path = picked.getJSONObject("data").getString("path");
        assertTrue(path, path.startsWith(RuntimeEnvironment.getApplication().getCacheDir().getPath()));
        assertArrayEquals(clip, Files.readAllBytes(Paths.get(path)));

        // Any other kind opens the picker for audio; a picker left without a choice answers an empty path.
        JSONObject nothing = ask(container, "chat_pickMedia", "{\"kind\":\"voice\"}", "m3",
                pickerAnswers(host, "audio/*", null));
        assertEquals(0, nothing.getInt("code"));
        assertEquals("", nothing.getJSONObject("data").getString("path"));

        // Without a container there is no picker: 500.
        host.getSupportFragmentManager().beginTransaction().remove(container).commitNow();
        JSONObject none = ask(container, "chat_pickMedia", "{\"kind\":\"video\"}", "m4", null);
        assertEquals(500, none.getInt("code"));
        assertEquals("picker unavailable", none.getString("message"));
    }
}
