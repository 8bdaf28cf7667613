package volume;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The volume plugin through its channel, as Dart calls it (the music stream has 15 steps here). */
@RunWith(RobolectricTestRunner.class)
public class VolumeControllerPluginTest {
  private final List<Object> replies = new ArrayList<>();

  private void call(MethodChannel dart, String method, Object args) {
    dart.invokeMethod(method, args, new MethodChannel.Result() {
      @Override public void success(Object result) { replies.add(result); }
      @Override public void error(String code, String message, Object details) { replies.add("error:" + code); }
      @Override public void notImplemented() { replies.add("notImplemented"); }
    });
  }

  @Test public void setGetMuteAndUnknownMethod() {
    FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
    engine.getPlugins().add(new VolumeControllerPlugin());
    MethodChannel dart = new MethodChannel(engine.getDartExecutor().getDartSide(),
        "com.kurenai7968.volume_controller.method");
    call(dart, "setVolume", Map.of("volume", 0.6, "showSystemUI", false));
    call(dart, "getVolume", null);
    call(dart, "setMute", Map.of("isMute", true, "showSystemUI", false));
    call(dart, "isMuted", null);
    call(dart, "setMute", Map.of("isMute", false, "showSystemUI", false));
    call(dart, "getVolume", null);
    call(dart, "setVolume", Map.of("showSystemUI", false));
    call(dart, "louder", null);
    assertEquals(Arrays.asList(null, 0.6, null, true, null, 0.6, "error:error", "notImplemented"), replies);
  }
}
