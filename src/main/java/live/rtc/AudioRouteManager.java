/*
 * Routes audio to the speakerphone once per connection and reports each routing call as an event.
 * reportAudioRoute calls a setter function with the wanted speaker flag and emits an "audio_route"
 * map holding the method name, flag, result code and joined flag. enforceSpeakerphone guards that
 * call with joined, so it acts only after joined has been reset to false elsewhere. It turns any
 * exception into an "audio_route_exception" event.
 */
package live.rtc;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import app.live.capture.PayBridgeFunction;

import java.util.Map;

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
     * Zero or positive codes return quietly; a negative code such as -3 throws
     * IllegalStateException with a message that embeds the code.
     */
    public static void checkRouteResult(int code) {
        if (code >= 0) {
            return;
        }
        throw new IllegalStateException(("\u5207\u6362\u97f3\u9891\u8f93\u51fa\u5931\u8d25\uff08" + code + "\uff09").toString());
    }

    public final int reportAudioRoute(String method, boolean speaker, kotlin.jvm.functions.Function1 setter) {
        // The setter returns the engine's int result boxed as a Number, so any numeric box unwraps
        // here.
        int code = ((Number) setter.invoke(speaker)).intValue();
        Map map = MapsKt.mapOf(new Pair[]{new Pair("method", method), new Pair("speaker", speaker), new Pair("code", code), new Pair("joined", this.joined)});
        this.eventSink.emit("audio_route", map);
        return code;
    }

    public final void enforceSpeakerphone() {
        if (this.joined) {
            return;
        }
        // Set before the call, so joined stays true even if routing throws; further connect or
        // join callbacks then do nothing until a disconnect clears it.
        this.joined = true;
        try {
            reportAudioRoute("setEnableSpeakerphone", this.speakerOn, this.defaultSpeakerSetter);
        } catch (Exception e) {
            this.eventSink.emit("audio_route_exception", MapsKt.mapOf(new Pair[]{new Pair("speaker", this.speakerOn), new Pair("message", e.getMessage()), new Pair("exception", e.getClass().getName())}));
        }
    }
}
