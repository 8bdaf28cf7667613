/*
 * Builds an audio transcoding pipeline from seven untyped fields: the media source, the strategy,
 * the audio engine, the factory, the target format, the codec settings and the data sink, in field
 * order. invoke chains reader, decoder, strategy, audio, encoder and writer steps for the AUDIO
 * track and returns the pipeline made by the last then.
 */
package app.live.capture;

import support.Pipelines;
import adapters.DefaultFactory;
import audio.AudioStep;
import audioengine.AudioEngine;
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

import android.media.MediaFormat;

/**
 * The Transcoder kind of ShowSecondaryDialogLambda, moved here unchanged: a body of the bundled
 * otaliastudios Transcoder library (pipeline builder) that the shrinker merged into that class. No
 * SDK job uses it; this file stays out of the build.
 */
final class SecondaryDialogLibraryLambdas {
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
                MediaSource mediaSource = (MediaSource) this.first;
                TrackType trackType = TrackType.AUDIO;
                ReaderStep readerStep = new ReaderStep(mediaSource, trackType);
                Object decoderCompanion = DecoderStep.Companion;
                // The source must have an audio track format; a null format fails this check, and
                // nothing after the reader is built.
                MediaFormat trackFormat = mediaSource.getTrackFormat(trackType);
                NullChecks.checkNotNull(trackFormat);
                Pipeline decoded = Pipelines.of(readerStep, new DecoderStep(trackFormat));
                Strategy strategy = (Strategy) this.second;
                // Each then extends the pipeline built so far, so the order of these calls gives
                // the step order: reader, decoder, strategy, audio, encoder, writer.
                Pipeline withStrategy = decoded.then(new StrategyStep(trackType, strategy));
                Object audioCompanion = AudioStep.Companion;
                AudioEngine audioEngine = (AudioEngine) this.third;
                DefaultFactory defaultFactory = (DefaultFactory) this.fourth;
                MediaFormat targetFormat = (MediaFormat) this.fifth;
                // The audio step gets the engine, the factory and the target format from fifth;
                // the track's own format went to the decoder.
                Pipeline processed = withStrategy.then(new AudioStep(audioEngine, defaultFactory, targetFormat));
                Object encoderCompanion = EncoderStep.Companion;
                CodecSettings codecSettings = (CodecSettings) this.sixth;
                Pipeline encoded = processed.then(new EncoderStep(codecSettings, trackType));
                DataSink dataSink = (DataSink) this.seventh;
                return encoded.then(new WriterStep(dataSink, trackType));
            }
        }
    }
}
