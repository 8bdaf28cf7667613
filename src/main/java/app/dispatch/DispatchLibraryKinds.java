/*
 * Holds a kind code and three untyped operands, and run() switches on the kind, casting p1, p2 and
 * p3 to the types that case expects before acting on them. The cases cover encoder and recorder
 * steps, listener and observer swaps, font loading, chat client calls, service dispatch and route
 * table updates. The constructors shown fix kinds 6, 9 and 23. Any other kind must be built with
 * operands that match the casts of its case, or run() throws ClassCastException. Any kind without
 * its own case, for example 11 or 17, falls to the default ChatManager call.
 */
package app.dispatch;

import channel.MethodResultSink;

import surface.DispatchRequest;
import surface.SurfaceRequest;

import app.gift.GiftPlayItem;
import gift.GiftPriority;
import app.gift.ImHandlerHost;

import app.bridge.adapters.LiveRoomController;
import callback.ChatroomCallback;
import support.FontProviderLoader;
import support.FontRequestCallback;
import support.MainThread;
import support.MessageParser;
import app.torlano.call.CallSession;
import app.video.cache.VideoCachePlugin;

import proxy.ProviderConfig;
import proxy.ProxySession;
import proxy.SessionSource;

import camera.BoundEntry;
import camera.ListenerRegistry;
import camera.ListenerRegistryImpl;
import camera.ObserverWrapper;
import camera.ResultHolder;
import camera.Subscriber;
import camera.TimeBase;
import camera.VideoProfile;

import concurrent.CallbackFutures;
import concurrent.Preconditions;

import recorder.EncoderState;
import recorder.MediaSettings;
import recorder.SessionResolver;
import recorder.StateCallback;
import recorder.SurfaceRequestListener;
import recorder.VideoEncoderSession;
import recorder.VideoRecorder;
import recorder.VideoSettings;

import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.video.internal.compat.quirk.MediaCodecDefaultDataSpaceQuirk;
import androidx.camera.video.internal.compat.quirk.StopCodecAfterSurfaceRemovalCrashMediaServerQuirk;
import androidx.fragment.app.B0_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.q0_2;
import androidx.lifecycle.B_2;
import androidx.lifecycle.D_2;

import com.opensource.svgaplayer.SVGAImageView;
import com.tencent.qgame.animplayer.AnimView;
import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.sdk.torlano.TorlanoCallActivity;
import com.zb.live.web.LiveBridge;

import dns.DomainRecord;
import dns.DomainResult;
import dns.HostSelector;

import encoder.CallbackRelay;
import encoder.CodecCallbackTask;
import encoder.CodecEncoder;
import encoder.CodecError;
import encoder.CodecErrorSink;
import encoder.CodecHost;
import encoder.CodecState;
import encoder.DataSpace;
import encoder.EncoderSpec;
import encoder.EncoderSpecBuilder;
import encoder.SurfaceInputCodec;

import event.EventCallback;
import event.EventSink;
import event.Endpoint;
import event.PendingEvent;

import io.agora.CallBack;
import io.agora.ValueCallBack;
import io.agora.chat.ChatClient;
import io.agora.chat.ChatManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import profile.ProfileConfigResolver;

import route.RouteTable;

import function.RoomPredicate;
import checks.Checks;
import text.StringUtils;
import text.UrlUtils;

import quirk.Quirks;

import errors.FragmentInstantiationException;

import trace.Trace;
import service.ServiceHolder;
import service.ChannelConsumer;
import source.SourceHolder;
import emoji.EmojiLoader;
import font.LoadCallback;
import font.ProviderResult;
import font.ProviderState;
import domain.DomainState;
import request.RequestContext;
import future.PendingRequest;
import result.FutureResult;
import result.ResultFuture;
import async.ErrorResult;
import async.ListenableFutures;
import mime.DefaultConfigResolver;
import mime.MimeInfo;
import mime.MimeInfoResolver;
import executor.EventExecutor;
import task.ExecutorTask;
import audio.AudioSourceHolder;
import audio.AudioStream;
import audio.AudioStreamCallback;
import audio.AudioStreamOwner;
import media.ProcessingCallback;
import compat.RecordingCallbacks;
import tasks.SessionTask;
import handler.SurfaceRequestHandler;
import observe.TextWatcherHelper;

/**
 * Out of the build (see the README). The bodies of bundled-library code (CameraX video encoder,
 * recorder and camera2 internals, emoji2, fragment transitions, LiveData, Agora Chat internals and
 * unidentified holders) that R8 merged into DispatchTask as the kinds below, moved here unchanged
 * with the typed constructors that select them. DispatchTask now throws for these kinds.
 */
final class DispatchLibraryKinds
{
    /**
     * Selects the case in run(); it decides how p1 to p3 are cast.
     */
    public final int kind;
    /**
     * Operands whose types depend on kind; case 0, for instance, reads them as a manager, a
     * listener and a pending request.
     */
    public final Object p1;
    public final Object p2;
    public final Object p3;

    /**
     * Kind 6: p1 is the holder whose service handles p2, and p3 receives the outcome.
     */
    DispatchLibraryKinds(ServiceHolder x0, DispatchRequest x1, FutureResult x2) {
        this.kind = 6;
        Map map = Collections.EMPTY_MAP;
        this.p1 = x0;
        this.p2 = x1;
        this.p3 = x2;
    }

    /**
     * Kind 9: the same shape as kind 6, but the request goes to the holder's source instead of its
     * service.
     */
    DispatchLibraryKinds(SourceHolder x0, DispatchRequest x1, FutureResult x2) {
        this.kind = 9;
        Map map = Collections.EMPTY_MAP;
        this.p1 = x0;
        this.p2 = x1;
        this.p3 = x2;
    }

    /**
     * Kind 23: the int argument is not stored. The message and throwable land in p2 and p3 for
     * case 23 to wrap.
     */
    DispatchLibraryKinds(CodecErrorSink x0, int unused, String x1, Throwable x2) {
        this.kind = 23;
        this.p1 = x0;
        this.p2 = x1;
        this.p3 = x2;
    }

    final void run()
    {
        // Scan position, read only by case 3.
        int index = 0;
        switch (kind) {
        case 27:
            { PendingEvent event = (PendingEvent) p1; Object sink = p2; EventCallback callback = (EventCallback) p3; ((EventSink) sink).dispatch(event.target, event.payload, callback); break; }
        case 28:
            { ChatClient.a((ChatClient) p1, (String) p2, (CallBack) p3); break; }
        // Reached for every kind that has no case of its own, wherever the cases sit in the
        // switch.
        default:
            { ChatManager.m((ChatManager) p1, (String) p2, (ValueCallBack) p3); break; }
        case 25:
            {
                Subscriber owner = (Subscriber) p2;
                Executor exec = (Executor) p3;
                Map map = ((CodecHost) p1).executors;
                // The getClass calls throw NullPointerException for a null owner or executor
                // before the map is changed.
                owner.getClass();
                exec.getClass();
                // The map put replaces any executor already stored for the same owner. The event
                // executor is then handed to that executor in a task.
                map.put(owner, exec);
                EventExecutor eventExecutor2 = ((CodecHost) p1).eventExecutor;
                exec.execute(new ExecutorTask(10, owner, eventExecutor2));
                break;
            }
        // Calls i on the target with the old wrapper only when one exists, then f with the next
        // wrapper.
        case 4:
            { TextWatcherHelper t = (TextWatcherHelper) p1; ObserverWrapper old = (ObserverWrapper) p2; ObserverWrapper next = (ObserverWrapper) p3; B_2 target = (D_2) t.data; if (old != null) target.i(old); target.f(next); break; }
        // Linear scan for the first BoundEntry whose id equals id. With entries a, b and id b, the
        // loop stops at index 2 with match b; with no equal id, o ends null and nothing is called.
        // An IllegalArgumentException raised anywhere in the scan is swallowed.
        case 3:
            { ArrayList entries = (ArrayList) p1; androidx.lifecycle.E_2 old = (androidx.lifecycle.E_2) p2; String id = (String) p3; try { int size = entries.size(); Object o; do { if (index >= size) { o = null; break; } o = entries.get(index); index++; } while (!Checks.areEqual(((BoundEntry) o).getId(), id)); BoundEntry match = (BoundEntry) o; if (match != null) { B_2 lc = match.getStateData(); if (lc != null) lc.i(old); } } catch (IllegalArgumentException ignored) {} break; }
        case 8:
            { VideoCachePlugin t = (VideoCachePlugin) p1; t.linkConsumer((ChannelConsumer) p2, (Map.Entry) p3); break; }
        case 5:
            {
                EmojiLoader loader = (EmojiLoader) p1;
                FontRequestCallback callback = (FontRequestCallback) p2;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) p3;
                try {
                    // A null query throws inside the try, so it takes the same path as a load
                    // failure.
                    ProviderResult query = FontProviderLoader.load(loader.context);
                    if (query == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    ProviderState state = (ProviderState) query.state;
                    // The pool executor is stored under the state's lock before loading starts, so
                    // the load sees it.
                    synchronized (state.lock) {
                        state.executor = executor;
                    }
                    query.state.load(new LoadCallback(callback, executor));
                } catch (Throwable throwable) {
                    // On any failure the callback hears it first, then the pool is shut down and
                    // accepts no new tasks.
                    callback.onFailed(throwable);
                    executor.shutdown();
                }
                break;
            }
        // ready picks the runnable: p2 when true, p3 when false; exactly one runs.
        case 7:
            { ServiceHolder t = (ServiceHolder) p1; if (t.ready) ((Runnable) p2).run(); else ((Runnable) p3).run(); break; }
        // An error takes precedence; items reach onResult only when err is null.
        case 2:
            { Throwable err = (Throwable) p1; ResultHolder t = (ResultHolder) p2; List items = (List) p3; if (err != null) t.callback.onError(err); else t.callback.onResult(items); break; }
        // Success completes the result with null. Only RuntimeException fails it; an Error from
        // handle propagates out of run and leaves the result untouched.
        case 6:
            { ServiceHolder target = (ServiceHolder) p1; DispatchRequest t = (DispatchRequest) p2; Map event = Collections.EMPTY_MAP; FutureResult result = (FutureResult) p3; try { target.service.handle(t); result.complete(null); } catch (RuntimeException error) { result.fail(error); } break; }
        case 9:
            { SourceHolder target = (SourceHolder) p1; DispatchRequest t = (DispatchRequest) p2; Map event = Collections.EMPTY_MAP; FutureResult result = (FutureResult) p3; try { target.source.handle(t); result.complete(null); } catch (RuntimeException error) { result.fail(error); } break; }
        // fullScreen picks p2 when true, else p3.
        case 10:
            { SourceHolder t = (SourceHolder) p1; if (t.fullScreen) ((Runnable) p2).run(); else ((Runnable) p3).run(); break; }
        case 15:
            {
                SurfaceRequestHandler handler = (SurfaceRequestHandler) p1;
                SurfaceRequest request = (SurfaceRequest) p2;
                TimeBase timeBase = (TimeBase) p3;
                // A request is ignored when already serviced, or when the current session
                // in state 1 or 3 was configured with this same request.
                boolean ignore = request.isServiced();
                if (!ignore) {
                    VideoEncoderSession current = ((VideoRecorder) handler.recorder).encoderSession;
                    // Ordinals 0, 2 and 4 never cause an ignore. An ordinal above 4 throws
                    // IllegalStateException naming the state.
                    switch (current.state.ordinal()) {
                        case 0:
                        case 2:
                        case 4:
                            break;
                        case 1:
                        case 3:
                            ignore = current.surfaceRequest == request;
                            break;
                        default:
                            throw new IllegalStateException("State " + current.state + " is not handled");
                    }
                }
                // An ignored request logs a warning and leaves the recorder's current session in
                // place.
                if (ignore) {
                    Trace.warn("Recorder",
                            "Ignore the SurfaceRequest " + request + " isServiced: " + request.isServiced() + " VideoEncoderSession: "
                            + ((VideoRecorder) handler.recorder).encoderSession + " has been configured with a persistent in-progress recording.");
                    break;
                }
                VideoRecorder recorder = (VideoRecorder) handler.recorder;
                // A fresh session is built from the recorder's encoder factory and its two
                // executors.
                VideoEncoderSession session = new VideoEncoderSession(recorder.encoderFactory, recorder.sequentialExecutor, recorder.executor);
                MediaSettings settings = (MediaSettings) VideoRecorder.getValue(((VideoRecorder) handler.recorder).mediaSettings);
                DispatchRequest dynamicRange = request.dynamicRange;
                MimeInfo mimeInfo = MimeInfoResolver.resolve(dynamicRange, settings, ((VideoRecorder) handler.recorder).capabilities);
                VideoSettings videoSettings = settings.videoSettings;
                Size resolution = request.resolution;
                Range frameRate = request.frameRate;
                VideoProfile profile = mimeInfo.profile;
                // Uses the profile-aware resolver when the mime info carries a profile, else the
                // default one. Either result is cast to EncoderSpec.
                EncoderSpec spec = (EncoderSpec) (profile != null
                        ? new ProfileConfigResolver(mimeInfo.mimeType, timeBase, videoSettings, resolution, profile, dynamicRange, frameRate)
                        : new DefaultConfigResolver(mimeInfo.mimeType, timeBase, videoSettings, resolution, dynamicRange, frameRate)).get();
                boolean quirkEnabled = ((VideoRecorder) handler.recorder).dataSpaceQuirkEnabled;
                // The spec is rebuilt only when its data space is UNSPECIFIED and both the
                // recorder flag and the quirk are present. Every field is copied, and the data
                // space copied at 1080 is then overwritten with FALLBACK.
                if (spec.dataSpace == DataSpace.UNSPECIFIED) {
                    MediaCodecDefaultDataSpaceQuirk quirk = (MediaCodecDefaultDataSpaceQuirk) Quirks.all.get(MediaCodecDefaultDataSpaceQuirk.class);
                    if (quirkEnabled && quirk != null) {
                        DataSpace fallback = DataSpace.FALLBACK;
                        EncoderSpecBuilder builder = new EncoderSpecBuilder();
                        builder.mimeType = spec.mimeType;
                        builder.profile = spec.profile;
                        builder.inputTimeBase = spec.inputTimeBase;
                        builder.resolution = spec.resolution;
                        builder.colorFormat = spec.colorFormat;
                        builder.dataSpace = spec.dataSpace;
                        builder.frameRate = spec.frameRate;
                        builder.captureFrameRate = spec.captureFrameRate;
                        builder.keyFrameInterval = spec.keyFrameInterval;
                        builder.bitrate = spec.bitrate;
                        builder.dataSpace = fallback;
                        spec = builder.build();
                    }
                }
                ((VideoRecorder) handler.recorder).encoderSpec = spec;
                PendingRequest configured;
                // Configuring is allowed only from ordinal 0. Any other state yields an
                // ErrorResult instead of starting configuration.
                if (session.state.ordinal() != 0) {
                    IllegalStateException error = new IllegalStateException("configure() shouldn't be called in "
                            + session.state);
                    configured = new ErrorResult(1, error);
                } else {
                    // The session moves to INITIALIZING and records the request before its ready,
                    // release and configure futures are created.
                    session.state = EncoderState.INITIALIZING;
                    session.surfaceRequest = request;
                    Trace.debug("VideoEncoderSession", "Create VideoEncoderSession: " + session);
                    session.readyFuture = CallbackFutures.getFuture(new SessionResolver(session, 0));
                    session.releaseFuture = CallbackFutures.getFuture(new SessionResolver(session, 1));
                    ResultFuture configureFuture = CallbackFutures.getFuture(new SessionTask(session, request, spec, 2));
                    // StateCallback observes the configure future on the session's executor.
                    ListenableFutures.addCallback(configureFuture, new StateCallback(0, session), session.executor);
                    configured = ListenableFutures.wrap(configureFuture);
                }
                VideoRecorder owner = (VideoRecorder) handler.recorder;
                // The recorder takes the new session whether or not configure was accepted. The
                // final callback runs on the sequential executor.
                owner.encoderSession = session;
                ListenableFutures.addCallback(configured, new ChatroomCallback(12, handler, session, false), owner.sequentialExecutor);
                break;
            }
        case 19:
            {
                B0_2 in = (B0_2) p1;
                B0_2 out = (B0_2) p2;
                androidx.fragment.app.l_2 info = (androidx.fragment.app.l_2) p3;
                Fragment inFragment = in.c;
                Fragment outFragment = out.c;
                // pop chooses the fragment: when popping, the enter transition callback comes from
                // the outgoing fragment, otherwise from the incoming one.
                boolean pop = info.o;
                androidx.fragment.app.v0_2 impl = q0_2.a;
                // Both fragments are null-checked before either is used.
                Checks.checkNotNullParameter(inFragment, "inFragment");
                Checks.checkNotNullParameter(outFragment, "outFragment");
                if (pop) {
                    outFragment.getEnterTransitionCallback();
                } else {
                    inFragment.getEnterTransitionCallback();
                }
                break;
            }
        // Ordinal 0 stores the executor and callback. Ordinals 1 and 2 throw AssertionError, and
        // any other ordinal leaves both as they were.
        case 20:
            { AudioSourceHolder t = (AudioSourceHolder) p1; Executor ex = (Executor) p2; ChatroomCallback cb = (ChatroomCallback) p3; switch (t.state.ordinal()) { case 0: t.callbackExecutor=ex; t.callback=cb; break; case 1: case 2: throw new AssertionError("The audio recording callback must be registered before the audio source is started."); } break; }
        // Throws when the stream has already started, then resets it before taking the new
        // controller and callback. On API 29 and later, an existing handle is unregistered and
        // registered again with cb, while a null handle is first created, so each stream holds at
        // most one registered handle.
        case 21:
            { AudioStreamOwner t = (AudioStreamOwner) p1; LiveRoomController c = (LiveRoomController) p2; ProcessingCallback cb = (ProcessingCallback) p3; AudioStream s = t.stream; Preconditions.checkState("AudioStream can not be started when setCallback.", !s.started.get()); s.reset(); s.controller=c; s.callback=cb; if (Build.VERSION.SDK_INT >= 29) { if (s.callbackHandle != null) RecordingCallbacks.unregister(s.context, s.callbackHandle); if (s.callbackHandle == null) s.callbackHandle = new AudioStreamCallback(s); RecordingCallbacks.register(s.context, cb, s.callbackHandle); } break; }
        // Must run on the main thread. The flag is set before the listener leaves both the pending
        // list and the active set.
        case 16:
            { AtomicBoolean t = (AtomicBoolean) p1; ListenerRegistry owner = (ListenerRegistryImpl) p2; SurfaceRequestListener listener = (SurfaceRequestListener) p3; Preconditions.checkState("Surface update cancellation should only occur on main thread.", MainThread.isCurrent()); t.set(true); ((ArrayList) owner.listeners.pending).remove(listener); owner.active.remove(listener); break; }
        // Only container and animInfo are null-checked. The view transition ends before animInfo
        // is passed on.
        case 18:
            { ViewGroup container = (ViewGroup) p1; View view = (View) p2; androidx.fragment.app.d_2 animInfo = (androidx.fragment.app.d_2) p3; Checks.checkNotNullParameter(container,"$container"); Checks.checkNotNullParameter(animInfo,"this$0"); container.endViewTransition(view); animInfo.c.a.c(animInfo); break; }
        // Wraps the message and throwable into one CodecError for the sink.
        case 23:
            { CodecErrorSink t = (CodecErrorSink) p1; t.report(new CodecError((String) p2, (Throwable) p3)); break; }
        case 24:
            {
                CodecEncoder encoder = (CodecEncoder) p1;
                ArrayList returned = (ArrayList) p2;
                Runnable onStopped = (Runnable) p3;
                // In ERROR state the codec is neither stopped nor flushed, but onStopped below
                // still runs.
                if (encoder.state != CodecState.ERROR) {
                    if (!returned.isEmpty()) {
                        Trace.debug(encoder.tag, "encoded data and input buffers are returned");
                    }
                    // Flush is possible only for surface input whose source has not stopped and
                    // when the crash quirk is absent. stopRequired then picks stop over flush;
                    // every other path stops the codec.
                    if (encoder.input instanceof SurfaceInputCodec && !encoder.sourceStopped
                            && Quirks.all.get(StopCodecAfterSurfaceRemovalCrashMediaServerQuirk.class) == null) {
                        if (encoder.stopRequired) {
                            Trace.debug(encoder.tag, "mMediaCodec.stop()");
                            encoder.codec.stop();
                        } else {
                            Trace.debug(encoder.tag, "mMediaCodec.flush()");
                            encoder.codec.flush();
                        }
                        // This is true only after flush(), so the reset below still runs after
                        // stop().
                        encoder.codecFlushed = !encoder.stopRequired;
                    } else {
                        Trace.debug(encoder.tag, "mMediaCodec.stop()");
                        encoder.codec.stop();
                    }
                }
                onStopped.run();
                // The state is read after onStopped has run, so changes made there decide what
                // follows.
                CodecState state = encoder.state;
                if (state == CodecState.PENDING_RELEASE) {
                    encoder.release();
                } else {
                    // PENDING_RELEASE releases the encoder. Otherwise it is reset unless just
                    // flushed, returns to CONFIGURED, and restarts for the pending start states;
                    // PENDING_START_PAUSED starts and then pauses.
                    if (!encoder.codecFlushed) {
                        encoder.reset();
                    }
                    encoder.setState(CodecState.CONFIGURED);
                    if (state == CodecState.PENDING_START || state == CodecState.PENDING_START_PAUSED) {
                        encoder.start();
                        if (state == CodecState.PENDING_START_PAUSED) {
                            encoder.pause();
                        }
                    }
                }
                break;
            }
        case 26:
            {
                CallbackRelay relay = (CallbackRelay) p1;
                Executor executor = (Executor) p2;
                CodecErrorSink sink = (CodecErrorSink) p3;
                CodecEncoder encoder = relay.encoder;
                // Nothing is posted once the encoder is in ERROR.
                if (encoder.state != CodecState.ERROR) {
                    try {
                        // A null sink throws NullPointerException, which is not caught. A rejected
                        // post is only logged.
                        Objects.requireNonNull(sink);
                        executor.execute(new CodecCallbackTask(sink, 1));
                    } catch (RejectedExecutionException e) {
                        Trace.error(encoder.tag, "Unable to post to the supplied executor.", e);
                    }
                }
                break;
            }
        // After logging, the pending request is dropped from t.pending by equality, first match
        // only.
        case 0:
            { GiftManager t = (GiftManager) p1; RequestListener cb = (RequestListener) p2; PendingRequest result = (PendingRequest) p3; t.getClass(); Log.d("RequestMonitor", "RequestListener " + cb + " done " + t); List list = (List) t.pending; list.remove(result); break; }
        case 1:
            { ProxySession t = (ProxySession) p1; DomainResult result = (DomainResult) p2; Endpoint primary = (Endpoint) p3;
                DomainState state = t.state;
                DomainRecord records = result.records();
                RouteTable table = state.routeTable;
                RequestContext ctx = state.context;
                ctx.getClass();
                table.getClass();
                // The host list is always replaced. Primary and secondary change only when records
                // is non-empty, so an empty result keeps the previous endpoints.
                table.hosts = HostSelector.hostsOf(records);
                if (!records.isEmpty()) {
                    table.primary = (Endpoint) records.get(0);
                    // getClass makes a null p3 throw, but only when records is non-empty.
                    primary.getClass();
                    table.secondary = primary;
                }
                // The fallback is created once, from the current hosts, primary and config, and
                // kept on later updates.
                if ((Endpoint) table.fallback == null) {
                    table.fallback = RouteTable.create(ctx, (HostSelector) table.hosts, (Endpoint) table.primary, (ProviderConfig) table.config);
                }
                // The table is applied to the context's fresh reset state after each update.
                table.apply(((SessionSource) ctx).reset());
                break; }
        }
    }
}
