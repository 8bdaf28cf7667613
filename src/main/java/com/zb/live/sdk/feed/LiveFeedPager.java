/*
 * A vertical three-page pager over a list of live rooms. Three overlay views sit in slots 0
 * (previous), 1 (center) and 2 (next) around currentIndex, and all three are translated together
 * by dragOffset. Touch handling turns a vertical move past the touch slop into a drag, clamps the
 * offset, asks the controller once per gesture to preload the neighbor in the drag direction, and
 * on release animates to a full page or back to rest, handing a SettleCallback to the animation's
 * end listener. bindPage fills a slot's view from the room list. refreshPages then decides per
 * slot between live video and a cover, using the injected callbacks, and slotStates keeps each
 * slot's last decision so events are reported only on change. The listener is cast to
 * LiveRoomController, whose target is cast to RoomFeedController, and pages are first bound once
 * onSizeChanged sees a positive height.
 */
package com.zb.live.sdk.feed;

import app.bridge.adapters.LiveRoomController;

import kotlin.ranges.RangesKt;

import app.dispatch3.DispatchLambda;

import app.feed.AnimationEndListener;
import app.feed.AnimationUpdateListener;
import app.feed.CoverStyle;
import livefeed.CvOverlayView;
import app.feed.EventReporter;
import app.feed.FeedListener;
import app.feed.FeedRoom;
import app.feed.RoomFeedController;
import app.feed.SettleCallback;

import app.live.capture.FeedReportListener;
import app.live.capture.LiveContainerEventHandler;

import live.player.LivePlayerController;

import live.room.LiveMode;
import live.room.RoomCoordinator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.functions.Function0;

import app.logging.BridgeLogger;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import live.rtc.ViewDimmer;

import kotlin.text.StringsKt;


import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.zb.live.sdk.R;

import java.util.List;


public final class LiveFeedPager extends FrameLayout {
    public static final int PLACEHOLDER = 0;

    /**
     * The three page views, indexed by slot. slideToNext and slideToPrevious rotate this array, so
     * the view object in a slot changes while the children keep the order in which the constructor
     * added them to the FrameLayout.
     */
    public final CvOverlayView[] pageViews = {
            new CvOverlayView(getContext()),
            new CvOverlayView(getContext()),
            new CvOverlayView(getContext())
    };
    /**
     * Platform distance in pixels a pointer must travel before a move counts as a drag; the same
     * value decides whether a release is a tap.
     */
    public final int touchSlop = android.view.ViewConfiguration.get(getContext()).getScaledTouchSlop();
    /**
     * Incremented by every cancelAnimation. animateOffsetTo captures the value after its own
     * cancel and passes it to the end listener, so a stale animation end carries an older number
     * than the current one.
     */
    public final Ref.IntRef dragGeneration = new Ref.IntRef();
    // Cover state per slot: -1 undecided, 0 cover hidden, 1 cover shown
    public final int[] slotStates = {
            -1,
            -1,
            -1
    };

    /**
     * Full feed list. Slots look up currentIndex - 1, currentIndex and currentIndex + 1 through
     * getOrNull, so an index outside the list gives null and an empty slot rather than an
     * exception.
     */
    public List<FeedRoom> rooms = CollectionsKt.emptyList();

    public FeedListener listener;

    /**
     * Index into rooms of the center page. jumpToRoom clamps it into the list; the slide methods
     * move it by exactly one in either direction.
     */
    public int currentIndex;

    /**
     * Shared vertical translation of all three pages. Negative values move toward the next room
     * and positive values toward the previous one; onTouchEvent clamps it to at most one page
     * height each way.
     */
    public float dragOffset;

    /**
     * Stays 0 until a size arrives. applyDragOffset, reportIdle and the first binding in
     * onSizeChanged all treat a value of 0 or less as not laid out.
     */
    public int pageHeight;

    /**
     * Set once a move crosses the slop, and cleared on release, stopScroll or jumpToRoom.
     * refreshPages reads it to treat neighbors differently while the user drags.
     */
    public boolean dragging;

    /**
     * downX and downY hold the ACTION_DOWN position, used for the slop test and the tap test;
     * lastY holds the previous move position, so each move yields a per-event delta.
     */
    public float downX;

    public float downY;

    public float lastY;

    /**
     * 1 when the finger last moved up (toward the next room), -1 when it moved down (toward the
     * previous one), 0 before any movement. It is added to currentIndex to pick the room to
     * preload.
     */
    public int dragDirection;

    /**
     * Once set, no further preload is requested in the same gesture. Down, release, jumpToRoom and
     * reset clear it.
     */
    public boolean preloadRequested;

    /**
     * Accumulated downward pull while pull-to-refresh applies, capped at 128. A release at 64 or
     * more ends the drag without a settle animation.
     */
    public float overscroll;

    /**
     * The running settle animation, or null when none is running.
     */
    public ValueAnimator offsetAnimator;

    public boolean scrollEnabled = true;

    public boolean pullRefreshEnabled = true;

    public boolean keepCoversVisible;

    /**
     * Room id for which the center page shows entitlement loading. refreshPages clears it,
     * together with pendingRoomId, whenever the center room no longer matches it.
     */
    public String centerRoomId = "";

    public String pendingRoomId = "";

    public CoverStyle coverWaitStyle = CoverStyle.BLANK_LOADING;

    /**
     * When unset, refreshPages treats the access guard as required.
     */
    public Function0 appLiveAccessGuardRequired;

    /**
     * Called with a room id; returns whether the center room's stream is ready to show.
     */
    public Function1 centerStreamReady;

    public Function1 neighborVideoReady;

    /**
     * For this callback and ticketVideoMaskState, refreshPages only checks whether the returned
     * value is non-null, not whether it is true.
     */
    public Function1 roomLiveAccessState;

    public Function1 ticketVideoMaskState;

    /**
     * Adds the three pages, each filling the parent. Clipping children keeps neighbors that are
     * translated a page away from being drawn outside the pager.
     */
    public LiveFeedPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(true);
        for (CvOverlayView page : pageViews) {
            addView(page, new LayoutParams(-1, -1));
        }
    }

    public final Function0 getAppLiveAccessGuardRequired() {
        return appLiveAccessGuardRequired;
    }

    public final Function1 getCenterStreamReady() {
        return centerStreamReady;
    }

    public final FeedListener getListener() {
        return listener;
    }

    public final Function1 getNeighborVideoReady() {
        return neighborVideoReady;
    }

    public final boolean getPullRefreshEnabled() {
        return pullRefreshEnabled;
    }

    public final Function1 getRoomLiveAccessState() {
        return roomLiveAccessState;
    }

    public final boolean getScrollEnabled() {
        return scrollEnabled;
    }

    public final Function1 getTicketVideoMaskState() {
        return ticketVideoMaskState;
    }

    /**
     * Paging needs at least two rooms; with a single room only a pull-to-refresh gesture is
     * handled.
     */
    public final boolean hasMultipleRooms() {
        return rooms.size() > 1;
    }

    /**
     * Pull-to-refresh is only possible on the first room and only while scrolling is enabled.
     */
    public final boolean canPullRefresh() {
        return pullRefreshEnabled && currentIndex == 0 && scrollEnabled;
    }

    /**
     * Maps a slot to its room relative to currentIndex. For example, with currentIndex 0, slot 0
     * looks up index -1 and returns null; any slot other than 0, 1 or 2 also returns null.
     */
    public final FeedRoom getRoomAt(int slot) {
        if (slot == 0) {
            return (FeedRoom) CollectionsKt.getOrNull(rooms, currentIndex - 1);
        }
        if (slot != 1) {
            if (slot == 2) {
                return (FeedRoom) CollectionsKt.getOrNull(rooms, currentIndex + 1);
            }
            return null;
        }
        return (FeedRoom) CollectionsKt.getOrNull(rooms, currentIndex);
    }

    /**
     * Fills the view currently in the given slot from rooms[index]. A missing room hides the view
     * and resets every part of it, so a recycled view shows nothing stale.
     */
    public final void bindPage(int slot, int index) {
        FeedRoom room = (FeedRoom) CollectionsKt.getOrNull(rooms, index);
        CvOverlayView cvOverlayView = pageViews[slot];
        TextureView textureView = cvOverlayView.texture;
        TextView textView = cvOverlayView.titleView;
        TextView textView2 = cvOverlayView.nameView;

        if (room == null) {
            cvOverlayView.boundRoomId = "";
            cvOverlayView.setVisibility(View.INVISIBLE);
            textView2.setText("");
            textView.setText("");
            cvOverlayView.hasStream = true;
            cvOverlayView.textureAttached = false;
            cvOverlayView.textureReady = false;
            textureView.setVisibility(View.GONE);
            // On API 31 and above, the render effect is cleared only when ViewDimmer had an entry
            // for this texture, and that entry is removed at the same time.
            if (Build.VERSION.SDK_INT >= 31 && ViewDimmer.dimStates.remove(textureView) != null) {
                textureView.setRenderEffect(null);
            }
            cvOverlayView.clearCover();
            cvOverlayView.coverImage.setVisibility(View.GONE);
            cvOverlayView.badge.setVisibility(View.GONE);
            cvOverlayView.liveBadge.setVisibility(View.GONE);
            cvOverlayView.setLoadingVisible(false);
            cvOverlayView.footer.setVisibility(View.GONE);
            cvOverlayView.overlay.setVisibility(View.GONE);
            cvOverlayView.setWillNotDraw(false);
            return;
        }
        String str = room.roomId;
        // Texture flags are reset only when the slot now shows a different room, so rebinding the
        // same room keeps a texture that is already prepared.
        if (!Intrinsics.areEqual(str, cvOverlayView.boundRoomId)) {
            cvOverlayView.textureAttached = false;
            cvOverlayView.textureReady = false;
            cvOverlayView.refreshTexture();
            if (Build.VERSION.SDK_INT >= 31 && ViewDimmer.dimStates.remove(textureView) != null) {
                textureView.setRenderEffect(null);
            }
        }
        cvOverlayView.boundRoomId = str;
        cvOverlayView.hasStream = room.hasStream;
        if (!room.hasStream) {
            cvOverlayView.textureReady = false;
        }
        cvOverlayView.setVisibility(View.VISIBLE);
        String str2 = room.anchorName;
        // A blank anchor name falls back to a fixed label.
        if (StringsKt.isBlank(str2)) {
            str2 = "主播";
        }
        textView2.setText(str2);
        textView.setText(room.title);
        // Any page whose texture is not ready gets a refresh. This includes rooms without a
        // stream, because textureReady was just forced false for them.
        if (!cvOverlayView.textureReady) {
            cvOverlayView.refreshTexture();
        }
    }

    /**
     * Each slot is bound relative to the current currentIndex, so currentIndex must be updated
     * before this is called.
     */
    public final void bindPages() {
        bindPage(0, currentIndex - 1);
        bindPage(1, currentIndex);
        bindPage(2, currentIndex + 1);
    }

    /**
     * Clamps the target into the list. For example, with 5 rooms and currentIndex 2, a target of 3
     * differs by 1 and goes through slideToNext, which reuses the existing next view and its
     * texture; a target of 9 clamps to 4, differs by 2, and rebinds all three slots.
     */
    public final void jumpToRoom(int i) {
        if (rooms.isEmpty()) {
            return;
        }
        cancelAnimation();
        int iClampInt = RangesKt.coerceIn(i, 0, CollectionsKt.getLastIndex(rooms));
        dragOffset = 0.0f;
        overscroll = 0.0f;
        dragging = false;
        dragDirection = 0;
        preloadRequested = false;
        int i2 = iClampInt - currentIndex;
        if (i2 == -1) {
            slideToPrevious();
        } else if (i2 != 1) {
            currentIndex = iClampInt;
            bindPages();
        } else {
            slideToNext();
        }
        // Whichever path was taken, the pages are refreshed, placed at offset 0 and reported idle.
        refreshPages();
        applyDragOffset();
        reportIdle();
    }

    /**
     * Rotates the views one step forward. For example, with currentIndex 3, the old center becomes
     * slot 0 and the old next becomes the center, and the old previous view is recycled as the new
     * next, bound to room 5.
     */
    public final void slideToNext() {
        int i = currentIndex;
        currentIndex = i + 1;
        CvOverlayView[] cvOverlayViewArr = pageViews;
        CvOverlayView cvOverlayView = cvOverlayViewArr[0];
        cvOverlayViewArr[0] = cvOverlayViewArr[1];
        cvOverlayViewArr[1] = cvOverlayViewArr[2];
        cvOverlayViewArr[2] = cvOverlayView;
        // slotStates rotates in the same step as the views, so each remembered state stays with
        // its view.
        int[] iArr = slotStates;
        int i2 = iArr[0];
        iArr[0] = iArr[1];
        iArr[1] = iArr[2];
        iArr[2] = i2;
        bindPage(2, i + 2);
        // Both neighbors start with their covers hidden and state 0; the center keeps its cover
        // only if its stream is already ready.
        CvOverlayView.setCoverShown(cvOverlayViewArr[0], false);
        iArr[0] = 0;
        CvOverlayView.setCoverShown(cvOverlayViewArr[2], false);
        iArr[2] = 0;
        resetCenterState();
    }

    /**
     * Mirror of slideToNext: the old next view is recycled as the new previous page, bound to
     * currentIndex - 2 of the old index.
     */
    public final void slideToPrevious() {
        int i = currentIndex;
        currentIndex = i - 1;
        CvOverlayView[] cvOverlayViewArr = pageViews;
        CvOverlayView cvOverlayView = cvOverlayViewArr[2];
        cvOverlayViewArr[2] = cvOverlayViewArr[1];
        cvOverlayViewArr[1] = cvOverlayViewArr[0];
        cvOverlayViewArr[0] = cvOverlayView;
        int[] iArr = slotStates;
        int i2 = iArr[2];
        iArr[2] = iArr[1];
        iArr[1] = iArr[0];
        iArr[0] = i2;
        bindPage(0, i - 2);
        CvOverlayView.setCoverShown(cvOverlayViewArr[2], false);
        iArr[2] = 0;
        CvOverlayView.setCoverShown(cvOverlayViewArr[0], false);
        iArr[0] = 0;
        resetCenterState();
    }

    /**
     * Decides per slot between live video and a cover. Rooms without a stream get a cleared cover,
     * and gated rooms get a dimmed or placeholder page. Passing rooms are shown when they are the
     * ready center or a ready neighbor; otherwise their cover is hidden.
     */
    public final void refreshPages() {
        FeedRoom roomAt = getRoomAt(1);
        if (!Intrinsics.areEqual(roomAt != null ? roomAt.roomId : null, centerRoomId)) {
            centerRoomId = "";
            pendingRoomId = "";
        }
        Function1 roomPredicate = centerStreamReady;
        // booleanValue is true only when a center room exists, the callback is set, and the
        // callback returns true. z additionally requires an active drag.
        boolean booleanValue = roomAt != null && roomPredicate != null && ((Boolean) roomPredicate.invoke(roomAt.roomId)).booleanValue();
        boolean z = booleanValue && dragging;
        int i2 = 0;
        for (CvOverlayView cvOverlayView : pageViews) {
            int i3 = i2 + 1;
            FeedRoom roomAt2 = getRoomAt(i2);
            // Only the center page can show entitlement loading, and only while its room id equals
            // centerRoomId.
            cvOverlayView.setEntitlementLoading(i2 == 1 && roomAt2 != null && Intrinsics.areEqual(roomAt2.roomId, centerRoomId));
            slot:
            {
                if (roomAt2 == null) {
                    cvOverlayView.setVisibility(View.INVISIBLE);
                    break slot;
                }
                String str = roomAt2.roomId;
                cvOverlayView.setVisibility(View.VISIBLE);
                int[] iArr = slotStates;
                if (!roomAt2.hasStream) {
                    iArr[i2] = 0;
                    cvOverlayView.clearCover();
                    CvOverlayView.setCoverShown(cvOverlayView, false);
                    break slot;
                }
                boolean z2 = i2 == 1;
                Function1 roomPredicate2 = ticketVideoMaskState;
                // z3 is true as soon as the callback returns any non-null Boolean, false included.
                boolean z3 = (roomPredicate2 != null ? (Boolean) roomPredicate2.invoke(str) : null) != null;
                int i4 = roomAt2.streamType;
                // Ticketed streams only pass when the center slot has a mask state
                boolean z4 = (i4 != 2 && i4 != -1) || (z2 && z3);
                Function0 accessGuard = appLiveAccessGuardRequired;
                boolean zBooleanValue = accessGuard != null ? ((Boolean) accessGuard.invoke()).booleanValue() : true;
                Function1 roomPredicate3 = roomLiveAccessState;
                boolean z6 = (roomPredicate3 != null ? (Boolean) roomPredicate3.invoke(str) : null) != null;
                // Access passes when no guard is required or the center slot has an access state
                boolean z5 = !zBooleanValue || (z2 && z6);
                if (z4 && z5) {
                    // A page that passes shows undimmed.
                    ViewDimmer.setDimmed(cvOverlayView.texture, false, true);
                    // While the user drags with the center already playing, a neighbor whose video
                    // is not ready is kept uncovered and reported once as a blank neighbor,
                    // instead of getting a cover.
                    if (z && !z2) {
                        Function1 roomPredicate4 = neighborVideoReady;
                        if (roomPredicate4 == null || !((Boolean) roomPredicate4.invoke(str)).booleanValue()) {
                            if (iArr[i2] != 0) {
                                iArr[i2] = 0;
                                EventReporter.reportSlot(str, "drag_blank_neighbor", i2, false);
                            }
                            CvOverlayView.setCoverShown(cvOverlayView, false);
                            break slot;
                        }
                        EventReporter.reportSlot(str, "drag_neighbor_ready", i2, true);
                    }
                    // Only "center" and "neighbor_ready" count as shown (state 1). For example, a
                    // center slot at -1 that becomes ready moves to 1 and reports "center" once;
                    // later refreshes with the same result report nothing.
                    String state;
                    if (z2 && booleanValue) {
                        state = "center";
                    } else if (z2 && (dragging || keepCoversVisible)) {
                        state = "center_wait";
                    } else if (z2) {
                        state = "center_no_stream";
                    } else {
                        Function1 roomPredicate5 = neighborVideoReady;
                        if (roomPredicate5 != null && ((Boolean) roomPredicate5.invoke(str)).booleanValue()) {
                            state = "neighbor_ready";
                        } else {
                            state = "cover";
                        }
                    }
                    boolean shown = state.equals("center") || state.equals("neighbor_ready");
                    int shownState = shown ? 1 : 0;
                    if (iArr[i2] != shownState) {
                        iArr[i2] = shownState;
                        // A center that is not shown is always reported as
                        // "center_wait_blank_loading", so the center slot only ever reports that
                        // label or "center".
                        if (!shown && z2) {
                            state = "center_wait_blank_loading";
                        }
                        EventReporter.reportSlot(str, state, i2, shown);
                    }
                    CvOverlayView.setCoverShown(cvOverlayView, shown);
                } else {
                    // A failed access check is reported in preference to a ticket mask, and each
                    // label distinguishes the center slot from a neighbor.
                    if (iArr[i2] != 0) {
                        iArr[i2] = 0;
                        EventReporter.reportSlot(str,
                                !z5 && z2 ? "app_access_pending"
                                : !z5 ? "app_access_drag_guard"
                                : z2 ? "ticket_mask_pending" : "ticket_drag_guard", i2, false);
                    }
                    boolean videoReady;
                    if (z2) {
                        videoReady = booleanValue;
                    } else {
                        Function1 roomPredicate6 = neighborVideoReady;
                        videoReady = roomPredicate6 != null && ((Boolean) roomPredicate6.invoke(str)).booleanValue();
                    }
                    ImageView imageView = cvOverlayView.coverImage;
                    TextureView textureView = cvOverlayView.texture;
                    textureView.setVisibility(View.VISIBLE);
                    // On API 31 and above, the page is dimmed with a render effect. Ready video
                    // plays behind the dim; when only the ticket check failed, the texture is
                    // refreshed instead. Every other case, and every case below API 31, falls
                    // through to the placeholder cover.
                    if (Build.VERSION.SDK_INT >= 31) {
                        ViewDimmer.setDimmed(textureView, true, true);
                        if (videoReady && cvOverlayView.hasStream) {
                            cvOverlayView.showStream();
                            break slot;
                        }
                        if (z5) {
                            cvOverlayView.textureReady = false;
                            cvOverlayView.refreshTexture();
                            cvOverlayView.setWillNotDraw(false);
                            break slot;
                        }
                    }
                    cvOverlayView.textureReady = false;
                    // coverIconSet keeps the placeholder image from being set again on every
                    // refresh.
                    if (!cvOverlayView.coverIconSet) {
                        imageView.setImageResource(R.drawable.live_cover_placeholder);
                        cvOverlayView.coverIconSet = true;
                    }
                    imageView.setVisibility(View.VISIBLE);
                    cvOverlayView.badge.setVisibility(View.GONE);
                    cvOverlayView.liveBadge.setVisibility(View.GONE);
                    cvOverlayView.setLoadingVisible(false);
                    cvOverlayView.footer.setVisibility(View.GONE);
                    cvOverlayView.overlay.setVisibility(View.GONE);
                    cvOverlayView.setWillNotDraw(false);
                    cvOverlayView.setBackgroundColor(0);
                }
            }
            i2 = i3;
        }
    }

    /**
     * Returns null for a slot outside 0 to 2; the drag preload uses this to pick the texture of
     * the page it will reveal.
     */
    public final TextureView getPageTexture(int slot) {
        CvOverlayView[] cvOverlayViewArr = pageViews;
        CvOverlayView cvOverlayView;
        if (slot >= 0 && slot < cvOverlayViewArr.length) {
            cvOverlayView = cvOverlayViewArr[slot];
        } else {
            cvOverlayView = null;
        }
        if (cvOverlayView != null) {
            return cvOverlayView.texture;
        }
        return null;
    }

    /**
     * Places each page one height from the center, shifted by dragOffset. For example, with
     * pageHeight 2000 and dragOffset -500, the pages sit at -2500, -500 and 1500.
     */
    public final void applyDragOffset() {
        // Before the height is known, only the center page is visible.
        if (pageHeight <= 0) {
            int length = pageViews.length;
            for (int i = 0; i < length; i++) {
                pageViews[i].setVisibility(i == 1 ? View.VISIBLE : View.GONE);
            }
        } else {
            CvOverlayView[] cvOverlayViewArr = pageViews;
            cvOverlayViewArr[0].setTranslationY((-pageHeight) + dragOffset);
            cvOverlayViewArr[1].setTranslationY(dragOffset);
            cvOverlayViewArr[2].setTranslationY(pageHeight + dragOffset);
            // Pager state is reported on every offset change while a drag or settle animation is
            // in progress; at rest, reportIdle does this instead.
            if (dragging || (offsetAnimator != null && offsetAnimator.isRunning())) {
                String action = dragging ? "drag" : "settle";
                int i2 = this.pageHeight;
                if (i2 > 0) {
                    FeedListener feedListener = listener;
                    if (feedListener != null) {
                        int i = this.currentIndex;
                        float f = this.dragOffset;
                        // This cast requires the listener to be a LiveRoomController whose target
                        // is a RoomFeedController; anything else throws ClassCastException.
                        FeedReportListener reportListener = ((RoomFeedController) ((LiveRoomController) feedListener).target).pagerStateListener;
                        if (reportListener != null) {
                            reportListener.onPagerState(i, f, i2, action);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports the current index at offset 0 with the "idle" action, and only once a height is
     * known.
     */
    public final void reportIdle() {
        int i2 = this.pageHeight;
        if (i2 <= 0) {
            return;
        }
        FeedListener feedListener = listener;
        if (feedListener != null) {
            int i = this.currentIndex;
            FeedReportListener reportListener = ((RoomFeedController) ((LiveRoomController) feedListener).target).pagerStateListener;
            if (reportListener != null) {
                reportListener.onPagerState(i, 0.0f, i2, "idle");
            }
        }
    }

    /**
     * Hides the center cover and marks its state 0 unless the center stream is already ready, so a
     * new center never keeps a cover left over from its time as a neighbor.
     */
    public final void resetCenterState() {
        FeedRoom roomAt = getRoomAt(1);
        if (roomAt == null) {
            return;
        }
        String str = roomAt.roomId;
        if (str == null) {
            return;
        }
        Function1 roomPredicate = centerStreamReady;
        if (roomPredicate != null && ((Boolean) roomPredicate.invoke(str)).booleanValue()) {
            return;
        }
        CvOverlayView.setCoverShown(pageViews[1], false);
        slotStates[1] = 0;
    }

    public final void setAppLiveAccessGuardRequired(Function0 accessGuard) {
        this.appLiveAccessGuardRequired = accessGuard;
    }

    public final void setCenterStreamReady(Function1 roomPredicate) {
        this.centerStreamReady = roomPredicate;
    }

    /**
     * Refreshes the pages only when the style actually changes.
     */
    public final void setCoverWaitStyle(CoverStyle style) {
        if (coverWaitStyle == style) {
            return;
        }
        coverWaitStyle = style;
        refreshPages();
    }

    /**
     * Logs the change, then refreshes the pages. Switching off reports "keep_covers_false" only
     * when EventReporter has no earlier report time and has positive keep-covers and cover-shown
     * start times.
     */
    public final void setKeepCoversVisible(boolean value) {
        if (keepCoversVisible == value) {
            return;
        }
        this.keepCoversVisible = value;
        EventReporter.logDebug("PAGER_KEEP_COVERS keep=" + value + " " + EventReporter.sessionInfo());
        if (!value && EventReporter.lastKeepCoversTime <= 0L && EventReporter.keepCoversSince > 0L && EventReporter.coverShownSince > 0L) {
            EventReporter.reportKeepCovers("keep_covers_false");
        }
        refreshPages();
    }

    public final void setListener(FeedListener feedListener) {
        this.listener = feedListener;
    }

    public final void setNeighborVideoReady(Function1 roomPredicate) {
        this.neighborVideoReady = roomPredicate;
    }

    public final void setPullRefreshEnabled(boolean z) {
        this.pullRefreshEnabled = z;
    }

    public final void setRoomLiveAccessState(Function1 roomPredicate) {
        this.roomLiveAccessState = roomPredicate;
    }

    public final void setScrollEnabled(boolean z) {
        this.scrollEnabled = z;
    }

    public final void setTicketVideoMaskState(Function1 roomPredicate) {
        this.ticketVideoMaskState = roomPredicate;
    }

    /**
     * The first positive height binds and refreshes all pages; later resizes only reposition them.
     */
    @Override
    public final void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        boolean z = pageHeight <= 0;
        pageHeight = i2;
        if (z && i2 > 0) {
            bindPages();
            refreshPages();
        }
        applyDragOffset();
    }

    /**
     * Picks up the height from layout if onSizeChanged has not set a positive one yet.
     */
    @Override
    public final void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        if (pageHeight <= 0) {
            pageHeight = getHeight();
        }
        applyDragOffset();
    }

    /**
     * Takes the gesture from child views once a vertical move exceeds the slop and is more than
     * 1.1 times the horizontal move. For example, with a slop of 16, dy 30 and dx 25 intercept
     * because 30 > 16 and 30 > 27.5. Returning dragging afterwards routes the rest of the gesture
     * to onTouchEvent.
     */
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // With standard operator precedence this reads: scrolling disabled, or (a single room and
        // no pull-to-refresh).
        if (!scrollEnabled || !hasMultipleRooms() && !canPullRefresh()) {
            return false;
        }
        int actionMasked = ev.getActionMasked();
        // Action codes are the MotionEvent constants: 0 for down, 2 for move, 1 for up and 3 for
        // cancel.
        if (actionMasked == 0) {
            cancelAnimation();
            downX = ev.getX();
            downY = ev.getY();
            lastY = ev.getY();
            dragging = false;
            dragDirection = 0;
            preloadRequested = false;
            overscroll = 0.0f;
        } else if (actionMasked == 2) {
            float y = ev.getY() - downY;
            float x = ev.getX() - downX;
            if (!dragging && Math.abs(y) > touchSlop && Math.abs(y) > Math.abs(x) * 1.1f) {
                dragging = true;
                refreshPages();
                FeedListener feedListener = listener;
                if (feedListener != null) {
                    ((LiveRoomController) feedListener).onPagerDrag(true);
                }
                return true;
            }
        }
        return dragging;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!scrollEnabled) {
            return false;
        }
        if (!hasMultipleRooms() && !canPullRefresh()) {
            return false;
        }
        int actionMasked = event.getActionMasked();
        String str = null;
        if (actionMasked == 0) {
            cancelAnimation();
            downX = event.getX();
            downY = event.getY();
            lastY = event.getY();
            dragging = false;
            dragDirection = 0;
            preloadRequested = false;
            overscroll = 0.0f;
            return true;
        }
        if (actionMasked == 2) {
            // Per-event vertical delta relative to the previous move, not to the down position.
            float y = event.getY() - lastY;
            lastY = event.getY();
            if (!dragging) {
                // Here the slop test is vertical only, with no comparison against the horizontal
                // move.
                if (!(Math.abs(event.getY() - downY) > touchSlop)) {
                    return true;
                }
                dragging = true;
                refreshPages();
                FeedListener feedListener2 = listener;
                if (feedListener2 != null) {
                    ((LiveRoomController) feedListener2).onPagerDrag(true);
                }
            }
            // A zero delta is ignored, and so is an upward move when there is a single room with
            // pull-to-refresh.
            if (y == 0.0f || !hasMultipleRooms() && canPullRefresh() && y < 0.0f) {
                return true;
            }
            // Moves go to paging unless pull-to-refresh is possible and the finger moves down. At
            // index 0 with several rooms, downward moves therefore grow overscroll while upward
            // moves page.
            if (!canPullRefresh() || y <= 0.0f) {
                overscroll = 0.0f;
                dragDirection = y < 0.0f ? 1 : y > 0.0f ? -1 : dragDirection;
                // Clamp example: 5 rooms, currentIndex 0, pageHeight 2000 gives the range -2000 to
                // 0; on the last room the lower bound becomes 0 instead.
                dragOffset = RangesKt.coerceIn(dragOffset + y, hasMultipleRooms() && currentIndex < CollectionsKt.getLastIndex(rooms) ? (-pageHeight) : 0.0f, hasMultipleRooms() && currentIndex > 0 ? pageHeight : 0.0f);
                applyDragOffset();
                if (hasMultipleRooms() && !preloadRequested && dragDirection != 0) {
                    // With no room in the drag direction, the method returns before setting
                    // preloadRequested, so a later move in the other direction can still preload.
                    FeedRoom roomAtOrNull = (FeedRoom) CollectionsKt.getOrNull(rooms, currentIndex + dragDirection);
                    if (roomAtOrNull == null) {
                        return true;
                    }
                    preloadRequested = true;
                    FeedListener feedListener3 = listener;
                    if (feedListener3 != null) {
                        LiveRoomController liveRoomController = (LiveRoomController) feedListener3;
                        String str2 = roomAtOrNull.roomId;

                        EventReporter.logDebug("PAGER_DRAG_PRELOAD room=" + str2 + " dir=" + dragDirection + " " + EventReporter.sessionInfo());
                        RoomFeedController roomFeedController = (RoomFeedController) liveRoomController.target;
                        boolean previewAllowed = roomFeedController.isPreviewAllowed();
                        LiveFeedPager feedPager = roomFeedController.feedPager;
                        if (previewAllowed) {
                            roomFeedController.promotedRooms.remove(str2);
                            feedPager.refreshPages();
                        }
                        // These are the same stream types that the ticket check in refreshPages
                        // gates; roomFlags is cleared only when it belongs to the room being
                        // revealed.
                        int i = roomAtOrNull.streamType;
                        if (i == 2 || i == -1) {
                            if (roomFeedController.roomFlags != null && str2.equals(roomFeedController.roomFlags.getRoomId())) roomFeedController.roomFlags = null;
                            feedPager.refreshPages();
                        }
                        // A preload also needs a drag direction, a non-negative controller index
                        // and a room that allows preloading.
                        if (dragDirection == 0 || roomFeedController.currentIndex < 0 || !roomAtOrNull.canPreload()) {
                            return true;
                        }
                        FeedRoom feedRoomCurrentRoom = roomFeedController.currentRoom();
                        if (feedRoomCurrentRoom != null && (feedRoomCurrentRoom.roomId) != null) {
                            str = feedRoomCurrentRoom.roomId;
                        }
                        String str3 = str;
                        // The preload is skipped and reported when the center room is a different
                        // room that LivePlayerController reports as primed.
                        if (str3 != null && !str3.equals(str2) && LivePlayerController.isPrimedRoom(str)) {
                            EventReporter.reportPreloadSkip(str2, "protect_wait_dual");
                            BridgeLogger.logInfo("LiveFeed", "drag_preload_skip reason=protect_wait_dual center=" + str + " wanted=" + str2 + " dir=" + dragDirection);
                            return true;
                        }
                        // Preloads into the texture of slot 2 when dragging toward the next room,
                        // and into slot 0 otherwise.
                        LivePlayerController.preloadNext(roomAtOrNull, feedPager.getPageTexture(dragDirection > 0 ? 2 : 0), "drag_dir_" + dragDirection);
                        BridgeLogger.logInfo("LiveFeed", "drag preload dir=" + dragDirection + " room=" + str2);
                    }
                }
            } else {
                // The comparison is against a double, but it caps overscroll at 128 all the same.
                overscroll += y;
                if (overscroll > 128.0d) {
                    overscroll = 128.0f;
                }
            }
            return true;
        }
        // Actions other than down, move, up and cancel are not consumed.
        if (actionMasked != 1 && actionMasked != 3) {
            return false;
        }
        if (dragging) {
            preloadRequested = false;
            // A pull of 64 or more on release ends the drag here, without any settle animation,
            // and reports idle.
            if (canPullRefresh() && overscroll >= 64.0f) {
                overscroll = 0.0f;
                dragging = false;
                refreshPages();
                FeedListener feedListener4 = listener;
                if (feedListener4 != null) {
                    ((LiveRoomController) feedListener4).onPagerDrag(false);
                }
                reportIdle();
                return true;
            }
            overscroll = 0.0f;
            // The drag ends at release; the pages then settle.
            dragging = false;
            FeedListener releasedListener = listener;
            if (releasedListener != null) {
                ((LiveRoomController) releasedListener).onPagerDrag(false);
            }
            // The settle threshold is 15% of the page height. For example, with 2000 the threshold
            // is 300: an offset of -350 with a next room animates to -2000 with tag 0, an offset
            // of 350 at an index above 0 animates to 2000 with tag 1, and anything else returns to
            // 0 with tag 2.
            float f = pageHeight * 0.15f;
            if (dragOffset <= (-f) && currentIndex < CollectionsKt.getLastIndex(rooms)) {
                animateOffsetTo(-pageHeight, new SettleCallback(this, 0));
            } else if (dragOffset < f || currentIndex <= 0) {
                animateOffsetTo(0.0f, new SettleCallback(this, 2));
            } else {
                animateOffsetTo(pageHeight, new SettleCallback(this, 1));
            }
        } else {
            // A release with no drag, within the slop on both axes, counts as a tap. It sends the
            // current room to previewChangeListener unless the container mode is ROOM; a missing
            // mode provider counts as not ROOM.
            float fAbs = Math.abs(event.getY() - downY);
            float fAbs2 = Math.abs(event.getX() - downX);
            if (event.getActionMasked() == 1 && fAbs < touchSlop && fAbs2 < touchSlop) {
                FeedRoom feedRoomOrNull = (FeedRoom) CollectionsKt.getOrNull(rooms, currentIndex);
                if (feedRoomOrNull != null) {
                    FeedListener feedListener5 = listener;
                    if (feedListener5 != null) {
                        RoomFeedController roomFeedController2 = (RoomFeedController) ((LiveRoomController) feedListener5).target;
                        Function0 modeState = roomFeedController2.getContainerModeProvider();
                        LiveMode state = modeState != null
                                ? (LiveMode) modeState.invoke()
                                : null;
                        if (state != LiveMode.ROOM) {
                            Function1 liveContainerEventHandler = roomFeedController2.previewChangeListener;
                            if (liveContainerEventHandler != null) {
                                liveContainerEventHandler.invoke(feedRoomOrNull);
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Animates dragOffset from its current value to the target over 220 ms. The end listener
     * receives the settle action and the generation captured after this method's own
     * cancelAnimation.
     */
    public final void animateOffsetTo(float targetOffset, Function0 action) {
        cancelAnimation();
        final int i = dragGeneration.element;
        ValueAnimator valueAnimatorOfFloat = ValueAnimator.ofFloat(dragOffset, targetOffset);
        valueAnimatorOfFloat.setDuration(220L);
        valueAnimatorOfFloat.addUpdateListener(new AnimationUpdateListener(this, 0));
        valueAnimatorOfFloat.addListener(new AnimationEndListener(this, i, action));
        offsetAnimator = valueAnimatorOfFloat;
        valueAnimatorOfFloat.start();
    }

    /** The room shown in a slot (0 previous, 1 current, 2 next); same as getRoomAt. */
    public final FeedRoom roomAt(int slot) {
        return getRoomAt(slot);
    }

    /** The room whose entry holds the center page (centerRoomId). */
    public final String getLockedRoomId() {
        return centerRoomId;
    }

    /**
     * Does not refresh the pages; the next refreshPages call compares against the new id.
     */
    public final void setLockedRoomId(String roomId) {
        centerRoomId = roomId;
    }

    /** Ends any drag or settle at once and puts the pages back at rest. */
    public final void stopScroll() {
        cancelAnimation();
        dragging = false;
        dragOffset = 0.0f;
        overscroll = 0.0f;
        applyDragOffset();
    }

    /** Back to rest with every page rebound from the current list. */
    public final void reset() {
        stopScroll();
        preloadRequested = false;
        bindPages();
        refreshPages();
    }

    /** The list grew or changed at index: rebinds the page of slot to it. */
    public final void notifyPagesChanged(int slot, int index) {
        bindPage(slot, index);
    }

    /**
     * The generation is bumped before cancel(), so when the Android animator delivers its end
     * callback on cancel, the captured generation no longer matches.
     */
    public final void cancelAnimation() {
        Ref.IntRef generation = dragGeneration;
        generation.element++;
        ValueAnimator valueAnimator = offsetAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        offsetAnimator = null;
    }
}
