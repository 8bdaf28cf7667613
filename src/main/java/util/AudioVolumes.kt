package util

import android.media.AudioManager

/** Music-stream volume as a share of its maximum, rounded to 4 decimal places. */
object AudioVolumes {
  fun getVolume(audioManager: AudioManager): Double {
    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    if (max <= 0) return 0.0
    val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble() / max
    return Math.round(current * 10000) / 10000.0
  }
}
