package com.zb.live.sdk;

import static org.junit.Assert.assertEquals;

import backend.BackendServer;
import app.bridge.DomainPoolEnvironments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Discovery with the pool's first domain down from the start: the health check skips it and the second is used. */
@RunWith(RobolectricTestRunner.class)
public class LiveSdkUnreachableDomainTest {
    @Test
    public void firstDomainDownAtStart() throws Exception {
        BackendServer server = BackendServer.start(2);
        try {
            server.registerApp("down-app", "secret");
            server.setWallet("down-app", "host-1", 5, 1);
            server.stopDomain(0);
            LiveSdkFailoverTest.initialize(server, "down-app", "host-1");
            assertEquals("0 " + new WalletBalance(5, 1), LiveSdkFailoverTest.wallet());
            assertEquals(server.domainUrls().get(1), LiveSdkFailoverTest.route());
        } finally {
            DomainPoolEnvironments.override(null);
            server.close();
        }
    }
}
