/*
 * Releases a RingPlayer when its sound completes, but only if the MediaPlayer that completed is
 * still the owner's current one. A callback from an older, replaced player therefore cannot free a
 * newer one. A looping MediaPlayer never completes, so in practice this acts on one-shot sounds.
 */
package app.torlano.call;

import android.media.MediaPlayer;

import kotlin.jvm.internal.Intrinsics;

public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {

    public final MediaPlayer mediaPlayer;

    public final RingPlayer owner;

    public PlayerCompletionListener(RingPlayer ringPlayer, MediaPlayer mediaPlayer) {
        this.owner = ringPlayer;
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        RingPlayer ringPlayer = this.owner;
        Intrinsics.checkNotNullParameter(ringPlayer, "this$0");
        MediaPlayer mp2 = this.mediaPlayer;
        Intrinsics.checkNotNullParameter(mp2, "$media");
        // The identity check uses the player captured at construction, not the mp argument.
        if (ringPlayer.mediaPlayer == mp2) {
            ringPlayer.release();
        }
    }
}
