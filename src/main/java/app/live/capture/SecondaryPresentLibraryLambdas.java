/*
 * Builds a video transcoding pipeline from five untyped fields: the media source, the strategy,
 * the target format, the codec settings and the data sink, in field order. invoke chains reader,
 * decoder, strategy, frame transform, frame renderer, encoder and writer steps for the VIDEO track
 * and returns the pipeline made by the last then.
 */
package app.live.capture;

import support.Pipelines;
import codecsettings.CodecSettings;
import endpoints.ReaderStep;
import endpoints.WriterStep;
import output.DataSink;
import pipeline.Pipeline;
import sources.MediaSource;
import steps.DecoderStep;
import steps.EncoderStep;
import steps.StrategyStep;
import strategies.Strategy;
import tracks.TrackType;
import video.FrameRenderer;
import video.FrameTransform;

import android.media.MediaFormat;

/**
 * The Transcoder kind of SecondaryPresentLambda, moved here unchanged: a body of the bundled
 * otaliastudios Transcoder library (pipeline builder) that the shrinker merged into that class. No
 * SDK job uses it; this file stays out of the build.
 */
final class SecondaryPresentLibraryLambdas {
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;
    public Object fifth;
    public Object sixth;
    public Object seventh;

    public final Object invoke() {
        switch (0) {
            default: {
                MediaSource mediaSource = (MediaSource) first;
                TrackType trackType = TrackType.VIDEO;
                ReaderStep readerStep = new ReaderStep(mediaSource, trackType);
                Object decoderCompanion = DecoderStep.Companion;
                // A source without a video track format fails this null check, and no pipeline is
                // returned.
                MediaFormat trackFormat = mediaSource.getTrackFormat(trackType);
                NullChecks.checkNotNull(trackFormat);
                Pipeline decoded = Pipelines.of(readerStep, new DecoderStep(trackFormat));
                Strategy strategy = (Strategy) second;
                Pipeline withStrategy = decoded.then(new StrategyStep(trackType, strategy));
                // The rotation from the source's metadata goes to the frame transform together
                // with the target format; that transform sits between the strategy step and the
                // renderer.
                int rotation = mediaSource.metadata.getRotation();
                MediaFormat targetFormat = (MediaFormat) third;
                Pipeline rendered = withStrategy.then(new FrameTransform(rotation, targetFormat)).then(new FrameRenderer());
                Object encoderCompanion = EncoderStep.Companion;
                CodecSettings codecSettings = (CodecSettings) fourth;
                // The encoder and writer take the same VIDEO track type as the reader, so the
                // whole chain works on one track.
                Pipeline encoded = rendered.then(new EncoderStep(codecSettings, trackType));
                DataSink dataSink = (DataSink) fifth;
                return encoded.then(new WriterStep(dataSink, trackType));
            }
        }
    }
}
