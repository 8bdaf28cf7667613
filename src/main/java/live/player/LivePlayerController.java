/*
 * Drives live-room video in a paged feed through the RTC controller from SdkRuntime.requireRtc(),
 * which is fetched again on each use and never held. Static queries read the states that
 * controller tracks for a room: playing on the primary channel, preloaded in the room registry,
 * primed while awaiting audio, connecting, or active. playPreview joins a room as primary on a
 * TextureView, and preloadNext warms a neighbouring room through a PreloadCommand.
 * activatePreloaded and settleDualChannel try to promote a warm room to host before a rejoin is
 * needed. Engine work is posted with runOnMain, and the only instance state is activeRoomId, which
 * reset clears.
 */
package live.player;

import app.bridge.DeferredAction;
import app.bridge.SdkRuntime;

import app.logging.BridgeLogger;

import live.rtc.GateFlagTask;
import rtc.JoinCommand;
import rtc.PreloadCommand;
import live.rtc.RtcController;
import live.rtc.ImSessionMap;

import app.feed.EventReporter;
import app.feed.FeedRoom;

import android.content.Context;
import android.os.SystemClock;
import com.bumptech.glide.Glide;
import java.util.List;
import android.view.TextureView;

import io.agora.rtc2.RtcEngineEx;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class LivePlayerController {
    /**
     * Room this controller last started or promoted: written by playPreview, activatePreloaded and
     * settleDualChannel, and set to null by reset. Being volatile, a read on another thread sees
     * the latest write. playPreview compares it with the requested room to skip a join that
     * already plays.
     */
    public volatile String activeRoomId;

    /**
     * A room is ready only when it carries credentials and RTC reports it active, preloaded or
     * awaiting audio. A warm room without credentials is never ready.
     */
    public static boolean isRoomReady(FeedRoom room) {
        Intrinsics.checkNotNullParameter(room, "room");
        String roomId = room.roomId;
        if (room.hasCredentials()) {
            SdkRuntime sdkRuntime = SdkRuntime.INSTANCE;
            RtcController rtc = SdkRuntime.requireRtc();
            if (rtc.isRoomActive(roomId) || isPreloaded(roomId) || isPrimedRoom(roomId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A preloaded or primed room is kept at once, without a credentials check. Otherwise an active
     * room is kept. A room that is not active is kept only when it is the current primary, the
     * engine is ready, and it plays, has ready video or has an active stream.
     */
    public static boolean isRoomKeepable(FeedRoom room) {
        Intrinsics.checkNotNullParameter(room, "room");
        if (!isPreloaded(room.roomId) && !isPrimedRoom(room.roomId)) {
            SdkRuntime sdkRuntime = SdkRuntime.INSTANCE;
            RtcController rtc = SdkRuntime.requireRtc();
            if (rtc.isRoomActive(room.roomId)) {
                return true;
            }
            SdkRuntime sdkRuntime2 = SdkRuntime.INSTANCE;
            RtcController rtc2 = SdkRuntime.requireRtc();
            if (!Intrinsics.areEqual(rtc2.currentRoom, room.roomId)) {
                return false;
            }
            SdkRuntime sdkRuntime3 = SdkRuntime.INSTANCE;
            RtcController rtc3 = SdkRuntime.requireRtc();
            if (!rtc3.engineReady) {
                return false;
            }
            if (!(isPlaying(room.roomId) || SdkRuntime.requireRtc().isVideoReady())) {
                SdkRuntime sdkRuntime4 = SdkRuntime.INSTANCE;
                if (!SdkRuntime.requireRtc().streamActive) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Posts a JoinCommand with flag 1 for whatever room is current, which may be null.
     * playPreview's forced path posts the same command with flag 0.
     */
    public static void releaseCurrent() {
        SdkRuntime sdkRuntime = SdkRuntime.INSTANCE;
        RtcController rtc = SdkRuntime.requireRtc();
        String activeRoom = rtc.currentRoom;
        rtc.runOnMain(new JoinCommand(rtc, activeRoom, 1));
    }

    public static boolean isPreloaded(String str) {
        Intrinsics.checkNotNullParameter(str, "roomId");
        SdkRuntime sdkRuntime = SdkRuntime.INSTANCE;
        RtcController rtc = SdkRuntime.requireRtc();
        return rtc.roomRegistry.contains(str);
    }

    public static boolean isPrimedRoom(String str) {
        Intrinsics.checkNotNullParameter(str, "roomId");
        SdkRuntime sdkRuntime = SdkRuntime.INSTANCE;
        RtcController rtc = SdkRuntime.requireRtc();
        return rtc.isRoomAwaitingAudio(str);
    }

    public static boolean isRoomActiveOrPreloaded(String str) {
        Intrinsics.checkNotNullParameter(str, "roomId");
        return isPlaying(str) || isPreloaded(str);
    }

    public static boolean isActivePlaying(FeedRoom room) {
        Intrinsics.checkNotNullParameter(room, "room");
        SdkRuntime sdkRuntime = SdkRuntime.INSTANCE;
        // Both conditions must hold before isCurrentRoom is asked, so a room that is current while
        // the engine is not ready counts as not playing.
        if (!Intrinsics.areEqual(SdkRuntime.requireRtc().currentRoom, room.roomId) || !SdkRuntime.requireRtc().engineReady) {
            return false;
        }
        return isPlaying(room.roomId);
    }

    public static boolean isPlaying(String str) {
        Intrinsics.checkNotNullParameter(str, "roomId");
        SdkRuntime sdkRuntime = SdkRuntime.INSTANCE;
        return SdkRuntime.requireRtc().isCurrentRoom(str);
    }

    /**
     * Starts or resumes a room as the primary channel on the given texture; the flag, logged as
     * forcePrimary, bypasses the reuse paths. A missing credential, a blank app id or a null
     * texture each log and return without touching RTC state. Without the flag, an already active
     * room with ready engine and video is left alone. A connecting room is either switched in by
     * promoteToHost or, while awaiting audio, only recorded. Every other case ends in a rejoin.
     */
    public void playPreview(FeedRoom room, TextureView textureView, boolean z2) {
        Intrinsics.checkNotNullParameter(room, "room");
        if (!room.hasCredentials()) {
            BridgeLogger.warn("LivePlayer", "skip preview — missing rtc credentials room=" + room.roomId, null);
            return;
        }
        SdkRuntime sdkRuntime = SdkRuntime.INSTANCE;
        String str = SdkRuntime.requireTokenStore().agoraAppId;
        if (StringsKt.isBlank(str)) {
            BridgeLogger.error("LivePlayer", "agora appId missing", null);
            return;
        }
        if (textureView == null) {
            BridgeLogger.error("LivePlayer", "playPreview requires center slot TextureView room=" + room.roomId, null);
            return;
        }
        // Example: same room, engine ready and video ready returns at once. Same room, engine
        // ready and no video logs the rejoin note and falls through to the join below.
        if (!z2 && Intrinsics.areEqual(this.activeRoomId, room.roomId)) {
            SdkRuntime sdkRuntime2 = SdkRuntime.INSTANCE;
            RtcController rtc = SdkRuntime.requireRtc();
            if (rtc.engineReady) {
                SdkRuntime sdkRuntime3 = SdkRuntime.INSTANCE;
                RtcController rtc2 = SdkRuntime.requireRtc();
                if (rtc2.isVideoReady()) {
                    BridgeLogger.debug("LivePlayer", "already playing room=" + room.roomId);
                    return;
                }
                BridgeLogger.debug("LivePlayer", "rejoin preview room=" + room.roomId + " (joined but no video surface)");
            }
        }
        // When the connecting room is also active and promoteToHost succeeds, it becomes active,
        // the switch is reported and the texture is attached with no join. A room awaiting audio
        // is only recorded as active, and no join starts here.
        if (!z2 && SdkRuntime.requireRtc().isRoomConnecting(room.roomId)) {
            SdkRuntime sdkRuntime4 = SdkRuntime.INSTANCE;
            RtcController rtc3 = SdkRuntime.requireRtc();
            if (rtc3.isRoomActive(room.roomId)) {
                RtcController rtc4 = SdkRuntime.requireRtc();
                if (rtc4.promoteToHost(room.roomId)) {
                    this.activeRoomId = room.roomId;
                    EventReporter.markSwitch(room.roomId, true);
                    attachSurface(room, textureView);
                    BridgeLogger.debug("LivePlayer", "playPreview switch_sub room=" + room.roomId);
                    return;
                }
            }
            SdkRuntime sdkRuntime5 = SdkRuntime.INSTANCE;
            RtcController rtc5 = SdkRuntime.requireRtc();
            if (rtc5.isRoomAwaitingAudio(room.roomId)) {
                BridgeLogger.debug("LivePlayer", "playPreview wait dual room=" + room.roomId);
                this.activeRoomId = room.roomId;
                return;
            }
        }
        // The forced path posts a JoinCommand with flag 0 for this room before rejoin is called
        // below.
        if (z2) {
            SdkRuntime sdkRuntime6 = SdkRuntime.INSTANCE;
            RtcController rtc6 = SdkRuntime.requireRtc();
            String roomId = room.roomId;
            Intrinsics.checkNotNullParameter(roomId, "roomId");
            rtc6.runOnMain(new JoinCommand(rtc6, roomId, 0));
        }
        BridgeLogger.debug("LivePlayer", "playPreview room=" + room.roomId + " channel=" + room.channel + " texture=" + textureView.getWidth() + "x" + textureView.getHeight() + " available=" + textureView.isAvailable() + " forcePrimary=" + z2);
        // activeRoomId is set before the join, so a later non-forced call for the same room goes
        // through the reuse checks above.
        this.activeRoomId = room.roomId;
        SdkRuntime sdkRuntime7 = SdkRuntime.INSTANCE;
        RtcController rtc7 = SdkRuntime.requireRtc();
        String roomId2 = room.roomId;
        String channel = room.channel;
        String token = room.token;
        int rtcUid = room.uid;
        int i = room.slot;
        Intrinsics.checkNotNullParameter(roomId2, "roomId");
        rtc7.log("RTC_PREVIEW_START room=" + roomId2 + " ch=" + channel);
        // The texture is stored as the controller's external view. rejoin then gets the room's
        // uid, slot, channel and token together with the app id read above.
        rtc7.externalView = textureView;
        rtc7.rejoin(rtcUid, i, roomId2, channel, token, str);
    }

    /**
     * Warms a room ahead of its page on a second connection, reporting a skip reason and returning
     * whenever it cannot or need not start. The checks run in order: credentials, texture, app id,
     * already the ready primary, already preloaded, already connecting. The last two still bind
     * the texture to the room's remote view, with true for a preloaded room and false for a
     * connecting one. Otherwise the preload session timing is updated, the start is logged and a
     * PreloadCommand is posted.
     */
    public static void preloadNext(FeedRoom room, TextureView textureView, String str) {
        Intrinsics.checkNotNullParameter(room, "room");
        Intrinsics.checkNotNullParameter(str, "source");
        if (!room.hasCredentials()) {
            EventReporter.reportSkip(room.roomId, "no_credentials");
            return;
        }
        if (textureView == null) {
            EventReporter.reportSkip(room.roomId, "no_texture");
            return;
        }
        SdkRuntime sdkRuntime = SdkRuntime.INSTANCE;
        String str2 = SdkRuntime.requireTokenStore().agoraAppId;
        if (StringsKt.isBlank(str2)) {
            EventReporter.reportSkip(room.roomId, "no_app_id");
            return;
        }
        SdkRuntime sdkRuntime2 = SdkRuntime.INSTANCE;
        RtcController rtc = SdkRuntime.requireRtc();
        if (Intrinsics.areEqual(rtc.currentRoom, room.roomId)) {
            SdkRuntime sdkRuntime3 = SdkRuntime.INSTANCE;
            RtcController rtc2 = SdkRuntime.requireRtc();
            if (rtc2.engineReady) {
                EventReporter.reportSkip(room.roomId, "already_active");
                return;
            }
        }
        SdkRuntime sdkRuntime4 = SdkRuntime.INSTANCE;
        RtcController rtc3 = SdkRuntime.requireRtc();
        String roomId = room.roomId;
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        if (rtc3.roomRegistry.contains(roomId)) {
            SdkRuntime sdkRuntime5 = SdkRuntime.INSTANCE;
            RtcController rtc4 = SdkRuntime.requireRtc();
            String str3 = room.roomId;
            Intrinsics.checkNotNullParameter(str3, "roomId");
            rtc4.bindRemoteView(str3, textureView, true);
            EventReporter.reportSkip(room.roomId, "already_ready");
            return;
        }
        SdkRuntime sdkRuntime6 = SdkRuntime.INSTANCE;
        RtcController rtc5 = SdkRuntime.requireRtc();
        if (rtc5.isRoomConnecting(room.roomId)) {
            SdkRuntime sdkRuntime7 = SdkRuntime.INSTANCE;
            RtcController rtc6 = SdkRuntime.requireRtc();
            rtc6.bindRemoteView(room.roomId, textureView, false);
            EventReporter.reportSkip(room.roomId, "already_joining_or_joined");
            return;
        }
        // source was checked non-null at entry, so the string switch cannot throw. "drag_dir_1",
        // "idle" and "idle_next" give 2, "drag_dir_-1" and "idle_prev" give 0, and any other
        // source, such as "idle_warm_up", gives -1. The value appears only in the DUAL_PRELOAD log
        // line, while the command below uses room.slot.
        int slot = 2;
        switch (str) {
            case "drag_dir_1":
                break;
            case "idle":
                break;
            case "drag_dir_-1":
                slot = 0;
                break;
            case "idle_next":
                break;
            case "idle_prev":
                slot = 0;
                break;
            default:
                slot = -1;
                break;
        }
        String targetRoom = room.roomId;
        Intrinsics.checkNotNullParameter(targetRoom, "roomId");
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // a preload session is running when a start time and a room are recorded
        boolean hasSession = EventReporter.preloadStart > 0L && EventReporter.activeRoom.length() > 0;
        // With no session, the target becomes the session room, its start is now, and the
        // first-frame, render, phase and mark times go to zero. While a session runs for room A, a
        // preload of A only restarts the session start and first-frame time, and a preload of room
        // B changes none of these fields.
        if (!hasSession || targetRoom.equals(EventReporter.activeRoom)) {
            EventReporter.sessionRoom = targetRoom;
            EventReporter.sessionStart = elapsedRealtime;
            EventReporter.firstFrameTime = 0L;
            if (!hasSession) {
                EventReporter.renderStart = 0L;
                EventReporter.phaseStart = 0L;
                EventReporter.markTime = 0L;
                EventReporter.lastMark = 0L;
            }
        }
        StringBuilder sb = new StringBuilder("DUAL_PRELOAD start room=");
        sb.append(targetRoom);
        sb.append(" slot=");
        sb.append(slot);
        sb.append(" source=");
        sb.append(str);
        sb.append(" ");
        sb.append(EventReporter.describeState());
        EventReporter.log(sb.toString());
        EventReporter.log("RTC_PERF phase=preload_start seq=" + EventReporter.sequence + " room=" + targetRoom + " source=" + str + " t=" + elapsedRealtime);
        BridgeLogger.debug("LivePlayer", "preloadNext room=" + room.roomId + " channel=" + room.channel + " texture=" + textureView.getWidth() + "x" + textureView.getHeight() + " available=" + textureView.isAvailable() + " source=" + str);
        String nextRoom = room.roomId;
        Intrinsics.checkNotNullParameter(nextRoom, "roomId");
        StringBuilder sb2 = new StringBuilder("PLAYER_PRELOAD_NEXT room=");
        sb2.append(nextRoom);
        sb2.append(" ");
        sb2.append(EventReporter.describeState());
        EventReporter.log(sb2.toString());
        SdkRuntime sdkRuntime8 = SdkRuntime.INSTANCE;
        RtcController rtc7 = SdkRuntime.requireRtc();
        String roomId2 = room.roomId;
        String channel = room.channel;
        String token = room.token;
        int rtcUid = room.uid;
        String appId = str2;
        int i2 = room.slot;
        Intrinsics.checkNotNullParameter(roomId2, "roomId");
        // The room's uid, channel, token and slot travel inside the command with the app id, and
        // runOnMain runs it on the main thread.
        rtc7.runOnMain(new PreloadCommand(rtc7, roomId2, textureView, appId, rtcUid, channel, token, i2));
    }

    /**
     * Picks the binding by the room's RTC state. A room RTC is in, or one still connecting, gets a
     * remote-view binding with false. The current primary gets a DeferredAction posted on main. A
     * null texture or any other room changes nothing.
     */
    public static void attachSurface(FeedRoom room, TextureView textureView) {
        Intrinsics.checkNotNullParameter(room, "room");
        if (textureView != null) {
            String roomId = room.roomId;
            SdkRuntime sdkRuntime = SdkRuntime.INSTANCE;
            RtcController rtc = SdkRuntime.requireRtc();
            if (rtc.isInRoom(roomId)) {
                SdkRuntime sdkRuntime2 = SdkRuntime.INSTANCE;
                RtcController rtc2 = SdkRuntime.requireRtc();
                rtc2.bindRemoteView(roomId, textureView, false);
            } else {
                SdkRuntime sdkRuntime3 = SdkRuntime.INSTANCE;
                RtcController rtc3 = SdkRuntime.requireRtc();
                if (Intrinsics.areEqual(rtc3.currentRoom, roomId)) {
                    SdkRuntime sdkRuntime4 = SdkRuntime.INSTANCE;
                    RtcController rtc4 = SdkRuntime.requireRtc();
                    DeferredAction deferredAction = new DeferredAction(8, textureView, rtc4);
                    rtc4.runOnMain(deferredAction);
                } else {
                    SdkRuntime sdkRuntime5 = SdkRuntime.INSTANCE;
                    RtcController rtc5 = SdkRuntime.requireRtc();
                    if (rtc5.isRoomConnecting(roomId)) {
                        SdkRuntime sdkRuntime6 = SdkRuntime.INSTANCE;
                        RtcController rtc6 = SdkRuntime.requireRtc();
                        rtc6.bindRemoteView(roomId, textureView, false);
                    }
                }
            }
        }
    }

    /**
     * Tries to make a warm room the one that plays without a new join. A successful promoteToHost
     * wins. Otherwise the failed switch is reported, and the room must be the current primary with
     * a ready engine before it is accepted as playing, in the room or active. A false result, such
     * as for a room without credentials or behind another primary, leaves the join to the caller.
     */
    public boolean activatePreloaded(FeedRoom room) {
        Intrinsics.checkNotNullParameter(room, "room");
        if (!room.hasCredentials()) {
            return false;
        }
        SdkRuntime sdkRuntime = SdkRuntime.INSTANCE;
        RtcController rtc = SdkRuntime.requireRtc();
        if (rtc.promoteToHost(room.roomId)) {
            this.activeRoomId = room.roomId;
            EventReporter.markSwitch(room.roomId, true);
            BridgeLogger.debug("LivePlayer", "activatePreloaded switch_sub room=" + room.roomId);
            return true;
        }
        EventReporter.markSwitch(room.roomId, false);
        SdkRuntime sdkRuntime2 = SdkRuntime.INSTANCE;
        RtcController rtc2 = SdkRuntime.requireRtc();
        if (!Intrinsics.areEqual(rtc2.currentRoom, room.roomId)) {
            return false;
        }
        SdkRuntime sdkRuntime3 = SdkRuntime.INSTANCE;
        RtcController rtc3 = SdkRuntime.requireRtc();
        if (!rtc3.engineReady) {
            return false;
        }
        // activeRoomId is set before the last three checks, so it names this room even when the
        // method then returns false.
        this.activeRoomId = room.roomId;
        if (SdkRuntime.requireRtc().isCurrentRoom(room.roomId)) {
            BridgeLogger.debug("LivePlayer", "activatePreloaded hit room=" + room.roomId);
            return true;
        }
        SdkRuntime sdkRuntime4 = SdkRuntime.INSTANCE;
        RtcController rtc4 = SdkRuntime.requireRtc();
        if (rtc4.isInRoom(room.roomId)) {
            BridgeLogger.debug("LivePlayer", "activatePreloaded pending_frame room=" + room.roomId);
            return true;
        }
        SdkRuntime sdkRuntime5 = SdkRuntime.INSTANCE;
        RtcController rtc5 = SdkRuntime.requireRtc();
        if (rtc5.isRoomActive(room.roomId)) {
            BridgeLogger.debug("LivePlayer", "activatePreloaded pending_frame room=" + room.roomId);
            return true;
        }
        BridgeLogger.debug("LivePlayer", "activatePreloaded rejoin room=" + room.roomId + " (surface missing)");
        return false;
    }

    /**
     * Settles the pager on a room and returns true when the room was promoted or plays on the
     * primary channel. A ready room gets an early activatePreloaded, another primary that still
     * plays is reported as kept, and a failed promotion is tried again. Last, a room active in RTC
     * while another room is primary gets an ImSessionMap task posted and a promoteToHost attempt.
     * A settle report closes the call.
     */
    public boolean settleDualChannel(FeedRoom room) {
        Intrinsics.checkNotNullParameter(room, "room");
        SdkRuntime sdkRuntime = SdkRuntime.INSTANCE;
        RtcController rtc = SdkRuntime.requireRtc();
        String primaryBefore = rtc.currentRoom;
        // A null primary becomes an empty string, used only in the final report's detail text.
        if (primaryBefore == null) {
            primaryBefore = "";
        }
        boolean promoted = false;
        if (isRoomReady(room)) {
            promoted = activatePreloaded(room);
        }
        String targetRoom = room.roomId;
        SdkRuntime sdkRuntime2 = SdkRuntime.INSTANCE;
        RtcController rtc2 = SdkRuntime.requireRtc();
        String primary = rtc2.currentRoom;
        SdkRuntime sdkRuntime3 = SdkRuntime.INSTANCE;
        RtcController rtc3 = SdkRuntime.requireRtc();
        boolean targetInExternal = rtc3.isRoomConnecting(targetRoom);
        // Another room is primary and still plays: it is kept, and the keep is reported with the
        // next-room id, or an empty string, before any further attempt.
        if (primary != null && !primary.equals(targetRoom)) {
            SdkRuntime sdkRuntime4 = SdkRuntime.INSTANCE;
            RtcController rtc4 = SdkRuntime.requireRtc();
            boolean primaryPlaying = rtc4.isCurrentRoom(primary);
            if (primaryPlaying) {
                StringBuilder sb = new StringBuilder("prepareSettle keep stale primary=");
                sb.append(primary);
                sb.append(" target=");
                sb.append(targetRoom);
                sb.append(" targetInEx=");
                sb.append(targetInExternal);
                sb.append(" until physical target frame");
                BridgeLogger.debug("LivePlayer", sb.toString());
                SdkRuntime sdkRuntime5 = SdkRuntime.INSTANCE;
                RtcController rtc5 = SdkRuntime.requireRtc();
                String nextRoom = rtc5.nextRoomId();
                if (nextRoom == null) {
                    nextRoom = "";
                }
                EventReporter.reportSettle("prepare_settle_keep", null, 0, targetRoom, primary, nextRoom, true, false, "action=join_or_promote_ex targetInEx=" + targetInExternal, 326);
            }
        }
        if (!promoted) {
            // For a room that was not ready this is the first attempt; for a ready room whose
            // first attempt failed it is the second.
            promoted = activatePreloaded(room);
        }
        if (!promoted && !isPlaying(room.roomId)) {
            SdkRuntime sdkRuntime6 = SdkRuntime.INSTANCE;
            RtcController rtc6 = SdkRuntime.requireRtc();
            String primaryBefore2 = rtc6.currentRoom;
            SdkRuntime sdkRuntime7 = SdkRuntime.INSTANCE;
            RtcController rtc7 = SdkRuntime.requireRtc();
            boolean targetInExternal2 = rtc7.isRoomActive(room.roomId);
            // Example: the target is active in RTC and room X is primary, so the task and
            // promoteToHost run. With no primary, or X equal to the target, nothing more is tried.
            if (targetInExternal2 && primaryBefore2 != null && !primaryBefore2.equals(room.roomId)) {
                BridgeLogger.debug("LivePlayer", "settleDualChannel stale primary=" + primaryBefore2 + " target=" + room.roomId + " — keep Ex + switch_sub");
                SdkRuntime sdkRuntime8 = SdkRuntime.INSTANCE;
                RtcController rtc8 = SdkRuntime.requireRtc();
                // The SettleCommand is queued on main; the promotion below runs on main after it.
                rtc8.runOnMain(new ImSessionMap(4, rtc8));
                SdkRuntime sdkRuntime9 = SdkRuntime.INSTANCE;
                RtcController rtc9 = SdkRuntime.requireRtc();
                if (rtc9.promoteToHost(room.roomId)) {
                    this.activeRoomId = room.roomId;
                    EventReporter.markSwitch(room.roomId, true);
                    promoted = true;
                }
            }
        }
        String targetRole = primaryBefore;
        SdkRuntime sdkRuntime10 = SdkRuntime.INSTANCE;
        RtcController rtc10 = SdkRuntime.requireRtc();
        String primary2 = rtc10.currentRoom;
        if (primary2 == null) {
            primary2 = "";
        }
        SdkRuntime sdkRuntime11 = SdkRuntime.INSTANCE;
        RtcController rtc11 = SdkRuntime.requireRtc();
        String nextRoom2 = rtc11.nextRoomId();
        String nextRole = nextRoom2 == null ? "" : nextRoom2;
        SdkRuntime sdkRuntime12 = SdkRuntime.INSTANCE;
        RtcController rtc12 = SdkRuntime.requireRtc();
        String primary3 = rtc12.currentRoom;
        // The two booleans reported are whether the current primary plays and whether the target
        // plays, both read after all attempts.
        boolean targetInExternal3 = primary3 != null ? isPlaying(primary3) : false;
        boolean promoted2 = isPlaying(room.roomId);
        String str = "promoted=" + promoted + " primaryBefore=" + targetRole + " warms=" + SdkRuntime.requireRtc().roomRegistry.warmCount();
        EventReporter.reportSettle("settle_dual_channel", null, 0, targetRoom, primary2, nextRole, targetInExternal3, promoted2, str, 70);
        // Playing counts as success without a promotion, for example when the target already plays
        // on the primary channel.
        if (promoted || isPlaying(room.roomId)) {
            return true;
        }
        return false;
    }

    /**
     * Forgets the active room and the external view, advances the join generation, and posts a
     * GateFlagTask with the opposite of the gate flag read first. With activeRoomId null, the next
     * non-forced playPreview skips its already-playing check.
     */
    public void reset() {
        this.activeRoomId = null;
        SdkRuntime sdkRuntime = SdkRuntime.INSTANCE;
        RtcController rtc = SdkRuntime.requireRtc();
        boolean gate = rtc.gateEnabled;
        rtc.externalView = null;
        rtc.nextJoinGeneration();
        rtc.runOnMain(new GateFlagTask(rtc, !gate, 3));
    }

    /** The name the feed controller uses for {@link #attachSurface}. */
    public static void bindSurface(FeedRoom room, TextureView textureView) {
        attachSurface(room, textureView);
    }

    /** The name the pager-settle handler uses for {@link #isActivePlaying}. */
    public static boolean isRoomActive(FeedRoom room) {
        return isActivePlaying(room);
    }

    /** The name the feed controller uses for {@link #playPreview}. */
    public void startPreview(FeedRoom room, TextureView textureView, boolean force) {
        playPreview(room, textureView, force);
    }

    /** The name the stream settler uses for {@link #activatePreloaded}: promotes a warm room. */
    public boolean promote(FeedRoom room) {
        return activatePreloaded(room);
    }

    /** Loads the covers of the rooms around the current page into Glide's cache. */
    public static void prefetchCovers(List<String> covers, int index) {
        // With no app context nothing is loaded; otherwise each URL in the list is handed to
        // Glide's preload.
        Context context = SdkRuntime.INSTANCE.getAppContext();
        if (context == null) {
            return;
        }
        for (String cover : covers) {
            Glide.with(context).load(cover).preload();
        }
    }

    /** Warms the room's stream ahead of its page: the preload path, which reports why it waits. */
    public void warmUp(FeedRoom room) {
        // With no texture, preloadNext reports no_texture for a room with credentials, or
        // no_credentials otherwise, and returns before any RTC work.
        preloadNext(room, null, "idle_warm_up");
    }

    /** A room is playable once its stream is warm for it: active, preloaded or primed. */
    public static boolean isPlayable(FeedRoom room) {
        return isRoomReady(room);
    }

    /** The room's live stream is playing (its video is ready on the primary channel). */
    public static boolean isLiveStream(String roomId) {
        return isPlaying(roomId);
    }

    /** The name the room upgrade uses for {@link #activatePreloaded}: a warm room takes over. */
    public void prepare(FeedRoom room) {
        // The result of activatePreloaded is not passed on.
        activatePreloaded(room);
    }

    /** The name the exit to feed uses for {@link #playPreview}: the room goes back on a page texture. */
    public void attach(FeedRoom room, TextureView textureView, boolean force) {
        playPreview(room, textureView, force);
    }

    /** Stops all playback: the current room and every warm connection are left, then the state resets. */
    public void stop() {
        // The JoinCommand for the current room is posted before reset posts its gate task.
        releaseCurrent();
        reset();
    }

    /** Drops the room's warm connection; the room RTC plays as primary is left alone. */
    public void release(FeedRoom room) {
        RtcController rtc = SdkRuntime.requireRtc();
        String roomId = room.roomId;
        // The checks and the leave run together inside the posted task, so the room's state is
        // read when the task runs. The engine must be an RtcEngineEx, and the current primary is
        // never left.
        rtc.runOnMain(() -> {
            RtcEngineEx ex = rtc.engine instanceof RtcEngineEx ? (RtcEngineEx) rtc.engine : null;
            if (ex != null && rtc.roomRegistry.hasRoom(roomId) && !roomId.equals(rtc.currentRoom)) {
                rtc.roomRegistry.leave(ex, roomId, "feed_release");
            }
            return Unit.INSTANCE;
        });
    }
}
