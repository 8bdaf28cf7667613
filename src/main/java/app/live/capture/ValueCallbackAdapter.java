package app.live.capture;

import android.webkit.ValueCallback;

import checks.NullChecks;

import functions.RoomPredicate;

import plugin.MethodResultSink;

public final class ValueCallbackAdapter implements ValueCallback {
    public final int kind;
    public final Object target;

    public ValueCallbackAdapter(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        switch (this.kind) {
            case 0:
                RoomPredicate roomPredicate = (RoomPredicate) this.target;
                String str = (String) obj;
                NullChecks.checkParameter(roomPredicate, "$ready");
                // Reports true only for the exact string "true"; any other value, including null,
                // reports false.
                roomPredicate.invoke(Boolean.valueOf(NullChecks.areEqual(str, "true")));
                break;
            default:
                MethodResultSink methodResultSink = (MethodResultSink) this.target;
                String str2 = (String) obj;
                // The received value is ignored; success is always sent with null.
                methodResultSink.success(null);
                break;
        }
    }
}
