package app.domains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Fixed mode (no pool): the route is the fixed origin, and image URLs are rewritten to the resource origin. */
@RunWith(RobolectricTestRunner.class)
public class DomainRouterFixedModeTest {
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
        assertEquals("https://cdn.one.test/covers/a.png", router.resolveResourceUrl("covers/a.png"));
        assertEquals("data:image/png;base64,AA", router.resolveResourceUrl("data:image/png;base64,AA"));
        assertEquals("https://api.dicebear.com/7.x/a.svg", router.resolveResourceUrl("//api.dicebear.com/7.x/a.svg"));
        // Debuggable configs keep absolute URLs as they are.
        assertEquals("https://elsewhere.test/a.png", router("https://api.one.test", "https://cdn.one.test", true)
                .resolveResourceUrl("https://elsewhere.test/a.png"));
    }
}
