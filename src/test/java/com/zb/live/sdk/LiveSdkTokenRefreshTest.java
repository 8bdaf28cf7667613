/*
 * Logs in through a host-supplied login assertion instead of an app secret; the secret is empty in
 * the config. It then waits until the token falls due and checks that the next wallet read
 * refreshes the token. The assertion endpoint must have been called exactly once before and after
 * that refresh.
 */
package com.zb.live.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.bridge.DomainPoolEnvironments;
import auth.models.LiveLoginAssertion;
import backend.BackendServer;
import live.room.RoomFeedTest;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Login through the host's login assertion, then a token that falls due (refresh starts 60 s
 * before expiry) is refreshed, not replaced by a new login.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveSdkTokenRefreshTest {
    @Test
    public void assertionLoginThenRefreshAfterExpiry() throws Exception {
        BackendServer server = BackendServer.start(2);
        try {
            server.registerApp("assert-app", "unused-secret");
            server.setWallet("assert-app", "host-1", 42, 3);
            // A 62-second token with the 60-second refresh margin falls due 62 - 60 = 2 seconds
            // after it is issued, so the test only has to wait a little over 2 seconds.
            server.setTokenTtlSeconds(62);
            RoomFeedTest.useBackend(server);
            // The assertion provider asks the server to issue a fresh assertion for this app and
            // user each time the SDK calls it. Counting POST /auth/assertion therefore shows how
            // often a new login happened.
            LiveSDK.initialize(RuntimeEnvironment.getApplication(), new LiveConfig("assert-app", "host-1", "", false, null,
                    origin -> new LiveLoginAssertion("assert-app", server.issueAssertion("assert-app", "host-1"), 60, 1),
                    "https://h5-sdk.example"));

            assertEquals("0 " + new WalletBalance(42, 3), LiveSdkFailoverTest.wallet());
            assertEquals(1, Collections.frequency(server.requests(), "POST /auth/assertion"));

            // 2.5 seconds of real time, because token expiry here is measured by the wall clock,
            // not by the Robolectric looper.
            Thread.sleep(2500); // past expiry minus the 60 s margin
            assertEquals("0 " + new WalletBalance(42, 3), LiveSdkFailoverTest.wallet());
            assertTrue(server.requests().contains("POST /auth/refresh"));
            // Still one assertion login: the token that fell due was refreshed and not replaced by
            // a new login.
            assertEquals(1, Collections.frequency(server.requests(), "POST /auth/assertion"));
        } finally {
            DomainPoolEnvironments.override(null);
            server.close();
        }
    }
}
