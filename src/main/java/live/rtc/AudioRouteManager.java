package live.rtc;

import app.live.capture.PayBridgeFunction;

import java.util.Map;

/**
 * joined makes the default speaker route apply once per connection. Connection-state events clear
 * it so the route is applied again.
 */
public final class AudioRouteManager {
    public final PayBridgeFunction eventSink;
    public final SpeakerphoneSetter defaultSpeakerSetter;
    public boolean joined;
    public final SpeakerphoneSetter speakerSetter;
    public boolean speakerOn = true;

    public AudioRouteManager(SpeakerphoneSetter speakerSetter, SpeakerphoneSetter defaultSpeakerSetter, PayBridgeFunction eventSink) {
        this.speakerSetter = speakerSetter;
        this.defaultSpeakerSetter = defaultSpeakerSetter;
        this.eventSink = eventSink;
    }

    /**
     * Only negative codes fail; zero and positive codes pass. The thrown message embeds the code.
     */
    public static void checkRouteResult(int code) {
        if (code >= 0) {
            return;
        }
        throw new IllegalStateException(("\u5207\u6362\u97f3\u9891\u8f93\u51fa\u5931\u8d25\uff08" + code + "\uff09").toString());
    }

    /**
     * Every attempt emits an audio_route event with the method, requested value, result code and
     * joined flag. The raw code is returned unchanged.
     */
    public final int reportAudioRoute(String method, boolean speaker, a7.l_2 setter) {
        int code = ((Number) setter.invoke(speaker)).intValue();
        Map map = O6.w_2.c(new N6.d_2[]{new N6.d_2("method", method), new N6.d_2("speaker", speaker), new N6.d_2("code", code), new N6.d_2("joined", this.joined)});
        this.eventSink.emit("audio_route", map);
        return code;
    }

    public final void enforceSpeakerphone() {
        if (this.joined) {
            return;
        }
        // Set before the setter runs, so a throwing setter is not retried until joined is cleared.
        this.joined = true;
        try {
            reportAudioRoute("setEnableSpeakerphone", this.speakerOn, this.defaultSpeakerSetter);
        } catch (Exception e) {
            this.eventSink.emit("audio_route_exception", O6.w_2.c(new N6.d_2[]{new N6.d_2("speaker", this.speakerOn), new N6.d_2("message", e.getMessage()), new N6.d_2("exception", e.getClass().getName())}));
        }
    }
}
