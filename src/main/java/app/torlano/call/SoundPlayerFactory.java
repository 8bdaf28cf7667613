/*
 * Zero-argument factory that builds a new, unstarted RingPlayer on each call; the caller starts it
 * and later releases it. Kind 0 plays R.raw.call_ringback on a loop, and any other kind plays
 * R.raw.call_end once. Each player's error callback is an RtcEventHandler bound to the activity's
 * soundError method.
 */
package app.torlano.call;

import app.bridge.RtcEventHandler;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.zb.live.sdk.R;
import com.zb.live.sdk.torlano.TorlanoCallActivity;

// Creates the call's sound players: kind 0 a looping one, other kinds a one-shot
// one; both report errors to the activity's soundError.
public final class SoundPlayerFactory extends Lambda implements Function0 {

    public final int kind;

    public final TorlanoCallActivity activity;

    public SoundPlayerFactory(TorlanoCallActivity torlanoCallActivity, int i) {
        super(0);
        this.kind = i;
        this.activity = torlanoCallActivity;
    }

    @Override
    public final Object invoke() {
        // Any kind other than 0 takes the one-shot end-sound branch.
        switch (this.kind) {
            case 0:
                TorlanoCallActivity torlanoCallActivity = this.activity;
                // A looping player never completes, so it plays until it is released.
                return new RingPlayer(torlanoCallActivity, R.raw.call_ringback, true, new RtcEventHandler(1, torlanoCallActivity, TorlanoCallActivity.class, "soundError", "soundError(Ljava/lang/Exception;)V", 0, 0, 2));
            default:
                TorlanoCallActivity torlanoCallActivity2 = this.activity;
                // With looping off, PlayerCompletionListener releases this player when the sound
                // ends.
                return new RingPlayer(torlanoCallActivity2, R.raw.call_end, false, new RtcEventHandler(1, torlanoCallActivity2, TorlanoCallActivity.class, "soundError", "soundError(Ljava/lang/Exception;)V", 0, 0, 3));
        }
    }
}
