/*
 * Checks domain discovery when the first domain of the pool cannot be used. In one test that
 * domain is stopped. In the other its port is taken by a listener that accepts connections but
 * never replies, and the first entry point behaves the same way. In both cases a wallet read must
 * still succeed and the active route must be the second domain.
 */
package com.zb.live.sdk;

import static org.junit.Assert.assertEquals;

import backend.BackendServer;
import app.bridge.DomainPoolEnvironments;
import live.room.RoomFeedTest;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Discovery with the pool's first domain down from the start: the health check skips it and the second is used. */
@RunWith(RobolectricTestRunner.class)
public class LiveSdkUnreachableDomainTest {
    @Test
    public void firstDomainDownAtStart() throws Exception {
        BackendServer server = BackendServer.start(2);
        try {
            server.registerApp("down-app", "secret");
            server.setWallet("down-app", "host-1", 5, 1);
            // Domain 0 is stopped before the SDK starts, so the very first health check finds it
            // down.
            server.stopDomain(0);
            LiveSdkFailoverTest.initialize(server, "down-app", "host-1");
            assertEquals("0 " + new WalletBalance(5, 1), LiveSdkFailoverTest.wallet());
            assertEquals(server.domainUrls().get(1), LiveSdkFailoverTest.route());
        } finally {
            DomainPoolEnvironments.override(null);
            server.close();
        }
    }

    @Test
    public void slowEntryPointAndDomainAreSkipped() throws Exception {
        // Here a refused connection is not enough: the listeners accept and then stay silent, so
        // only a timeout can move discovery on.
        BackendServer server = BackendServer.start(2);
        // Both listeners take connections but never answer: each probe ends at its 2 s limit.
        try (ServerSocket slowEntry = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                ServerSocket slowDomain = new ServerSocket()) {
            server.registerApp("slow-app", "secret");
            server.setWallet("slow-app", "host-1", 3, 0);
            server.stopDomain(0);
            // The stopped domain's port has just been released, and address reuse lets the silent
            // listener bind to it again straight away.
            slowDomain.setReuseAddress(true);
            slowDomain.bind(new InetSocketAddress("127.0.0.1", URI.create(server.domainUrls().get(0)).getPort()));
            // The silent entry point is listed before the server's real one, so discovery must
            // give up on it and still reach the working entry URL.
            RoomFeedTest.useBackend(server).setProperty("production.entryPoints",
                    "https://localhost:" + slowEntry.getLocalPort() + "," + server.entryUrl());
            LiveSDK.initialize(RuntimeEnvironment.getApplication(),
                    new LiveConfig("slow-app", "host-1", "secret", false, null, null, "https://h5-sdk.example"));
            assertEquals("0 " + new WalletBalance(3, 0), LiveSdkFailoverTest.wallet());
            // Even with a listener on domain 0's port, the health check skips it and the second
            // domain wins.
            assertEquals(server.domainUrls().get(1), LiveSdkFailoverTest.route());
        } finally {
            DomainPoolEnvironments.override(null);
            server.close();
        }
    }
}
