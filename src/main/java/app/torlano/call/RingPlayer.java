/*
 * Wraps at most one MediaPlayer at a time for a raw sound resource. start builds and configures a
 * player and prepares it asynchronously. After that, PlayerPreparedListener starts playback,
 * PlayerCompletionListener releases a finished one-shot sound, and PlayerErrorListener releases
 * the player and reports the error. The mediaPlayer field is the identity that each of these
 * listeners checks before acting, and release may be called any number of times.
 */
package app.torlano.call;

import app.codec.CloseUtils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

import kotlin.jvm.functions.Function1;

// Plays one raw sound resource through MediaPlayer, optionally looping; errors
// during playback go to the onError callback.
public final class RingPlayer {

    /**
     * The application context is kept, so holding a player does not keep an activity alive.
     */
    public final Context context;

    public final boolean looping;

    public final Function1 onError;

    public final int rawResId;

    public MediaPlayer mediaPlayer;

    public RingPlayer(Context context, int i, boolean z, Function1 roomPredicate) {
        this.rawResId = i;
        this.looping = z;
        this.onError = roomPredicate;
        this.context = context.getApplicationContext();
    }

    /**
     * Clearing the field first turns later calls and stale listener callbacks into no-ops. The
     * finally block frees the native player even if unhooking a listener throws.
     */
    public final void release() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer == null) {
            return;
        }
        this.mediaPlayer = null;
        try {
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
        } finally {
            mediaPlayer.release();
        }
    }

    public final void start() throws IOException {
        // Starting again without a release in between throws IllegalStateException.
        if (!(this.mediaPlayer == null)) {
            throw new IllegalStateException("Check failed.");
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        this.mediaPlayer = mediaPlayer;
        try {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(4).build());
            AssetFileDescriptor openRawResourceFd = this.context.getResources().openRawResourceFd(this.rawResId);
            try {
                AssetFileDescriptor assetFileDescriptor = openRawResourceFd;
                // Offset and length are passed because a raw resource is a slice inside the
                // package file, not a whole file.
                mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            } catch (Throwable th) {
                // On failure the descriptor is closed while the original error is kept. The error
                // is then rethrown to the outer catch, which releases the player.
                CloseUtils.closeSafely(openRawResourceFd, th);
                throw th;
            }
            // The descriptor can be closed once setDataSource has taken it.
            openRawResourceFd.close();
            mediaPlayer.setOnPreparedListener(new PlayerPreparedListener(this, mediaPlayer));
            mediaPlayer.setOnCompletionListener(new PlayerCompletionListener(this, mediaPlayer));
            mediaPlayer.setOnErrorListener(new PlayerErrorListener(this, mediaPlayer));
            // Returns before any sound plays; PlayerPreparedListener starts playback later.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any setup failure frees the new player and clears the field, so start may be called
            // again.
            release();
            throw e;
        }
    }
}
