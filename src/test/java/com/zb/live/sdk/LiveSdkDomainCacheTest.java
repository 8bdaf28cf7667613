package com.zb.live.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import app.bridge.DomainPoolEnvironments;
import app.bridge.SdkRuntime;
import backend.BackendServer;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The next start uses the saved verified route without a pool fetch. A tampered cached pool
 * snapshot (its domains swapped for the pool's own origin) is rejected on the next start: the pool
 * is fetched again and a real business domain is used.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveSdkDomainCacheTest {
    private static String port(String url) {
        return url.substring(url.lastIndexOf(':') + 1);
    }

    @Test
    public void savedRouteIsUsedAndATamperedOneRejected() throws Exception {
        BackendServer server = BackendServer.start(2);
        try {
            server.registerApp("cache-app", "secret");
            server.setWallet("cache-app", "host-1", 9, 0);
            server.setWallet("cache-app", "host-2", 8, 0);
            server.setWallet("cache-app", "host-3", 7, 0);
            LiveSdkFailoverTest.initialize(server, "cache-app", "host-1");
            assertEquals("0 " + new WalletBalance(9, 0), LiveSdkFailoverTest.wallet());
            int fetches = Collections.frequency(server.requests(), "GET /v1/domains/available");
            int checks = Collections.frequency(server.requests(), "GET /user/healthz");

            // A restart with the same pool settings uses the saved route after its health check.
            LiveSdkFailoverTest.initialize(server, "cache-app", "host-3");
            assertEquals("0 " + new WalletBalance(7, 0), LiveSdkFailoverTest.wallet());
            assertEquals(server.domainUrls().get(0), LiveSdkFailoverTest.route());
            assertEquals(fetches, Collections.frequency(server.requests(), "GET /v1/domains/available"));
            assertTrue(Collections.frequency(server.requests(), "GET /user/healthz") > checks);

            SharedPreferences prefs = SdkRuntime.requireDomainRouter().store.getPrefs();
            String saved = prefs.getString("client.domains_json", null);
            String tampered = saved;
            for (String domain : server.domainUrls()) {
                tampered = tampered.replace("localhost:" + port(domain), "localhost:" + port(server.entryUrl()));
            }
            assertNotEquals(saved, tampered);
            prefs.edit().putString("client.domains_json", tampered).commit();

            // Another user, same pool settings: the new runtime reads the same (tampered) cache.
            LiveSdkFailoverTest.initialize(server, "cache-app", "host-2");
            assertEquals("0 " + new WalletBalance(8, 0), LiveSdkFailoverTest.wallet());
            // Not the pool's own origin from the tampered cache: the pool was fetched again.
            assertEquals(server.domainUrls().get(0), LiveSdkFailoverTest.route());
            assertTrue(Collections.frequency(server.requests(), "GET /v1/domains/available") > fetches);
        } finally {
            DomainPoolEnvironments.override(null);
            server.close();
        }
    }
}
