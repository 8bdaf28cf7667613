/*
 * Checks that starting the SDK again with a new host user leaves the previous DomainRouter closed.
 * The old router is marked invalidated, and a discovery run on its own generation is cancelled
 * instead of completing. That cancelled discovery must leave the old active route as it was and
 * must not affect the new configuration, whose wallet reads still answer for the new user.
 */
package com.zb.live.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.bridge.DomainPoolEnvironments;
import app.bridge.SdkRuntime;
import app.domains.DomainRouter;
import backend.BackendServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CancellationException;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After a config change, the old generation's router is closed: its discovery no longer activates a route. */
@RunWith(RobolectricTestRunner.class)
public class LiveSdkStaleGenerationTest {
    @Test
    public void oldGenerationWorkIsDropped() throws Exception {
        BackendServer server = BackendServer.start(2);
        try {
            server.registerApp("gen-app", "secret");
            server.setWallet("gen-app", "host-1", 1, 0);
            server.setWallet("gen-app", "host-2", 2, 0);
            LiveSdkFailoverTest.initialize(server, "gen-app", "host-1");
            // The wallet is read first so that the first generation has really discovered and
            // activated a route before it is replaced.
            assertEquals("0 " + new WalletBalance(1, 0), LiveSdkFailoverTest.wallet());
            DomainRouter old = SdkRuntime.requireDomainRouter();
            // The route is kept as text so it can be compared after the old router's discovery has
            // been attempted.
            String oldRoute = old.activeRoute.toString();

            // A second initialisation with another user is the configuration change that should
            // replace and invalidate the first router.
            LiveSdkFailoverTest.initialize(server, "gen-app", "host-2");
            assertNotSame(old, SdkRuntime.requireDomainRouter());
            assertTrue(old.invalidated);
            try {
                // Runs the old router's suspend discover call to completion on the test thread. It
                // passes the old router's current generation number, so the only reason left to
                // drop the work is that the router itself is closed.
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                        (scope, continuation) -> {
                            try {
                                return old.discover(old.generation.get(), continuation);
                            } catch (IOException e) {
                                // The lambda cannot throw a checked exception, so an IOException
                                // is wrapped. An IOException would then fail the test instead of
                                // counting as the expected cancellation.
                                throw new UncheckedIOException(e);
                            }
                        });
                fail("discovery of a closed generation must not complete");
            } catch (CancellationException expected) {
                System.out.println("stale: " + expected);
            }
            assertEquals(oldRoute, old.activeRoute.toString());
            // The live SDK reads host-2's balance of 2, which shows that the old router's attempt
            // did not disturb the new generation.
            assertEquals("0 " + new WalletBalance(2, 0), LiveSdkFailoverTest.wallet());
        } finally {
            DomainPoolEnvironments.override(null);
            server.close();
        }
    }
}
