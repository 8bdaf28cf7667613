/*
 * Handles a MediaPlayer error for a RingPlayer. If the failing player is still current, it is
 * released, and an IllegalStateException carrying the what and extra codes goes to onError.
 */
package app.torlano.call;

import android.media.MediaPlayer;

import kotlin.jvm.functions.Function1;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {

    public final MediaPlayer mediaPlayer;

    public final RingPlayer owner;

    public PlayerErrorListener(RingPlayer ringPlayer, MediaPlayer mediaPlayer) {
        this.owner = ringPlayer;
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        RingPlayer ringPlayer = this.owner;
        // A stale player's error is ignored, but true is still returned.
        if (ringPlayer.mediaPlayer == this.mediaPlayer) {
            ringPlayer.release();
            ((Function1) ringPlayer.onError).invoke(new IllegalStateException("通话音效播放失败（" + what + "/" + extra + "）"));
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call the
        // completion listener.
        return true;
    }
}
