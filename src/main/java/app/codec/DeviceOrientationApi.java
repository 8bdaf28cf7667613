/*
 * Binds five named message channels for device orientation on the given messenger, all sharing one
 * codec. The channels are a default constructor, starting and stopping orientation-change
 * listening, the default display rotation and the UI orientation. When an api is given, each
 * channel gets a DeviceOrientationCall built from the api and a channel number from 0 to 4. With a
 * null api, every channel is still set up but is given a null handler. The messenger must be
 * non-null.
 */
package app.codec;

import app.messenger.BinaryMessenger;
import app.store.StoreBackend;
import app.video.channel.DefaultChannelCodec;
import app.video.channel.DeviceOrientationCall;
import app.video.channel.ProxyApiHost;
import app.checks.Checks;
import app.messenger.ChannelCodec;

public abstract class DeviceOrientationApi {
    public static void setUp(BinaryMessenger binaryMessenger, ProxyApiHost api) {
        Checks.checkNotNullParameter(binaryMessenger, "binaryMessenger");
        // With no api there is no codec factory, so DefaultChannelCodec(0) is used.
        final ChannelCodec codec = api != null ? api.codecFactory.codec() : new DefaultChannelCodec(0);
        StoreBackend channel = new StoreBackend(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.DeviceOrientationManager.pigeon_defaultConstructor", codec, null);
        if (api != null) {
            // The numbers run from 0 to 4 in the same order the channels are created. For example,
            // 3 pairs with getDefaultDisplayRotation and 4 with getUiOrientation.
            channel.setHandler(new DeviceOrientationCall(api, 0));
        } else {
            // The null-api branch still creates each channel, so each name gets a null handler
            // rather than being skipped.
            channel.setHandler(null);
        }
        StoreBackend channel1 = new StoreBackend(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.DeviceOrientationManager.startListeningForDeviceOrientationChange", codec, null);
        if (api != null) {
            channel1.setHandler(new DeviceOrientationCall(api, 1));
        } else {
            channel1.setHandler(null);
        }
        StoreBackend channel3 = new StoreBackend(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.DeviceOrientationManager.stopListeningForDeviceOrientationChange", codec, null);
        if (api != null) {
            channel3.setHandler(new DeviceOrientationCall(api, 2));
        } else {
            channel3.setHandler(null);
        }
        StoreBackend channel4 = new StoreBackend(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.DeviceOrientationManager.getDefaultDisplayRotation", codec, null);
        if (api != null) {
            channel4.setHandler(new DeviceOrientationCall(api, 3));
        } else {
            channel4.setHandler(null);
        }
        StoreBackend channel5 = new StoreBackend(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.DeviceOrientationManager.getUiOrientation", codec, null);
        if (api != null) {
            channel5.setHandler(new DeviceOrientationCall(api, 4));
        } else {
            channel5.setHandler(null);
        }
    }
}
