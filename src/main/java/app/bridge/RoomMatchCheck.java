/*
 * Returns true only while a join is still the latest. The dispatcher's last join payload must be
 * this exact object, the live room id must equal the request's roomId, and the join tracker's
 * sequence must equal joinSeq.
 */
package app.bridge;

import java.util.Objects;

import org.json.JSONObject;

public final class RoomMatchCheck extends b7.i_2 implements a7.a_2 {
    public final BridgeDispatcher dispatcher;
    public final JSONObject payload;
    public final JSONObject request;
    public final long joinSeq;

    public RoomMatchCheck(BridgeDispatcher dispatcher, JSONObject payload, JSONObject request, long joinSeq) {
        super(0);
        this.dispatcher = dispatcher;
        this.payload = payload;
        this.request = request;
        this.joinSeq = joinSeq;
    }

    @Override
    public final Object invoke() {
        boolean result;
        // Reference comparison: an equal but newer payload object fails the check.
        if (this.dispatcher.lastJoinPayload == payload) {
            // optString yields "" for a missing roomId, which matches only an empty live room id.
            if (Objects.equals(SdkRuntime.liveRoomState().roomId, this.request.optString("roomId"))) {
                long joinSeq = this.joinSeq;
                if (joinSeq == SdkRuntime.joinTracker().joinSeq) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }
}
