/*
 * Bundles many small deferred actions into one zero-argument function, where invoke switches on
 * kind, casts target and argument to whatever that branch needs, and acts on them. A kind paired
 * with the wrong target or argument types therefore fails with ClassCastException only when the
 * action runs. Kinds 0 and the default branch answer a yes/no check as a Boolean. Kind 1 returns
 * whatever the token store returns, and every other kind returns Unit. The two extra constructors
 * fix kind 6 (joining a chat room) and kind 4 (running an action only while the room state is
 * attached).
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import app.account.ImTokenResult;
import app.bridge.adapters.LiveRoomController;
import app.budget.Budget;
import app.chatroom.ImManager;
import app.chatroom.ImRoomAction;
import app.chatroom.ImRoomEvent;
import app.chatroom.ImRoomInfo;
import app.chatroom.ImRoomState;
import app.event.EventTarget;
import app.feed.RoomFeedController;
import app.handler.PayloadHandler;
import app.holder.HandlerHolder;
import app.keys.LookupKey;
import app.live.capture.LiveRecommendRetryTask;
import app.live.capture.LiveContainerEventHandler;
import app.live.capture.SnapshotOverlayController;
import app.payload.Payload;
import app.table.LookupTable;
import app.tracking.Tracker;
import com.zb.live.sdk.LiveContainerFragment;
import io.agora.chat.ChatClient;
import live.rtc.RtcController;

/**
 * 依 kind 分派的無參數動作，持有目標與引數。
 */
public final class DeferredAction extends Lambda implements Function0 {
    /**
     * Input for the chosen branch, such as a room id, event, view or nested action. Its type
     * depends on kind.
     */
    public final Object argument;
    /**
     * Object the branch acts on. Branch 8 casts it to TextureView, so for that kind it is the view
     * rather than the controller.
     */
    public final Object target;
    public final int kind;

    public DeferredAction(int kind, Object target, Object argument) {
        // Arity 0 matches Function0, so invoke takes no arguments.
        super(0);
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                SdkRuntime runtime = SdkRuntime.INSTANCE;
                // True only when the RTC controller's current room equals the argument room id.
                // areEqual compares nulls without throwing.
                return Boolean.valueOf(Intrinsics.areEqual(SdkRuntime.requireRtc().currentRoom, (String) this.argument));
            case 1:
                // Copies expiry, app key, user id and token from the fetched result into the
                // session's token store.
                return ((RoomCredentialRequest) this.target).session.tokenStore.updateChatCredentials(
                        ((ImTokenResult) this.argument).expireAt, ((ImTokenResult) this.argument).appKey, ((ImTokenResult) this.argument).userId, ((ImTokenResult) this.argument).token);
            case 2:
                final ImRoomState imRoomState = (ImRoomState) this.target;
                long version = imRoomState.version;
                // Bumps the version before the event is applied and saturates instead of wrapping,
                // so Long.MAX_VALUE stays Long.MAX_VALUE rather than turning negative.
                imRoomState.version = version != Long.MAX_VALUE ? 1L + version : Long.MAX_VALUE;
                ImRoomState.apply(imRoomState, (ImRoomEvent) this.argument);
                return Unit.INSTANCE;
            case 3:
                ImRoomInfo pendingRoom = ((ImRoomState) this.target).pendingRoom;
                ImRoomInfo info = (ImRoomInfo) this.argument;
                // Clears and removes the room only if it is still the pending one. A newer pending
                // room that replaced it is left untouched.
                if (Intrinsics.areEqual(pendingRoom, info)) {
                    ((ImRoomState) this.target).pendingRoom = null;
                    ((ImRoomState) this.target).remove(info, -2);
                }
                return Unit.INSTANCE;
            case 4:
                // Once the state is detached the wrapped action is dropped silently.
                if (!((ImRoomState) this.target).detached) {
                    ((Function0) this.argument).invoke();
                }
                return Unit.INSTANCE;
            case 5:
                Budget budget = (Budget) this.target;
                // The budget's state is cast to ImRoomState, so this kind relies on the budget
                // holding that state type.
                budget.enqueue(new ImRoomAction((String) this.argument, (ImRoomState) budget.state));
                return Unit.INSTANCE;
            case 6:
                EventTarget eventTarget = (EventTarget) this.target;
                try {
                    // The async outcome goes to the LiveRoomController built with kind 10 around
                    // the same event target.
                    ChatClient.getInstance().chatroomManager().joinChatRoom(
                            (String) this.argument, new LiveRoomController(10, (EventTarget) this.target));
                } catch (Throwable th) {
                    ImManager.logError("joinChatRoom throw", th);
                    th.getMessage();
                    eventTarget.fail(-1);
                }
                return Unit.INSTANCE;
            case 7:
                RtcController rtcController = (RtcController) this.target;
                ViewGroup viewGroup = (ViewGroup) this.argument;
                rtcController.rootView = viewGroup;
                View fallback = rtcController.fallbackContainer;
                // The fallback container is created once, full size (-1 is MATCH_PARENT) and
                // transparent (color 0), and is then reused across root views.
                if (fallback == null) {
                    FrameLayout frameLayout = new FrameLayout(viewGroup.getContext());
                    frameLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
                    frameLayout.setBackgroundColor(0);
                    rtcController.fallbackContainer = frameLayout;
                } else {
                    // An existing container is first detached from its old parent, because addView
                    // throws IllegalStateException for a view that already has a parent.
                    ViewParent parent = fallback.getParent();
                    ViewGroup viewGroup2 = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                    if (viewGroup2 != null) {
                        viewGroup2.removeView(fallback);
                    }
                }
                // The new root is emptied so the fallback container becomes its only child.
                viewGroup.removeAllViews();
                viewGroup.addView(rtcController.fallbackContainer);
                return Unit.INSTANCE;
            case 8:
                // A null view does nothing. Otherwise the view is stored, and it is rebound only
                // when the engine is ready and a remote uid is known (uid 0 means none).
                if (((TextureView) this.target) != null) {
                    RtcController rtcController2 = (RtcController) this.argument;
                    rtcController2.externalView = ((TextureView) this.target);
                    int uid = rtcController2.remoteUid;
                    if (rtcController2.engineReady && uid != 0) {
                        ((RtcController) this.argument).log("RTC_REATTACH_FEED room=" + (((RtcController) this.argument).currentRoom != null ? ((RtcController) this.argument).currentRoom : "") + ' ' + ((TextureView) this.target).getWidth() + 'x' + ((TextureView) this.target).getHeight());
                        RtcController rtcController3 = (RtcController) this.argument;
                        // A live connection with an active stream and a first frame already seen
                        // keeps its pipeline and only swaps the view. Any other state marks a
                        // rebind and re-runs remote video setup from scratch.
                        if (!(rtcController3.rtcConnection != null && rtcController3.firstFrameSeen && rtcController3.streamActive)) {
                            rtcController3.rebindPending = true;
                            rtcController3.canvasBound = false;
                            rtcController3.setupRemoteVideo(uid, true);
                            ((RtcController) this.argument).refreshOverlay();
                            RtcController rtcController4 = (RtcController) this.argument;
                            // 已有遠端 uid 且可通知時，回報給監聽者
                            if (uid != 0 && rtcController4.canNotifyReady()) {
                                // The listener receives the uid only after setup and the overlay
                                // refresh.
                                LiveContainerEventHandler readyListener = rtcController4.onRemoteVideo;
                                if (readyListener != null) {
                                    readyListener.invoke(uid);
                                }
                            }
                        } else {
                            rtcController3.setRemoteView((TextureView) this.target);
                            ((RtcController) this.argument).refreshOverlay();
                            String str = ((RtcController) this.argument).currentRoom;
                            if (str != null) {
                                RtcController rtcController5 = (RtcController) this.argument;
                                TextureView textureView = (TextureView) this.target;
                                // If the registry already binds this view to the room, only the
                                // bound callback runs. Otherwise, or when no room is set, the
                                // canvas is bound anew.
                                if (rtcController5.roomRegistry.isBound(str, textureView, false)) {
                                    ((RtcController) this.argument).onCanvasBound((TextureView) this.target, uid);
                                } else {
                                    ((RtcController) this.argument).bindCanvas((TextureView) this.target, uid);
                                }
                            } else {
                                ((RtcController) this.argument).bindCanvas((TextureView) this.target, uid);
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            case 9:
                LiveContainerFragment liveContainerFragment = (LiveContainerFragment) this.target;
                View view = liveContainerFragment.getView();
                // A fragment without a view gets no retry. post runs the retry later on the view's
                // message queue rather than inline.
                if (view != null) {
                    view.post(new LiveRecommendRetryTask((RoomFeedController) this.argument, liveContainerFragment));
                }
                return Unit.INSTANCE;
            case 10:
                ((SnapshotOverlayController) this.target).snapshotAfterWeb = true;
                ((Function0) this.argument).invoke();
                return Unit.INSTANCE;
            case 11:
                ((PayloadHandler) ((HandlerHolder) this.target).handler).handle((Payload) this.argument);
                return Unit.INSTANCE;
            default:
                boolean exceeded = false;
                // Every kind outside 0–11 lands here. The result is true when the looked-up value
                // exceeds baseline + 100: with baseline 500, a value of 601 gives true and 600
                // gives false.
                if (((Number) ((LookupTable) ((Tracker) this.target).state.table).lookup(
                        (LookupKey) this.argument)).longValue() > ((Tracker) this.target).state.baseline() + 100L) {
                    exceeded = true;
                }
                return Boolean.valueOf(exceeded);
        }
    }

    /**
     * Fixes kind 6: the room id is the argument and the event target receives failures. The
     * ImManager parameter is not stored.
     */
    public DeferredAction(String roomId, ImManager imManager, EventTarget eventTarget) {
        super(0);
        this.kind = 6;
        this.argument = roomId;
        this.target = eventTarget;
    }

    /**
     * Fixes kind 4: the action runs only while the state is not detached.
     */
    public DeferredAction(ImRoomState imRoomState, Function0 action) {
        super(0);
        this.kind = 4;
        this.target = imRoomState;
        this.argument = action;
    }
}
