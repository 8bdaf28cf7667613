package example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.bridge.DomainPoolEnvironments;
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
 * configs, asks for the wallet balance, then tries a blank hostUid, and prints what came back.
 * {@code mvn -q -B test -Dtest=StartExample}
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static LiveConfig config(String appId, String hostUid, String secret) {
        return new LiveConfig(appId, hostUid, secret, false, null, null, "https://h5-sdk.example");
    }

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(2);
        try {
            server.registerApp("demo-app", "demo-secret");
            server.registerApp("other-app", "other-secret");
            server.setWallet("demo-app", "host-1", 1200, 30);
            Properties pools = new Properties();
            for (String pool : new String[] {"test", "production"}) {
                pools.setProperty(pool + ".enabled", "true");
                pools.setProperty(pool + ".apiKey", BackendServer.API_KEY);
                pools.setProperty(pool + ".entryPoints", server.entryUrl());
            }
            DomainPoolEnvironments.override(pools);

            ExampleHostActivity.config = config("demo-app", "host-1", "demo-secret");
            Robolectric.buildActivity(ExampleHostActivity.class).setup();
            CountDownLatch balance = new CountDownLatch(1);
            LiveSDK.getWalletBalance((code, message, wallet) -> {
                ExampleHostActivity.reports.add("wallet code=" + code + " message=" + message + " balance=" + wallet);
                balance.countDown();
            });
            long deadline = System.currentTimeMillis() + 20_000;
            while (balance.getCount() > 0 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                balance.await(50, TimeUnit.MILLISECONDS);
            }

            ExampleHostActivity.config = config("other-app", "host-2", "other-secret");
            Robolectric.buildActivity(ExampleHostActivity.class).setup();
            ExampleHostActivity.config = config("other-app", " ", "other-secret");
            Robolectric.buildActivity(ExampleHostActivity.class).setup();
        } finally {
            DomainPoolEnvironments.override(null);
            server.close();
        }
        for (String line : ExampleHostActivity.reports) {
            System.out.println("[example] " + line);
        }
        assertTrue(ExampleHostActivity.reports.size() >= 4);
    }
}
