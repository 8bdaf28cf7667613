/*
 * Exposes the device's media volume to Flutter, with a method channel for commands and an event
 * channel that streams volume changes. When the plugin attaches to the engine, it builds the
 * AudioManager, the VolumeController and the VolumeStreamHandler, and registers both channel
 * handlers. When it detaches, it unregisters those handlers. Mute has no state of its own: it is
 * volume 0.0, and the level from before muting is kept in volumeController.savedVolume.
 */
package volume

import android.content.Context
import android.media.AudioManager
import audio.VolumeController
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import listener.VolumeStreamHandler
import util.AudioVolumes

class VolumeControllerPlugin: FlutterPlugin, MethodCallHandler {
  /**
   * These are assigned only in onAttachedToEngine, and the method handler is registered last, so
   * calls only arrive once all of them are set.
   */
  private lateinit var volumeController: VolumeController
  private lateinit var methodChannel: MethodChannel
  private lateinit var eventChannel: EventChannel

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    // The application context lets the listener and the audio manager outlive any single activity.
    val context = flutterPluginBinding.applicationContext
    val audioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val volumeListener = VolumeStreamHandler(context, audioManager)

    volumeController = VolumeController(audioManager)
    eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME_EVENT)
    eventChannel.setStreamHandler(volumeListener)

    methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
    methodChannel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    // Only the handlers are cleared; the fields stay assigned until the engine attaches again.
    methodChannel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "setVolume" -> {
        // Number accepts either an int or a double from Dart. A missing argument throws a
        // NullPointerException instead of producing result.error.
        val volume = call.argument<Number>("volume")!!.toDouble()
        val showSystemUI = call.argument<Boolean>("showSystemUI")!!
        volumeController.setVolume(volume, showSystemUI)
        result.success(null)
      }

      "getVolume" -> {
        result.success(AudioVolumes.getVolume(volumeController.audioManager))
      }

      "setMute" -> {
        val isMute = call.argument<Boolean>("isMute")!!
        val showSystemUI = call.argument<Boolean>("showSystemUI")!!
        if (isMute) {
          // Muting saves the current volume, unless it is already 0.0, so unmuting can restore it. The saved value is cleared
          // after one restore, and unmuting with nothing saved leaves the volume unchanged.
          val currentVolume = AudioVolumes.getVolume(volumeController.audioManager)
          // Example: at 0.4, muting saves 0.4 and sets 0.0. Muting again sees 0.0 and keeps 0.4,
          // and unmuting restores 0.4 and clears the saved value.
          if (currentVolume != 0.0) {
            volumeController.savedVolume = currentVolume
          }
          volumeController.setVolume(0.0, showSystemUI)
        } else {
          volumeController.savedVolume?.let {
            volumeController.setVolume(it, showSystemUI)
            volumeController.savedVolume = null
          }
        }
        result.success(null)
      }

      "isMuted" -> {
        // This compares the volume to exactly 0.0, so a volume brought to zero any other way also
        // counts as muted.
        result.success(AudioVolumes.getVolume(volumeController.audioManager) == 0.0)
      }

      else -> {
        // Unknown method names get the standard "not implemented" reply.
        result.notImplemented()
      }
    }
  }

  companion object {
    /**
     * These channel names must match the ones used on the Dart side, or the calls and events never
     * connect.
     */
    private const val CHANNEL_NAME = "com.kurenai7968.volume_controller.method"
    private const val CHANNEL_NAME_EVENT = "com.kurenai7968.volume_controller.volume_listener_event"
  }
}
