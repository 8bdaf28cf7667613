/*
 * Builds DomainRouter with a fixed origin and no pool. It checks the route, the refusal of a
 * non-https origin, and how resource URLs are resolved. The last test starts the SDK against a
 * backend whose domain 1 is stopped, with the API and resource bases taken from the test settings.
 * The wallet call must fail there, then succeed on domain 0 without the domain list ever being
 * requested.
 */
package app.domains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.bridge.DomainPoolEnvironments;
import backend.BackendServer;
import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveSDK;
import com.zb.live.sdk.LiveSdkFailoverTest;
import com.zb.live.sdk.WalletBalance;
import java.util.Properties;
import kotlin.Unit;
import live.room.RoomFeedTest;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Fixed mode (no pool): the route is the fixed origin, and image URLs are rewritten to the resource origin; a debuggable start takes both from the test bases setting. */
@RunWith(RobolectricTestRunner.class)
public class DomainRouterFixedModeTest {
    /**
     * The two lambdas fill constructor callbacks: one does nothing and returns Unit, the other
     * always answers true.
     */
    private DomainRouter router(String apiBase, String resourceBase, boolean debuggable) {
        return new DomainRouter(RuntimeEnvironment.getApplication(), apiBase, () -> Unit.INSTANCE, () -> true,
                null, null, resourceBase, debuggable);
    }

    @Test
    public void fixedOriginIsTheActiveRouteAndABadOneFailsConstruction() throws Exception {
        DomainRouter router = router("api.one.test/", "https://cdn.one.test", false);
        assertEquals("https://api.one.test", router.activeRoute.baseUrl);
        // The discovery initialize starts keeps it: there is no pool to discover.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> router.discoverInBackground(c));
        assertEquals("https://api.one.test", router.activeRoute.baseUrl);
        try {
            router("http://plain.test", null, false);
            fail("a non-https fixed domain must be refused");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("Invalid fixed API domain"));
        }
    }

    @Test
    public void resourceUrlsGoToTheResourceOrigin() {
        DomainRouter router = router("https://api.one.test", "https://cdn.one.test", false);
        // A relative path is joined to the resource origin with one slash, a data: URL passes
        // through unchanged, and a scheme-relative URL gets https: in front.
        assertEquals("https://cdn.one.test/covers/a.png", router.resolveResourceUrl("covers/a.png"));
        assertEquals("data:image/png;base64,AA", router.resolveResourceUrl("data:image/png;base64,AA"));
        assertEquals("https://api.dicebear.com/7.x/a.svg", router.resolveResourceUrl("//api.dicebear.com/7.x/a.svg"));
        // Debuggable configs keep absolute URLs as they are.
        assertEquals("https://elsewhere.test/a.png", router("https://api.one.test", "https://cdn.one.test", true)
                .resolveResourceUrl("https://elsewhere.test/a.png"));
    }

    /**
     * Each call initializes LiveSDK again as the given host uid.
     */
    private static void start(String hostUid) {
        LiveSDK.initialize(RuntimeEnvironment.getApplication(),
                new LiveConfig("fixed-app", hostUid, "secret", true, null, null, "https://h5-sdk.example"));
    }

    @Test
    public void debuggableStartUsesTheTestBasesSetting() throws Exception {
        BackendServer server = BackendServer.start(2);
        try {
            server.registerApp("fixed-app", "secret");
            // host-2 gets a wallet of 6 and 0 on the server, and domain 1 is stopped.
            server.setWallet("fixed-app", "host-2", 6, 0);
            server.stopDomain(1);
            // The test pool stays disabled: fixed mode on the setting's bases, first on a domain that is down.
            Properties settings = RoomFeedTest.useBackend(server);
            settings.setProperty("test.apiBaseUrl", server.domainUrls().get(1));
            settings.setProperty("test.resourceBaseUrl", server.domainUrls().get(1));
            start("host-1");
            // With both bases on the stopped domain, the wallet call reports 500 and no balance.
            assertEquals("500 null", LiveSdkFailoverTest.wallet());

            settings.setProperty("test.apiBaseUrl", server.domainUrls().get(0));
            settings.setProperty("test.resourceBaseUrl", server.domainUrls().get(0));
            // Both bases are moved to the running domain 0, and a fresh start as host-2 returns
            // code 0 with the seeded balance.
            start("host-2");
            assertEquals("0 " + new WalletBalance(6, 0), LiveSdkFailoverTest.wallet());
            // A login request was made, but the domain list never was.
            assertTrue(server.requests().contains("POST /auth/login"));
            assertFalse(server.requests().contains("GET /v1/domains/available"));
        } finally {
            // Cleared in finally, so the override and the server do not outlive a failing test.
            DomainPoolEnvironments.override(null);
            server.close();
        }
    }
}
