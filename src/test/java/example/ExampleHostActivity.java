package example;

import android.app.Activity;
import android.os.Bundle;

import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveSDK;
import com.zb.live.sdk.LiveTheme;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

/**
 * The example host app: one Activity that starts the SDK with {@link #config} and keeps what came
 * back (the ready callback, or the error initialize threw).
 */
public class ExampleHostActivity extends Activity {
    public static volatile LiveConfig config;
    public static final List<String> reports = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LiveConfig current = config;
        try {
            LiveSDK.initialize(this, current, LiveTheme.LIGHT, (ready, error) -> {
                reports.add("initialize appId=" + current.getAppId() + " hostUid=" + current.getHostUid()
                        + " -> ready=" + ready + (error != null ? " error=" + error : ""));
                return Unit.INSTANCE;
            });
        } catch (RuntimeException e) {
            reports.add("initialize appId=" + current.getAppId() + " hostUid='" + current.getHostUid()
                    + "' -> " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
