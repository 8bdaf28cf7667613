/*
 * Runs ExampleHostActivity through Robolectric against a local BackendServer whose test and
 * production pools both point at it. The test initializes for one app and fetches the wallet
 * balance. It then stops the first domain and fetches again, so the route has to move to the
 * second domain. Finally it initializes a second app and one with a blank hostUid. Every outcome
 * lands in ExampleHostActivity.reports, which is printed and searched by the final assertions.
 */
package example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.bridge.DomainPoolEnvironments;
import app.bridge.SdkRuntime;
import backend.BackendServer;
import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveSDK;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: runs {@link ExampleHostActivity} against the backend stand-in for two
 * configs, asks for the wallet balance (again after the first domain stopped), then tries a blank
 * hostUid, and prints what came back.
 * {@code mvn -B -o test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static LiveConfig config(String appId, String hostUid, String secret) {
        // Only appId, hostUid and the secret vary; every config shares the remaining arguments.
        return new LiveConfig(appId, hostUid, secret, false, null, null, "https://h5-sdk.example");
    }

    private static void wallet(String when) throws InterruptedException {
        // The balance callback counts the latch down; the loop idles the main looper between 50 ms
        // waits, for up to 30 s, and a timeout adds no report line, so a later assertion fails.
        CountDownLatch balance = new CountDownLatch(1);
        LiveSDK.getWalletBalance((code, message, wallet) -> {
            ExampleHostActivity.reports.add("wallet (" + when + ") code=" + code + " message=" + message + " balance=" + wallet);
            balance.countDown();
        });
        long deadline = System.currentTimeMillis() + 30_000;
        while (balance.getCount() > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            balance.await(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Which stand-in domain the SDK's api route points at. */
    private static String route(BackendServer server) {
        // The active base URL is looked up in the server's domain list; indexOf gives -1 when it
        // matches none.
        String base = SdkRuntime.requireDomainRouter().activeRoute.baseUrl;
        return "domain " + server.domainUrls().indexOf(base) + " (" + base + ")";
    }

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(2);
        try {
            server.registerApp("demo-app", "demo-secret");
            server.registerApp("other-app", "other-secret");
            server.setWallet("demo-app", "host-1", 1200, 30);
            Properties pools = new Properties();
            // Both pools get the same settings, so either one reaches the same backend.
            for (String pool : new String[] {"test", "production"}) {
                pools.setProperty(pool + ".enabled", "true");
                pools.setProperty(pool + ".apiKey", BackendServer.API_KEY);
                pools.setProperty(pool + ".entryPoints", server.entryUrl());
            }
            DomainPoolEnvironments.override(pools);

            // config is static and read in onCreate, so it must be set before each activity is
            // built.
            ExampleHostActivity.config = config("demo-app", "host-1", "demo-secret");
            // setup runs onCreate, which calls LiveSDK.initialize with the config just set.
            Robolectric.buildActivity(ExampleHostActivity.class).setup();
            wallet("all domains up");
            ExampleHostActivity.reports.add("api route " + route(server));
            // The first domain goes down: the wallet still answers, through the second.
            server.stopDomain(0);
            wallet("domain 0 stopped");
            ExampleHostActivity.reports.add("api route now " + route(server));

            ExampleHostActivity.config = config("other-app", "host-2", "other-secret");
            Robolectric.buildActivity(ExampleHostActivity.class).setup();
            // Drains the main looper so any ready callback for the second app is queued work that
            // runs before the blank-hostUid run.
            shadowOf(Looper.getMainLooper()).idle();
            // A one-space hostUid is expected to make initialize throw IllegalArgumentException,
            // which onCreate records with the class name.
            ExampleHostActivity.config = config("other-app", " ", "other-secret");
            Robolectric.buildActivity(ExampleHostActivity.class).setup();
        } finally {
            DomainPoolEnvironments.override(null);
            server.close();
        }
        // reports is static and is not cleared here, so the assertions only look for contained
        // text, not exact lines.
        for (String line : ExampleHostActivity.reports) {
            System.out.println("[example] " + line);
        }
        String all = String.join("\n", ExampleHostActivity.reports);
        // 1200 and 30 are the values given to setWallet above, here read from the call made after
        // domain 0 stopped.
        assertTrue(all.contains("(domain 0 stopped) code=0 message=ok balance=WalletBalance(diamond=1200, diamondDebt=30)"));
        assertTrue(all.contains("api route now domain 1"));
        assertTrue(all.contains("hostUid=host-2 -> ready=true"));
        assertTrue(all.contains("IllegalArgumentException"));
    }
}
