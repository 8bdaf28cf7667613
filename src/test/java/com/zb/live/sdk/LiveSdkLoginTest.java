/*
 * Checks that login uses the app secret. The test registers "login-app" with the secret "right",
 * then initializes with "wrong" and expects a nonzero wallet code after a login request was made.
 * It then initializes with "right" and expects code 0.
 */
package com.zb.live.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.bridge.DomainPoolEnvironments;
import backend.BackendServer;
import live.room.RoomFeedTest;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Login with the app secret: a wrong secret fails the call, the right one answers. */
@RunWith(RobolectricTestRunner.class)
public class LiveSdkLoginTest {
    /**
     * Waits up to 20 seconds and returns only the result code; on timeout the null Integer unboxes
     * to int and throws NullPointerException.
     */
    private static int walletCode() throws InterruptedException {
        AtomicReference<Integer> code = new AtomicReference<>();
        LiveSDK.getWalletBalance((c, message, balance) -> code.set(c));
        long deadline = System.currentTimeMillis() + 20_000;
        while (code.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return code.get();
    }

    /**
     * The secret is also built into the host uid, so two secrets give two different configs, and
     * the second call builds a new runtime instead of keeping the first.
     */
    private static void initialize(BackendServer server, String secret) {
        RoomFeedTest.useBackend(server);
        LiveSDK.initialize(RuntimeEnvironment.getApplication(),
                new LiveConfig("login-app", "host-" + secret, secret, false, null, null, "https://h5-sdk.example"));
    }

    @Test
    public void wrongThenRightSecret() throws Exception {
        BackendServer server = BackendServer.start(1);
        try {
            server.registerApp("login-app", "right");
            initialize(server, "wrong");
            assertNotEquals(0, walletCode());
            // The failure came after a login request reached the server.
            assertTrue(server.requests().contains("POST /auth/login"));

            // The right secret (another config, so a new runtime) logs in and answers.
            initialize(server, "right");
            assertEquals(0, walletCode());
        } finally {
            DomainPoolEnvironments.override(null);
            server.close();
        }
    }
}
