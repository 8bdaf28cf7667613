/*
 * Receives each state name and finished flag through update or onStateChanged and decides which
 * sound plays. On every change it sets the DelayedPlayer's ringing flag and syncs it at once. The
 * end sound is attempted only on the first end that follows a ringing, connecting or active state,
 * and only while looping is true. After that, answered stays true, so later end states neither
 * replay it nor let the ring tone resume.
 */
package app.torlano.call;

import kotlin.jvm.functions.Function1;
import kotlin.collections.SetsKt;

// Follows call state changes: the DelayedPlayer plays the first factory's sound
// while ringing, and the second factory's sound plays once when a started call ends.
public final class CallStateTracker {

    /**
     * Set when the end sound is first attempted; it then also keeps the DelayedPlayer from ringing
     * again.
     */
    public boolean answered;

    /**
     * Once true, every later state change is ignored.
     */
    public boolean finished;

    /**
     * Gates the end sound; the owner must set it to true for the end sound to play.
     */
    public boolean looping;

    public final SoundPlayerFactory playerFactory;

    public final Function1 errorHandler;

    public final DelayedPlayer delayedPlayer;

    /**
     * End-sound player, held so that stopPlayer can release it.
     */
    public RingPlayer player;

    public boolean ringing;

    public CallStateTracker(SoundPlayerFactory soundPlayerFactory, SoundPlayerFactory soundPlayerFactory2, Function1 rtcEventHandler) {
        this.playerFactory = soundPlayerFactory2;
        this.errorHandler = rtcEventHandler;
        this.delayedPlayer = new DelayedPlayer(soundPlayerFactory, rtcEventHandler);
    }

    /**
     * The field is cleared before release, so a second call does nothing. A release error goes to
     * errorHandler instead of propagating.
     */
    public final void stopPlayer() {
        RingPlayer ringPlayer = this.player;
        if (ringPlayer != null) {
            this.player = null;
            try {
                ringPlayer.release();
            } catch (Exception e) {
                this.errorHandler.invoke(e);
            }
        }
    }

    public final void onStateChanged(String state, boolean finished) {
        if (this.finished) {
            return;
        }
        // Here ringing means the call reached any live state, not only the ringing state.
        if (SetsKt.setOf(new String[]{"ringing", "connecting", "active"}).contains(state)) {
            this.ringing = true;
        }
        boolean isEnded = finished || SetsKt.setOf(new String[]{"ended", "cancelled", "rejected", "timeout", "failed"}).contains(state);
        boolean endedOrAnswered = isEnded || this.answered;
        // The ring tone is wanted only for the state ringing with no end and no earlier answer.
        // For example, ("ringing", false) sets it true, while ("ringing", true) sets it false and
        // the sync stops the tone.
        delayedPlayer.ringing = state.equals("ringing") && !endedOrAnswered;
        delayedPlayer.sync();
        // Example: ringing then ended plays the end sound once, but ended with no earlier live
        // state plays nothing.
        if (isEnded && this.ringing && !this.answered) {
            answered = true;
            if (this.looping) {
                try {
                    RingPlayer ringPlayer = (RingPlayer) playerFactory.invoke();
                    this.player = ringPlayer;
                    ringPlayer.start();
                } catch (Exception e) {
                    // A partly started player is dropped before the error is reported.
                    stopPlayer();
                    this.errorHandler.invoke(e);
                }
            }
        }
    }

    /** The name the call screen's state callback uses for {@link #onStateChanged}. */
    public final void update(String state, boolean finished) {
        onStateChanged(state, finished);
    }
}
