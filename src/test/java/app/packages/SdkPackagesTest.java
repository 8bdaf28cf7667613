/*
 * Tests the H5 package store against a local MockWebServer. prepare first reports the bundled
 * entry. warmUpSilently fetches the manifest and then each listed file under /h5/<version>/. A
 * store prepared after that install serves the copy kept under the app's files folder. The store
 * helper builds a new store and loader each time, so stores in one test see the same installed
 * files, and every call of the loader's failure lambda bumps a shared counter. The second test
 * points the loader at a port with nothing listening and checks what is left after the failed
 * warm-up.
 */
package app.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.Unit;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The H5 package store: bundled entry, silent update, then the installed package. */
@RunWith(RobolectricTestRunner.class)
public class SdkPackagesTest {
    /**
     * Builds a store whose loader always reads the given base URL. Each call makes a new
     * StoreBackend on the same Context, so a second store sees what the first installed.
     */
    private static SdkPackages store(Context context, String base, AtomicInteger failures) {
        SdkPackages packages = new SdkPackages();
        StoreBackend backend = new StoreBackend(context, 6);
        packages.storeBackend = backend;
        // The failure lambda returns Unit.INSTANCE because it stands for a Kotlin function type;
        // each call adds one to failures.
        packages.setLoader(new PackageLoader(() -> base, backend, null, () -> {
            failures.incrementAndGet();
            return Unit.INSTANCE;
        }));
        return packages;
    }

    @Test
    public void warmUpInstallsPackageUsedFromNextPrepare() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (MockWebServer server = new MockWebServer()) {
            // MockWebServer answers in enqueue order: first the manifest naming version 1.2.0 and
            // one file, then that file's body.
            server.enqueue(new MockResponse().setBody("{\"version\":\"1.2.0\",\"files\":[\"index.html\"]}"));
            server.enqueue(new MockResponse().setBody("<html>live</html>"));
            // Port 0 lets the OS choose a free port, and server.url gives the real address.
            server.start(java.net.InetAddress.getLoopbackAddress(), 0);
            String base = server.url("/").toString();
            AtomicInteger failures = new AtomicInteger();
            SdkPackages packages = store(context, base, failures);

            packages.prepare();
            assertEquals(SdkPackages.BUNDLED_ENTRY, packages.entryUrl());
            // The two takeRequest calls prove the order: the manifest first, then the file under
            // the version named in it.
            assertTrue(packages.warmUpSilently());
            assertEquals("/h5/manifest.json", server.takeRequest().getPath());
            assertEquals("/h5/1.2.0/index.html", server.takeRequest().getPath());
            // The running store keeps its entry; a new store prepares the installed package.
            SdkPackages next = store(context, base, failures);
            next.prepare();
            // The installed file sits at filesDir/live_sdk_h5/1.2.0/index.html and holds exactly
            // the served body.
            File index = new File(new File(new File(context.getFilesDir(), "live_sdk_h5"), "1.2.0"), "index.html");
            assertEquals("<html>live</html>", new String(Files.readAllBytes(index.toPath())));
            assertTrue(next.entryUrl().startsWith("file:"));
            assertTrue(next.entryUrl().endsWith("/1.2.0/index.html"));
            // A later update is used from that store's next prepare as well.
            server.enqueue(new MockResponse().setBody("{\"version\":\"1.3.0\",\"files\":[\"index.html\"]}"));
            // This file belongs to a second update, 1.3.0. The same store's next prepare switches
            // to it, so prepare picks up a newer install on each call.
            server.enqueue(new MockResponse().setBody("<html>live 1.3</html>"));
            assertTrue(next.warmUpSilently());
            next.prepare();
            assertTrue(next.entryUrl().endsWith("/1.3.0/index.html"));
            // Neither warm-up called the failure lambda.
            assertEquals(0, failures.get());
        }
    }

    @Test
    public void unreachableBackendAsksRouterAndKeepsEntry() {
        Context context = RuntimeEnvironment.getApplication();
        AtomicInteger failures = new AtomicInteger();
        // Nothing is expected to listen on loopback port 9, so the connection fails.
        SdkPackages packages = store(context, "http://127.0.0.1:9", failures);
        try {
            packages.warmUpSilently();
        } catch (Exception expected) {
            // the IOException is rethrown to the warm-up coroutine, which logs it
        }
        // One failed warm-up calls the failure lambda exactly once.
        assertEquals(1, failures.get());
        // The loading flag is false again after the failure, and the entry is still the bundled
        // one.
        assertFalse(packages.getLoading().get());
        assertEquals(SdkPackages.BUNDLED_ENTRY, packages.entryUrl());
    }
}
