/*
 * Keeps three flags set by its owner and reconciles them on each sync. When it is not cancelled,
 * playback is wanted and the call is ringing, it starts one player from the factory. Any other
 * combination releases the current player and clears starting. CallStateTracker writes ringing and
 * calls sync on every state change.
 */
package app.torlano.call;

import kotlin.jvm.functions.Function1;

// Plays the factory's sound while it is wanted and the call is ringing, and
// releases it otherwise.
public final class DelayedPlayer {

    public boolean cancelled;

    public final SoundPlayerFactory playerFactory;

    public final Function1 errorHandler;

    public RingPlayer player;

    public boolean ringing;

    /**
     * Stops a second player being started while one runs. After a failed start it stays true, so
     * no retry happens until a sync takes the release path.
     */
    public boolean starting;

    public boolean wantPlay;

    public DelayedPlayer(SoundPlayerFactory soundPlayerFactory, Function1 rtcEventHandler) {
        this.playerFactory = soundPlayerFactory;
        this.errorHandler = rtcEventHandler;
    }

    public final void sync() {
        if (!this.cancelled && this.wantPlay && this.ringing) {
            // Already playing, so a repeated sync while ringing is a no-op.
            if (this.starting) {
                return;
            }
            this.starting = true;
            try {
                RingPlayer ringPlayer = (RingPlayer) this.playerFactory.invoke();
                this.player = ringPlayer;
                ringPlayer.start();
                return;
            } catch (Exception e) {
                // A start failure releases the half-made player and then reports the original
                // error. The second release finds mediaPlayer already null and returns at once.
                RingPlayer ringPlayer2 = this.player;
                if (ringPlayer2 != null) {
                    this.player = null;
                    try {
                        ringPlayer2.release();
                    } catch (Exception e2) {
                        this.errorHandler.invoke(e2);
                    }
                    try {
                        ringPlayer2.release();
                    } catch (Exception e2) {
                        this.errorHandler.invoke(e2);
                    }
                }
                this.errorHandler.invoke(e);
                return;
            }
        }
        // Any other flag combination stops playback and allows a later start.
        RingPlayer ringPlayer3 = this.player;
        if (ringPlayer3 != null) {
            this.player = null;
            try {
                ringPlayer3.release();
            } catch (Exception e3) {
                this.errorHandler.invoke(e3);
            }
            try {
                ringPlayer3.release();
            } catch (Exception e3) {
                this.errorHandler.invoke(e3);
            }
        }
        this.starting = false;
    }
}
