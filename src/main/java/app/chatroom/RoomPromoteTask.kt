/*
 * Holds four untyped arguments and a kind and, when invoked, runs one of three actions. Kind 0
 * logs the chat client in with a user name and token, after logging out any current user. Kind 1
 * promotes a room's joined secondary RTC connection to primary, then rebuilds the controller's
 * room state from the registry snapshot. Kind 2 reports a cancelled live room entry and either
 * exits to the feed or refreshes screen capture state. Kind 1 reports success through a
 * Ref.BooleanRef passed as token, kind 0 through ChatCallback. Every known kind returns Unit, and
 * any other kind throws.
 */
package app.chatroom

import app.live.capture.PendingEntry
import com.zb.live.sdk.LiveContainerFragment
import io.agora.chat.ChatClient
import io.agora.rtc2.RtcEngineEx
import live.rtc.JoinState
import live.rtc.RtcController
import watchdog.JoinTimeoutRunnable
import kotlin.jvm.internal.Ref

class RoomPromoteTask(
    val owner: Any?,
    val roomKey: Any?,
    val token: Any?,
    val callback: Any?,
    val kind: Int,
) : () -> Any {

    /**
     * Builds a kind 0 task in which userName becomes roomKey, the value the login branch passes as
     * the user name.
     */
    constructor(
        service: RoomHistoryFetcher,
        userName: String,
        token: String,
        callback: ChatCallback,
        manager: ImManager,
    ) : this(service, userName, token, callback, 0)

    override fun invoke(): Any = when (kind) {
        0 -> {
            val resultCallback = callback as ChatCallback

            var thrown: Throwable? = null
            try {
                // A failure while reading the current user counts as no user, so logout is
                // skipped. A non-blank current user is logged out before the new login.
                val currentUser = runCatching {
                    ChatClient.getInstance().currentUser
                }.getOrDefault(null)
                if (!currentUser.isNullOrBlank()) {
                    ChatClient.getInstance().logout(false)
                }
                ChatClient.getInstance().loginWithToken(
                    roomKey as String,
                    token as String,
                    ChatLoginListener(resultCallback),
                )
            } catch (throwable: Throwable) {
                // Errors are held and handled after the try, so only a synchronous throw from
                // logout or login yields -1. Asynchronous login results go through
                // ChatLoginListener.
                thrown = throwable
            }

            if (thrown != null) {
                ImManager.logError("loginWithToken throw", thrown)
                resultCallback.onResult(-1)
            }
            Unit
        }
        1 -> {
            val controller = owner as RtcController
            val room = roomKey as String
            val engine = callback as RtcEngineEx
            // These values are captured before any registry or controller change.
            // shouldTouchDefault is true only when rtcConnection is null, the engine is ready and
            // the controller is on another room. remoteUid is snapshotted now because it is
            // overwritten later from the slot.
            val shouldTouchDefault = controller.rtcConnection == null &&
                controller.engineReady &&
                controller.currentRoom != room
            val defaultUidSnapshot = if (shouldTouchDefault) controller.remoteUid else 0
            val attached = token as Ref.BooleanRef

            // Promote the warm secondary connection of this room to the primary one.
            val registry = controller.roomRegistry
            val log = registry.logger
            var promoted = false
            // Promotion has three failure exits: no slot, a slot not JOINED, or no canvas for the
            // slot. Each logs RTC_PROMOTE_FAIL and leaves promoted false.
            val roomSlot = registry.slots[room]
            if (roomSlot == null) {
                log.invoke("RTC_PROMOTE_FAIL reason=no_slot room=$room")
            } else {
                val connection = roomSlot.connection
                if (roomSlot.state != JoinState.JOINED) {
                    log.invoke("RTC_PROMOTE_FAIL reason=not_joined room=$room")
                } else if (registry.canvasFor(roomSlot) == null) {
                    log.invoke("RTC_PROMOTE_FAIL reason=no_canvas room=$room")
                } else {
                    registry.engine = engine
                    registry.markInUse(room)
                    // When the room is already primary, active and subscribed, only the engine is
                    // attached and audio follows playbackActive. No demotion, uid fallback or uid
                    // binding happens on this path.
                    if (registry.primaryRoom == room && roomSlot.active && roomSlot.subscribed) {
                        registry.attachEngine(engine)
                        if (!registry.playbackActive) {
                            registry.muteAudio(engine, roomSlot, "feed_hide_active")
                            registry.applyAudioState(engine, roomSlot, false, "feed_hide_active")
                            log.invoke(
                                "RTC_PROMOTE_SECONDARY room=$room uid=${roomSlot.uid}" +
                                    " mode=already_active_paused frame=${if (roomSlot.frameRendered) 1 else 0}" +
                                    " audio=0",
                            )
                        } else {
                            log.invoke(
                                "RTC_PROMOTE_SECONDARY room=$room uid=${roomSlot.uid}" +
                                    " mode=already_active frame=${if (roomSlot.frameRendered) 1 else 0}" +
                                    " audio=1",
                            )
                            log.invoke("RTC_AUDIO_READY room=$room uid=${roomSlot.uid} via=already_active")
                        }
                    } else {
                        // On the switch path the previous primary is muted first. The loop then
                        // mutes every other slot that is subscribed or has a nonzero uid, and it
                        // skips the previous primary because it was handled just above.
                        val previousPrimary = registry.primaryRoom
                        if (!previousPrimary.isNullOrEmpty() && previousPrimary != room) {
                            val previousSlot = registry.slots[previousPrimary]
                            if (previousSlot != null) {
                                registry.muteAudio(engine, previousSlot, "demote_warm")
                                registry.applyAudioState(engine, previousSlot, false, "demote_warm")
                                log.invoke(
                                    "RTC_SWITCH_SUB demote_warm room=$previousPrimary uid=${previousSlot.uid}",
                                )
                            }
                        }
                        for ((key, value) in registry.slots) {
                            if (key != room && key != previousPrimary && (value.subscribed || value.uid != 0)) {
                                registry.muteAudio(engine, value, "demote_warm")
                                registry.applyAudioState(engine, value, false, "demote_warm")
                            }
                        }
                        // A slot without a remote uid falls back to its host uid. If both are 0,
                        // the video unmute, the per-uid audio unmute and bindUid are all skipped.
                        if (roomSlot.uid == 0) {
                            val fallbackUid = roomSlot.hostUid
                            if (fallbackUid != 0) {
                                roomSlot.uid = fallbackUid
                            }
                        }
                        // Audio is enabled only when a frame has rendered and playback is active.
                        // For example, frameRendered true with playbackActive false mutes the slot
                        // with reason switch_sub_wait_frame.
                        val withAudio = roomSlot.frameRendered && registry.playbackActive
                        registry.applyAudioState(engine, roomSlot, withAudio, "switch_sub")
                        val videoUid = roomSlot.uid
                        if (videoUid != 0) {
                            runCatching {
                                engine.muteRemoteVideoStreamEx(videoUid, false, connection)
                            }
                        }
                        if (withAudio) {
                            val audioUid = roomSlot.uid
                            if (audioUid != 0) {
                                runCatching {
                                    engine.muteRemoteAudioStreamEx(audioUid, false, connection)
                                }
                                registry.setVolume(engine, roomSlot, 100, "switch_sub")
                            }
                            runCatching {
                                engine.muteAllRemoteAudioStreamsEx(false, connection)
                            }
                        } else {
                            registry.muteAudio(engine, roomSlot, "switch_sub_wait_frame")
                        }
                        val boundUid = roomSlot.uid
                        if (boundUid != 0) {
                            registry.bindUid(roomSlot, boundUid)
                        }
                        // The promoted room becomes primary, so a later promotion of another room
                        // reads it as previousPrimary and demotes it.
                        registry.primaryRoom = room
                        log.invoke(
                            "RTC_PROMOTE_SECONDARY room=$room uid=${roomSlot.uid}" +
                                " mode=switch_sub primaryWas=${previousPrimary ?: ""}" +
                                " frame=${if (roomSlot.frameRendered) 1 else 0}" +
                                " audio=${if (withAudio) 1 else 0}",
                        )
                        if (withAudio) {
                            log.invoke("RTC_AUDIO_READY room=$room uid=${roomSlot.uid} via=switch_sub_warm")
                        }
                    }
                    promoted = true
                }
            }
            // The outcome is written to the shared BooleanRef for the caller. Only success goes on
            // to rebuild controller state.
            attached.element = promoted

            if (attached.element) {
                // Controller fields are copied from a snapshot of the slot. If the snapshot is
                // null, the controller is left unchanged even though promotion succeeded.
                val slot = controller.roomRegistry.snapshot(room)
                if (slot != null) {
                    controller.resetRoomState()
                    controller.currentRoom = slot.roomId
                    controller.channel = slot.channel
                    controller.hostUid = slot.hostUid
                    controller.onRoomInfoChanged()
                    controller.remoteUid = slot.remoteUid
                    controller.setRemoteView(slot.textureView)
                    controller.primaryView = slot.textureView
                    controller.refreshOverlay()
                    controller.engineReady = true
                    controller.hostLost = false
                    controller.rebindPending = false
                    controller.rtcConnection = slot.connection
                    controller.joinDeferred = false
                    // The default connection is silenced using the uid snapshotted before the
                    // switch. Otherwise, if the default was already silenced, silencing is
                    // reapplied with the current defaultUid.
                    if (shouldTouchDefault) {
                        controller.silenceDefault(defaultUidSnapshot, "after_ex_promote")
                    } else if (controller.defaultSilenced) {
                        controller.silenceDefault(
                            controller.defaultUid,
                            "reaffirm_after_ex_switch",
                        )
                    }
                    // Chooses the uid whose video mute is cleared on the default engine: the
                    // slot's remote uid, or defaultUid when that is 0. The run block assigns
                    // exemptUid as a side effect. Nothing happens when both uids are 0 or the
                    // engine is null.
                    var exemptUid = slot.remoteUid
                    val liveEngine = controller.engine
                    if (liveEngine != null && (exemptUid != 0 || run {
                            exemptUid = controller.defaultUid
                            exemptUid != 0
                        })
                    ) {
                        runCatching {
                            liveEngine.muteRemoteVideoStream(exemptUid, false)
                        }
                        controller.log(
                            "RTC_CLEAR_DEFAULT_VIDEO_MUTE uid=$exemptUid " +
                                "lingering=${if (controller.defaultSilenced) 1 else 0}",
                        )
                    }
                    controller.roomRegistry.attachEngine(engine)
                    RtcController.applyRemoteGate(controller, "ex_promote")
                    // If a first frame was already seen and a remote uid exists, the controller is
                    // marked live at once and onFirstFrame fires with that uid.
                    if (slot.firstFrame && slot.remoteUid != 0) {
                        val targetUid = slot.remoteUid
                        controller.streamActive = true
                        controller.remoteReady = true
                        controller.firstFrameSeen = true
                        controller.canvasBound = true
                        controller.onFirstFrame?.invoke(targetUid)
                    } else {
                        controller.streamActive = false
                        controller.remoteReady = false
                        controller.firstFrameSeen = false
                        controller.canvasBound = slot.remoteUid != 0
                        controller.cancelPendingJoin()
                        // The timeout carries the join generation read after cancelPendingJoin and
                        // fires after 15000 ms on the main handler. The rebind target falls back
                        // from remote uid to host uid to 0; for example, remoteUid 0 and hostUid
                        // 42 targets 42.
                        val generation = controller.joinGeneration.get()
                        val timeout = JoinTimeoutRunnable(generation, controller)
                        controller.joinTimeout = timeout
                        controller.mainHandler.postDelayed(timeout, 15000L)
                        val targetUid = when {
                            slot.remoteUid != 0 -> slot.remoteUid
                            slot.hostUid != 0 -> slot.hostUid
                            else -> 0
                        }
                        RtcController.scheduleRebind(controller, room, targetUid)
                    }
                }
            }
            Unit
        }
        2 -> {
            val fragment = owner as LiveContainerFragment
            val sessionId = roomKey as String
            val reason = token as String
            val snapshot = callback as PendingEntry
            val bridge = fragment.bridge
            // The cancellation is emitted to the bridge with the entry id and reason before the
            // task decides how to leave.
            bridge.emitEvent(
                "live_room_entry_cancelled",
                mapOf(
                    "entryId" to sessionId,
                    "message" to reason,
                ),
            )
            // A submitted entry exits to the feed through the room coordinator, and that call is
            // skipped when the coordinator is null. An unsubmitted entry only refreshes screen
            // capture state.
            if (snapshot.submitted) {
                fragment.roomCoordinator?.exitToFeed(true, false, true)
            } else {
                fragment.updateScreenCaptureState()
            }
            Unit
        }
        else -> throw IllegalArgumentException("RoomPromoteTask kind $kind: library lambda, see ChatLibraryLambdas")
    }

}
