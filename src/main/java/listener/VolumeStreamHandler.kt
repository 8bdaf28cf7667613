/*
 * Relays system volume-change broadcasts to a Flutter event stream. onListen registers a receiver
 * and sends AudioVolumes.getVolume on each matching intent; onCancel unregisters that receiver and
 * clears the reference.
 */
package listener

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import io.flutter.plugin.common.EventChannel
import util.AudioVolumes

/** Streams the music-stream volume: once on listen, then on every system volume change. */
class VolumeStreamHandler(
  private val context: Context,
  private val audioManager: AudioManager,
) : EventChannel.StreamHandler {
  private var receiver: BroadcastReceiver? = null

  override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
    // An argument that is missing, is not a map, or holds a non-Boolean value falls back to true,
    // so the initial send happens by default.
    val fetchInitial = (arguments as? Map<*, *>)?.get("fetchInitialVolume") as? Boolean ?: true
    receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == VOLUME_CHANGED_ACTION) events.success(AudioVolumes.getVolume(audioManager))
      }
    }
    // The receiver is registered before the initial value is sent.
    context.registerReceiver(receiver, IntentFilter(VOLUME_CHANGED_ACTION))
    if (fetchInitial) events.success(AudioVolumes.getVolume(audioManager))
  }

  override fun onCancel(arguments: Any?) {
    // The let guard makes cancel without a prior listen a no-op, and clearing the field makes a
    // repeated cancel a no-op too.
    receiver?.let { context.unregisterReceiver(it) }
    receiver = null
  }

  private companion object {
    const val VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION"
  }
}
