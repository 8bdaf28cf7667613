/*
 * Drives VolumeControllerPlugin through a FlutterEngine the way Dart would. A MethodChannel on the
 * executor's Dart side sends calls and records each reply in order, as a result, "error:"+code or
 * "notImplemented". The first test checks one ordered reply list across volume, mute, a missing
 * argument and an unknown method. The second subscribes to the event channel with a raw "listen"
 * message and checks that a system volume change is streamed as a fraction of the 15 steps.
 */
package volume;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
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

  /**
   * Every call must add exactly one entry, because the assertion compares the whole list by
   * position.
   */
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
    // 0.6 of 15 steps is step 9, which getVolume reads back as 9 / 15 = 0.6.
    call(dart, "setVolume", Map.of("volume", 0.6, "showSystemUI", false));
    call(dart, "getVolume", null);
    call(dart, "setMute", Map.of("isMute", true, "showSystemUI", false));
    call(dart, "isMuted", null);
    // A second mute keeps the volume that the first one saved.
    call(dart, "setMute", Map.of("isMute", true, "showSystemUI", false));
    // Unmuting restores the saved 0.6, which shows the second mute did not overwrite it with the
    // muted level.
    call(dart, "setMute", Map.of("isMute", false, "showSystemUI", false));
    call(dart, "getVolume", null);
    // Without "volume" the plugin answers with the error code "error".
    call(dart, "setVolume", Map.of("showSystemUI", false));
    call(dart, "louder", null);
    assertEquals(Arrays.asList(null, 0.6, null, true, null, null, 0.6, "error:error", "notImplemented"), replies);
  }

  @Test public void listenerStreamsTheVolume() {
    FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
    engine.getPlugins().add(new VolumeControllerPlugin());
    String channel = "com.kurenai7968.volume_controller.volume_listener_event";
    List<Object> events = new ArrayList<>();
    engine.getDartExecutor().getDartSide().setMessageHandler(channel, (message, reply) ->
        events.add(((List<?>) StandardMessageCodec.INSTANCE.decodeMessage(message)).get(1)));
    engine.getDartExecutor().getDartSide().send(channel,
        StandardMessageCodec.INSTANCE.encodeMessage(Arrays.asList("listen", Map.of("fetchInitialVolume", true))), null);
    android.media.AudioManager audio = (android.media.AudioManager)
        RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE);
    // Step 3 of 15 is reported as 3 / 15 = 0.2.
    audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 3, 0);
    RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent("android.media.VOLUME_CHANGED_ACTION"));
    // The broadcast's receiver runs only once the main looper is idled.
    org.robolectric.shadows.ShadowLooper.idleMainLooper();
    assertEquals(0.2, events.get(events.size() - 1));
  }
}
