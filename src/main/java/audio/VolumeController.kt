package audio

import android.media.AudioManager

/** Sets the music-stream volume; savedVolume holds the level to restore after a mute. */
class VolumeController(val audioManager: AudioManager) {
  var savedVolume: Double? = null

  fun setVolume(volume: Double, showSystemUI: Boolean) {
    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    val index = Math.round(volume.coerceIn(0.0, 1.0) * max).toInt()
    audioManager.setStreamVolume(
      AudioManager.STREAM_MUSIC, index, if (showSystemUI) AudioManager.FLAG_SHOW_UI else 0)
  }
}
