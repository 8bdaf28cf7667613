/*
 * A Function1 that applies a Boolean speaker flag to the manager's RtcEngine and returns the
 * engine's int result, the shape AudioRouteManager.reportAudioRoute expects. Variant 0 sets the
 * default route to the speakerphone; any other variant switches the speakerphone directly.
 */
package live.rtc;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import io.agora.rtc2.RtcEngine;

public final class SpeakerphoneSetter extends Lambda implements Function1 {
    public final int variant;
    public final RtcManager manager;

    public SpeakerphoneSetter(RtcManager manager, int variant) {
        super(1);
        this.variant = variant;
        this.manager = manager;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.variant;
        RtcManager rtcManager = this.manager;
        switch (i) {
            case 0:
                boolean defaultToSpeaker = ((Boolean) obj).booleanValue();
                RtcEngine rtcEngine = rtcManager.engine;
                // The engine is read at call time; if it is null, this throws
                // IllegalStateException, which enforceSpeakerphone catches and reports as an
                // event.
                if (rtcEngine == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                return Integer.valueOf(rtcEngine.setDefaultAudioRoutetoSpeakerphone(defaultToSpeaker));
            default:
                boolean enableSpeaker = ((Boolean) obj).booleanValue();
                RtcEngine rtcEngine2 = rtcManager.engine;
                if (rtcEngine2 == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                return Integer.valueOf(rtcEngine2.setEnableSpeakerphone(enableSpeaker));
        }
    }
}
