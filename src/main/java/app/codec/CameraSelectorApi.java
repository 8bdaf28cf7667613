/*
 * Binds four named message channels for camera selection on the given messenger, and all four
 * share one codec. When a host api is given, each channel gets a CameraSelectorCall built from
 * that api and a channel number from 0 to 3, in the order the channels are created. When the api
 * is null, every channel is still created but is given a null handler. The messenger must be
 * non-null, or the check fails before any channel exists.
 */
package app.codec;

import app.messenger.BinaryMessenger;
import app.messenger.ChannelCodec;
import app.store.StoreBackend;
import app.video.channel.CameraSelectorCall;
import app.video.channel.CameraSelectorHost;
import app.video.channel.DefaultChannelCodec;
import app.checks.Checks;

public abstract class CameraSelectorApi {
    public static void setUp(BinaryMessenger binaryMessenger, CameraSelectorHost api) {
        Checks.checkNotNullParameter(binaryMessenger, "binaryMessenger");
        // The codec comes from the api's factory when there is an api. Otherwise
        // DefaultChannelCodec(0) is used, so the channels can still be built.
        final ChannelCodec codec = api != null ? api.codecFactory.codec() : new DefaultChannelCodec(0);
        StoreBackend channel = new StoreBackend(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.CameraSelector.pigeon_defaultConstructor", codec, null);
        if (api != null) {
            channel.setHandler(new CameraSelectorCall(api, 0));
        } else {
            channel.setHandler(null);
        }
        StoreBackend channel1 = new StoreBackend(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.CameraSelector.defaultBackCamera", codec, null);
        if (api != null) {
            channel1.setHandler(new CameraSelectorCall(api, 1));
        } else {
            channel1.setHandler(null);
        }
        StoreBackend channel3 = new StoreBackend(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.CameraSelector.defaultFrontCamera", codec, null);
        if (api != null) {
            channel3.setHandler(new CameraSelectorCall(api, 2));
        } else {
            channel3.setHandler(null);
        }
        StoreBackend channel4 = new StoreBackend(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.CameraSelector.filter", codec, null);
        if (api != null) {
            channel4.setHandler(new CameraSelectorCall(api, 3));
        } else {
            channel4.setHandler(null);
        }
    }
}
