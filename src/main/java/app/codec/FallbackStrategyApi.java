/*
 * Binds four named message channels that build fallback strategies relative to a quality, covering
 * higher or lower, each with or without the given quality, and all four share one codec. When an
 * api is present, each channel gets a FallbackStrategyCall built from the api and a number from 0
 * to 3 in creation order. With a null api, each channel is given a null handler. The messenger
 * must be non-null.
 */
package app.codec;

import app.messenger.BinaryMessenger;
import app.messenger.ChannelCodec;
import app.store.StoreBackend;
import app.video.channel.DefaultChannelCodec;
import app.video.channel.FallbackStrategyCall;
import app.video.channel.ProxyApiHost;
import app.checks.Checks;

public abstract class FallbackStrategyApi {
    public static void setUp(BinaryMessenger binaryMessenger, ProxyApiHost api) {
        Checks.checkNotNullParameter(binaryMessenger, "binaryMessenger");
        // The api's codec factory supplies the codec; without an api, DefaultChannelCodec(0) is
        // used.
        final ChannelCodec codec = api != null ? api.codecFactory.codec() : new DefaultChannelCodec(0);
        StoreBackend channel = new StoreBackend(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.FallbackStrategy.higherQualityOrLowerThan", codec, null);
        if (api != null) {
            // The number is the only thing that tells the four FallbackStrategyCall instances
            // apart. For example, 2 goes with lowerQualityOrHigherThan.
            channel.setHandler(new FallbackStrategyCall(api, 0));
        } else {
            channel.setHandler(null);
        }
        StoreBackend channel1 = new StoreBackend(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.FallbackStrategy.higherQualityThan", codec, null);
        if (api != null) {
            channel1.setHandler(new FallbackStrategyCall(api, 1));
        } else {
            channel1.setHandler(null);
        }
        StoreBackend channel3 = new StoreBackend(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.FallbackStrategy.lowerQualityOrHigherThan", codec, null);
        if (api != null) {
            channel3.setHandler(new FallbackStrategyCall(api, 2));
        } else {
            channel3.setHandler(null);
        }
        StoreBackend channel4 = new StoreBackend(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.FallbackStrategy.lowerQualityThan", codec, null);
        if (api != null) {
            channel4.setHandler(new FallbackStrategyCall(api, 3));
        } else {
            channel4.setHandler(null);
        }
    }
}
