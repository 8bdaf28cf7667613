/*
 * Runs LiveSDK against a local BackendServer with two business domains and checks which domain
 * answers and what gets reported to the pool. The static helpers initialize, wallet and route are
 * shared with other tests: initialize points the runtime at the server, wallet makes one balance
 * call and waits for it, and route reads the domain the router picked. One test stops the first
 * domain between two wallet calls and expects the second domain to take over, with an unreachable
 * report. The other test sets a debuggable config with a resource base on the second domain and
 * expects no report and one pool fetch.
 */
package com.zb.live.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.bridge.DomainPoolEnvironments;
import app.bridge.SdkRuntime;
import backend.BackendServer;
import live.room.RoomFeedTest;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Failover: the first domain stops after a working call; the next call answers through the second, and the failure is reported. */
@RunWith(RobolectricTestRunner.class)
public class LiveSdkFailoverTest {
    /**
     * Waits up to 30 seconds for the callback and returns "code balance", or null if nothing
     * arrived, so a caller's assertEquals then fails showing null.
     */
    public static String wallet() throws InterruptedException {
        AtomicReference<String> box = new AtomicReference<>();
        LiveSDK.getWalletBalance((code, message, balance) -> box.set(code + " " + balance));
        long deadline = System.currentTimeMillis() + 30_000;
        while (box.get() == null && System.currentTimeMillis() < deadline) {
            // The callback is delivered through the main looper, so it must be idled on each pass;
            // the sleep gives the network threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return box.get();
    }

    /**
     * Calls useBackend before initialize so the new runtime builds its pool from this server; the
     * fourth LiveConfig argument is false here, where the debuggable test passes true.
     */
    static void initialize(BackendServer server, String appId, String hostUid) {
        RoomFeedTest.useBackend(server);
        LiveSDK.initialize(RuntimeEnvironment.getApplication(),
                new LiveConfig(appId, hostUid, "secret", false, null, null, "https://h5-sdk.example"));
    }

    static String route() {
        return SdkRuntime.requireDomainRouter().activeRoute.baseUrl;
    }

    @Test
    public void stoppedDomainFailsOverToTheSecond() throws Exception {
        BackendServer server = BackendServer.start(2);
        try {
            server.registerApp("fail-app", "secret");
            server.setWallet("fail-app", "host-1", 70, 0);
            initialize(server, "fail-app", "host-1");
            assertEquals("0 " + new WalletBalance(70, 0), wallet());
            // The router starts on the first pool domain.
            assertEquals(server.domainUrls().get(0), route());
            // A clean start reports nothing: login waited for the resource base it goes to.
            assertTrue(server.reports().toString(), server.reports().isEmpty());

            // After domain 0 stops, the same call must still return 70, which can only come from
            // domain 1.
            server.stopDomain(0);
            assertEquals("0 " + new WalletBalance(70, 0), wallet());
            assertEquals(server.domainUrls().get(1), route());
            // The stopped domain was reported to the pool as unreachable.
            assertTrue(server.reports().stream().anyMatch(report ->
                    report.optString("base_url").startsWith(server.domainUrls().get(0))
                            && report.optString("error_type").equals("unreachable")));
        } finally {
            // Clears the pool override left by useBackend, so a later test does not start against
            // a closed server.
            DomainPoolEnvironments.override(null);
            server.close();
        }
    }

    @Test
    public void debuggableTestPoolLogsInThroughTheResourceBaseSetting() throws Exception {
        BackendServer server = BackendServer.start(2);
        try {
            server.registerApp("pool-app", "secret");
            server.setWallet("pool-app", "host-1", 4, 0);
            // The resource base is put on domain 1 while the route below is expected on domain 0,
            // so login and routing visibly use different domains.
            RoomFeedTest.useBackend(server, "test").setProperty("test.resourceBaseUrl", server.domainUrls().get(1));
            LiveSDK.initialize(RuntimeEnvironment.getApplication(),
                    new LiveConfig("pool-app", "host-1", "secret", true, null, null, "https://h5-sdk.example"));
            assertEquals("0 " + new WalletBalance(4, 0), wallet());
            // Login went to the resource base: nothing reported, no failover, one pool fetch.
            assertTrue(server.reports().toString(), server.reports().isEmpty());
            assertEquals(server.domainUrls().get(0), route());
            // Exactly one pool fetch: no retry or failover happened during login.
            assertEquals(1, Collections.frequency(server.requests(), "GET /v1/domains/available"));
        } finally {
            DomainPoolEnvironments.override(null);
            server.close();
        }
    }
}
