/*
 * Checks LiveSDK.getWalletBalance against the wallet the server holds for the configured user. The
 * callback first reports code 0 and that balance. After the server is told to return an error, it
 * reports a non-zero code with a null balance. The callbacks arrive asynchronously, so each result
 * is caught in an AtomicReference and waited for.
 */
package com.zb.live.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

/** getWalletBalance: the stand-in's balance for the user, then a backend error as a failure. */
@RunWith(RobolectricTestRunner.class)
public class LiveSdkWalletTest {
    /**
     * Polls for up to 20 seconds of real time, running the main looper between checks so that
     * callbacks posted to it are delivered. Returns null if nothing arrived, which makes the
     * following assertion fail.
     */
    private static String await(AtomicReference<String> box) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (box.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return box.get();
    }

    @Test
    public void balanceThenError() throws Exception {
        BackendServer server = BackendServer.start(2);
        try {
            server.registerApp("wallet-app", "wallet-secret");
            server.setWallet("wallet-app", "host-9", 1500, 20);
            RoomFeedTest.useBackend(server);
            LiveSDK.initialize(RuntimeEnvironment.getApplication(),
                    new LiveConfig("wallet-app", "host-9", "wallet-secret", false, null, null, "https://h5-sdk.example"));

            AtomicReference<String> ok = new AtomicReference<>();
            // The code and balance are joined as text, so the expectation is built the same way,
            // from WalletBalance's own toString.
            LiveSDK.getWalletBalance((code, message, balance) -> ok.set(code + " " + balance));
            assertEquals("0 " + new WalletBalance(1500, 20), await(ok));

            // From here on the server answers wallet requests with error 5001.
            server.setWalletError(5001);
            AtomicReference<String> failed = new AtomicReference<>();
            // The reference starts non-null, so a null value afterwards proves the failure
            // callback passed a null balance and did not simply leave the value untouched.
            AtomicReference<WalletBalance> none = new AtomicReference<>(new WalletBalance(1, 1));
            LiveSDK.getWalletBalance((code, message, balance) -> {
                none.set(balance);
                failed.set(String.valueOf(code));
            });
            // The test only requires a non-zero code; it does not tie the code to the 5001 the
            // server returned.
            assertTrue(!"0".equals(await(failed)));
            assertNull(none.get());
        } finally {
            DomainPoolEnvironments.override(null);
            server.close();
        }
    }
}
