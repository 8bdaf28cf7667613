/*
 * Binds five Recorder channel names on a BinaryMessenger to RecorderHandler instances built over a
 * RecorderHostApi, or unbinds them when the api is null. All five StoreBackend channels share one
 * MessageCodec. The channels, in order, are pigeon_defaultConstructor, getAspectRatio,
 * getTargetVideoEncodingBitRate, getQualitySelector and prepareRecording.
 */
package app.codec;

import app.camerax.ChannelCodec;
import app.camerax.RecorderHandler;
import app.camerax.RecorderHostApi;
import app.channels.StoreBackend;
import app.messaging.BinaryMessenger;
import app.messaging.MessageCodec;
import app.util.Checks;

public abstract class RecorderApiSetup {

    // Registers the Recorder host handlers, or clears them when no api is given.
    public static void setUp(BinaryMessenger binaryMessenger, RecorderHostApi recorderHostApi) {
        Checks.checkNotNullParameter(binaryMessenger, "binaryMessenger");
        // A codec is needed even with a null api, because each StoreBackend is built before its
        // handler is cleared. In that case a ChannelCodec created with 0 is used; otherwise the
        // api's codecProvider creates one.
        MessageCodec messageCodec = recorderHostApi != null ? recorderHostApi.codecProvider.create() : new ChannelCodec(0);
        StoreBackend storeBackend = new StoreBackend(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.Recorder.pigeon_defaultConstructor", messageCodec, null);
        if (recorderHostApi != null) {
            // Each channel gets its own RecorderHandler, and the second argument runs from 0 to 4
            // in channel order. Adding or reordering channels means keeping these numbers in step
            // with the names.
            storeBackend.setMessageHandler(new RecorderHandler(recorderHostApi, 0));
        } else {
            storeBackend.setMessageHandler(null);
        }
        StoreBackend storeBackend2 = new StoreBackend(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.Recorder.getAspectRatio", messageCodec, null);
        if (recorderHostApi != null) {
            storeBackend2.setMessageHandler(new RecorderHandler(recorderHostApi, 1));
        } else {
            storeBackend2.setMessageHandler(null);
        }
        StoreBackend storeBackend3 = new StoreBackend(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.Recorder.getTargetVideoEncodingBitRate", messageCodec, null);
        if (recorderHostApi != null) {
            storeBackend3.setMessageHandler(new RecorderHandler(recorderHostApi, 2));
        } else {
            storeBackend3.setMessageHandler(null);
        }
        StoreBackend storeBackend4 = new StoreBackend(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.Recorder.getQualitySelector", messageCodec, null);
        if (recorderHostApi != null) {
            storeBackend4.setMessageHandler(new RecorderHandler(recorderHostApi, 3));
        } else {
            storeBackend4.setMessageHandler(null);
        }
        StoreBackend storeBackend5 = new StoreBackend(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.Recorder.prepareRecording", messageCodec, null);
        if (recorderHostApi != null) {
            storeBackend5.setMessageHandler(new RecorderHandler(recorderHostApi, 4));
        } else {
            storeBackend5.setMessageHandler(null);
        }
    }
}
