/*
 * Runs when prepareAsync finishes. For the owner's current player, it applies the looping flag and
 * starts playback. Any exception releases the player and goes to onError, and a prepared callback
 * for a player that is no longer current is ignored.
 */
package app.torlano.call;

import android.media.MediaPlayer;

import kotlin.jvm.functions.Function1;

// Starts playback once the current player is prepared.
public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {

    public final MediaPlayer mediaPlayer;

    public final RingPlayer owner;

    public PlayerPreparedListener(RingPlayer ringPlayer, MediaPlayer mediaPlayer) {
        this.owner = ringPlayer;
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        RingPlayer ringPlayer = this.owner;
        if (ringPlayer.mediaPlayer == this.mediaPlayer) {
            try {
                // Acts on the player captured at construction, the same one the identity check
                // confirmed.
                mediaPlayer.setLooping(ringPlayer.looping);
                mediaPlayer.start();
            } catch (Exception e) {
                ringPlayer.release();
                ((Function1) ringPlayer.onError).invoke(e);
            }
        }
    }
}
