/*
 * A one-argument function reference that routes SDK callbacks by caseIndex. Case 0 parses RTC log
 * lines into timing fields held as shared static state on EventReporter (seq, preloadAt, joinOkAt,
 * promoteAt, firstAudioAt, settledRoomId, promotedRoomId) and writes RTC_PERF lines. Timestamps of
 * zero or less there mean "not yet recorded". Case 1 forwards lines to ImManager. Cases 2 to 4
 * send exceptions to the call activity. Cases 5 to 8 update a CallSession's connection, mute,
 * message and camera state. Case 11 returns an ML Kit barcode scanner. The remaining cases throw
 * IllegalArgumentException.
 */
package app.bridge;

import android.os.SystemClock;

import com.zb.live.sdk.torlano.TorlanoCallActivity;

import app.chatroom.ImManager;
import app.feed.EventReporter;
import app.torlano.call.CallSession;
import app.torlano.call.ConnectionReportTask;
import kotlin.collections.MapsKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlinx.coroutines.BuildersKt;
import kotlin.jvm.functions.Function1;
import app.logging.BridgeLogger;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.text.StringsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineStart;

public final class RtcEventHandler extends FunctionReferenceImpl implements Function1 {
    /**
     * Fixed at construction and selects the branch in invoke(). The receiver's expected type
     * differs per case.
     */
    public final int caseIndex;

    public RtcEventHandler(int arity, Object receiver, Class owner, String name, String signature, int flags,
            int extra, int caseIndex) {
        super(arity, receiver, owner, name, signature, flags);
        this.caseIndex = caseIndex;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (caseIndex) {
            case 0:
                {
                    // Parses RTC log lines and records join/promote/first-audio timings.
                    String line = (String) arg;
                    // When logging is off the line is neither logged nor parsed, so none of the
                    // timing fields change either.
                    if (BridgeLogger.enabled) {
                        EventReporter.log(line);
                        // Only the join branch can set this to 1. In the promote and audio
                        // branches it is still 0, so hasFrame and frameYet below depend only on
                        // their own tests.
                        int matched = 0;
                        if (StringsKt.contains(line, "RTC_DUAL_JOIN_OK", false)) {
                            String room = EventReporter.extractField(line, "room=");
                            // A line with no room= value records and logs nothing further.
                            if (room.length() > 0) {
                                // The join counts when its room is the settled or promoted room,
                                // or when no room has been promoted yet. Example: promotedRoomId
                                // "" and room "R1" match, and promotedRoomId then becomes "R1".
                                if (room.equals(EventReporter.settledRoomId) || room.equals(EventReporter.promotedRoomId)
                                        || EventReporter.promotedRoomId.length() == 0) {
                                    matched = 1;
                                }
                                // The join time is recorded only once per measurement, and only
                                // after a preload time exists. A join that arrives before the
                                // preload is logged but not timed.
                                if (matched != 0 && EventReporter.joinOkAt <= 0L && EventReporter.preloadAt > 0L) {
                                    if (EventReporter.promotedRoomId.length() == 0) {
                                        EventReporter.promotedRoomId = room;
                                    }
                                    EventReporter.joinOkAt = SystemClock.elapsedRealtime();
                                }
                                // -1 when the join did not match or either timestamp is missing.
                                // Example: preloadAt 1000 and joinOkAt 1350 give 350.
                                long preloadToJoin = matched != 0 && EventReporter.preloadAt > 0L
                                        && EventReporter.joinOkAt > 0L
                                                ? EventReporter.joinOkAt - EventReporter.preloadAt
                                                : -1L;
                                EventReporter.log("RTC_PERF phase=join_ok seq=" + EventReporter.seq + " room=" + room
                                        + " preloadToJoin=" + preloadToJoin + "ms settleDt="
                                        + EventReporter.settleElapsed() + "ms");
                            }
                        } else if (StringsKt.contains(line, "RTC_PROMOTE_SECONDARY", false)) {
                            // Each promote line overwrites promotedRoomId and promoteAt, even when
                            // the room field is empty.
                            String room = EventReporter.extractField(line, "room=");
                            Integer frameValue = StringsKt.toIntOrNull(EventReporter.extractField(line, "frame="));
                            // frame becomes -1 and uid becomes 0 when their fields are missing or
                            // are not integers.
                            int frame = frameValue != null ? frameValue.intValue() : -1;
                            Integer uidValue = StringsKt.toIntOrNull(EventReporter.extractField(line, "uid="));
                            int uid = uidValue != null ? uidValue.intValue() : 0;
                            // Because matched is 0 on this path, hasFrame is true only when frame
                            // equals 1.
                            int hasFrame = frame == 1 ? 1 : matched;
                            EventReporter.promoteAt = SystemClock.elapsedRealtime();
                            EventReporter.promotedRoomId = room;
                            EventReporter.log("RTC_PERF phase=promote seq=" + EventReporter.seq + " room=" + room
                                    + " hit=true frame=" + (hasFrame != 0) + " uid=" + uid + " settleToPromote="
                                    + EventReporter.sinceSettle(EventReporter.promoteAt) + "ms preloadToPromote="
                                    + EventReporter.elapsedBetween(EventReporter.preloadAt, EventReporter.promoteAt)
                                    + "ms");
                        } else if (StringsKt.contains(line, "RTC_AUDIO_READY", false)
                                || StringsKt.contains(line, "RTC_AUDIO_AFTER_VIDEO", false)
                                || StringsKt.contains(line, "RTC_FIRST_AUDIO", false)) {
                            String room = EventReporter.extractField(line, "room=");
                            Integer uidValue = StringsKt.toIntOrNull(EventReporter.extractField(line, "uid="));
                            int uid;
                            if (uidValue != null) {
                                uid = uidValue;
                            } else {
                                uid = 0;
                            }
                            String via;
                            // RTC_AUDIO_READY is tested first, so a line with several markers
                            // reports the READY path. Its via= field is used unless blank.
                            if (StringsKt.contains(line, "RTC_AUDIO_READY", false)) {
                                via = EventReporter.extractField(line, "via=");
                                if (StringsKt.isBlank(via)) {
                                    via = "audio_ready";
                                }
                            } else if (StringsKt.contains(line, "RTC_AUDIO_AFTER_VIDEO", false)) {
                                via = "audio_after_video";
                            } else {
                                via = "agora_first_audio";
                            }
                            if (room.length() > 0) {
                                // Audio from a room other than the settled room is logged as
                                // warm_ignore and does not set firstAudioAt. When no room has
                                // settled, any room is accepted.
                                if (EventReporter.settledRoomId.length() > 0
                                        && !room.equals(EventReporter.settledRoomId)) {
                                    EventReporter.log("RTC_PERF phase=first_audio seq=" + EventReporter.seq + " room="
                                            + room + " uid=" + uid + " via=" + via + " note=warm_ignore settle="
                                            + EventReporter.settledRoomId + " " + EventReporter.stateSummary());
                                } else {
                                    int first;
                                    // Only the first audio event stamps firstAudioAt. Later events
                                    // log first=0 and measure from that earlier time.
                                    if (EventReporter.firstAudioAt <= 0L) {
                                        first = 1;
                                    } else {
                                        first = 0;
                                    }
                                    if (first != 0) {
                                        EventReporter.firstAudioAt = SystemClock.elapsedRealtime();
                                    }
                                    EventReporter.log(new StringBuilder("RTC_PERF phase=first_audio seq=")
                                            .append(EventReporter.seq).append(" room=").append(room).append(" uid=")
                                            .append(uid).append(" via=").append(via).append(" first=").append(first)
                                            .append(" settleToAudio=")
                                            .append(EventReporter.sinceSettle(EventReporter.firstAudioAt))
                                            .append("ms promoteToAudio=")
                                            .append(EventReporter.elapsedBetween(EventReporter.promoteAt,
                                                    EventReporter.firstAudioAt))
                                            .append("ms frameYet=").append(EventReporter.firstFrameAt > 0L ? 1 : matched)
                                            .toString());
                                    // The warning fires when the first audio arrives before any
                                    // first frame has been recorded.
                                    if (first != 0 && EventReporter.firstFrameAt <= 0L) {
                                        EventReporter.log("RTC_PERF phase=audio_before_video seq=" + EventReporter.seq
                                                + " room=" + room + " via=" + via
                                                + " WARN cover_may_block_painted_or_pending_frame "
                                                + EventReporter.stateSummary());
                                    }
                                    // If readiness is being awaited, the first audio signals it
                                    // through onReady.
                                    if (first != 0 && EventReporter.awaitingSince > 0L) {
                                        EventReporter.onReady("audio_ready");
                                    }
                                }
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    String line = (String) arg;
                    ImManager.logInfo(line);
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    // Cases 2 to 4 behave the same. The receiver must be an TorlanoCallActivity.
                    Exception error = (Exception) arg;
                    // The receiver must be a TorlanoCallActivity, and the error is passed to its
                    // static handler.
                    TorlanoCallActivity.handleError((TorlanoCallActivity) receiver, error);
                    return Unit.INSTANCE;
                }
            case 3:
                {
                    Exception error = (Exception) arg;
                    TorlanoCallActivity.handleError((TorlanoCallActivity) receiver, error);
                    return Unit.INSTANCE;
                }
            case 4:
                {
                    Exception error = (Exception) arg;
                    TorlanoCallActivity.handleError((TorlanoCallActivity) receiver, error);
                    return Unit.INSTANCE;
                }
            case 5:
                {
                    Boolean connected = (Boolean) arg;
                    // Unboxing here means the argument must be a non-null Boolean.
                    boolean connectedValue = connected;
                    CallSession session = (CallSession) receiver;
                    Pair connectedPair = new Pair("connected", connected);
                    Boolean previous = session.rtcConnected;
                    Pair previousPair = new Pair("previous_connected", previous);
                    Boolean lastReported = session.lastReportedConnected;
                    Pair lastReportedPair = new Pair("last_reported", lastReported);
                    // Computed before any change, so the tracked event records whether this update
                    // was ignored.
                    boolean ignored = session.closing || session.isTerminated();
                    Pair[] pairs = new Pair[4];
                    pairs[0] = connectedPair;
                    pairs[1] = previousPair;
                    pairs[2] = lastReportedPair;
                    Boolean ignoredValue = ignored;
                    pairs[3] = new Pair("ignored", ignoredValue);
                    // Every connection event is tracked, including those that arrive while the
                    // session is closing or terminated.
                    session.track("rtc_connection", MapsKt.mapOf(pairs));
                    // While the session is live, the flag is stored, the state is refreshed, and
                    // then a ConnectionReportTask is launched in the session's scope, in that
                    // order.
                    if (!session.closing && !session.isTerminated()) {
                        session.rtcConnected = connectedValue;
                        session.refreshState();
                        BuildersKt.launch(session.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ConnectionReportTask(session, null));
                    }
                    return Unit.INSTANCE;
                }
            case 6:
                {
                    // Unboxing means a null argument would throw a NullPointerException here.
                    boolean muted = (Boolean) arg;
                    CallSession session = (CallSession) receiver;
                    session.peerMuted = muted;
                    session.refreshState();
                    session.updateUi();
                    return Unit.INSTANCE;
                }
            case 7:
                {
                    String message = (String) arg;
                    CallSession session = (CallSession) receiver;
                    session.handleMessage(message);
                    return Unit.INSTANCE;
                }
            case 8:
                {
                    Boolean cameraOff = (Boolean) arg;
                    boolean cameraOffValue = cameraOff;
                    CallSession session = (CallSession) receiver;
                    // The change is applied only to a live, unreleased video session and only when
                    // the value actually differs, so repeated values are neither tracked nor
                    // refreshed.
                    if (!session.released && !session.closing && !session.isTerminated()
                            && Intrinsics.areEqual(session.mediaType, "video") && session.peerCameraOff != cameraOffValue) {
                        session.peerCameraOff = cameraOffValue;
                        session.track("peer_camera_changed", MapsKt.mapOf(new Pair("camera_off", cameraOff)));
                        session.refreshState();
                    }
                    return Unit.INSTANCE;
                }
            case 9:
                // Cases 9, 10, 12 and any unlisted index always throw here.
                throw new IllegalArgumentException("RtcEventHandler case " + caseIndex + ": library lambda, see BridgeLibraryLambdas");
            case 10:
                throw new IllegalArgumentException("RtcEventHandler case " + caseIndex + ": library lambda, see BridgeLibraryLambdas");
            case 11:
                {
                    BarcodeScannerOptions spec = (BarcodeScannerOptions) arg;
                    BarcodeScanner route;
                    // Null options give the default scanner client; otherwise the client is built
                    // with the given options. The scanner is returned as the result.
                    if (spec == null) {
                        route = BarcodeScanning.getClient();
                    } else {
                        route = BarcodeScanning.getClient(spec);
                    }
                    return route;
                }
            case 12:
                {
                    throw new IllegalArgumentException("RtcEventHandler case " + caseIndex + ": library lambda, see BridgeLibraryLambdas");
                }
            default:
                {
                    throw new IllegalArgumentException("RtcEventHandler case " + caseIndex + ": library lambda, see BridgeLibraryLambdas");
                }
        }
    }
}
