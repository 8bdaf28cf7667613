/*
 * Adapts a WebView value callback to one of two targets chosen by kind. Kind 0 forwards a Boolean
 * to a function, and any other kind completes a Flutter method-channel result.
 */
package app.live.capture;

import android.webkit.ValueCallback;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function1;

import io.flutter.plugin.common.MethodChannel;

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
                Function1 roomPredicate = (Function1) this.target;
                String str = (String) obj;
                Intrinsics.checkNotNullParameter(roomPredicate, "$ready");
                // Only the exact string "true" gives true; null or any other text gives false.
                roomPredicate.invoke(Boolean.valueOf(Intrinsics.areEqual(str, "true")));
                break;
            default:
                MethodChannel.Result methodResultSink = (MethodChannel.Result) this.target;
                String str2 = (String) obj;
                // The received value is ignored, and success is always reported with null.
                methodResultSink.success(null);
                break;
        }
    }
}
