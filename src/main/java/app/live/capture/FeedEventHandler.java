/*
 * Turns feed and page events into work for the live container fragment, with one of two behaviours
 * chosen by kind. Kind 0 takes a loaded page of rooms, logs it, converts each room to a map and
 * builds a payload with the paging fields and the controller's feed context. It keeps that payload
 * on the fragment as its latest load event and emits it through the fragment's web bridge. Any
 * other kind posts a DispatchTask to the activity's UI thread carrying the action, the entry id
 * and the ready callback, and it also serves as the RoomEntryGate.
 */
package app.live.capture;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import app.codec.RoomMapper;
import app.dispatch2.DispatchTask;
import app.feed.EventReporter;
import app.feed.FeedRoom;
import app.feed.RoomFeedController;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.web.LiveBridge;
import kotlin.Unit;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class FeedEventHandler extends Lambda implements Function3, RoomEntryGate {

    /**
     * 0 routes invoke to handleRoomsLoaded and any other value routes it to handleEntryAction.
     */
    public final int kind;

    /**
     * The owner is cast according to kind: to RoomFeedController for kind 0 and to
     * FragmentActivity otherwise, and a mismatch throws ClassCastException when invoke is called.
     */
    public final Object owner;

    public final LiveContainerFragment fragment;

    public FeedEventHandler(Object obj, LiveContainerFragment liveContainerFragment, int i) {
        super(3);
        this.kind = i;
        this.owner = obj;
        this.fragment = liveContainerFragment;
    }

    /**
     * The untyped Function3 arguments arrive in this order: the rooms list, the hasMore flag and
     * the page number.
     */
    private final Object handleRoomsLoaded(Object obj, Object obj2, Object obj3) {
        List list = (List) obj;
        boolean zBooleanValue = ((Boolean) obj2).booleanValue();
        int iIntValue = ((Number) obj3).intValue();
        Intrinsics.checkNotNullParameter(list, "rooms");
        EventReporter.log("rooms_loaded", "count=" + list.size() + " page=" + iIntValue + " hasMore=" + zBooleanValue);
        // The list is presized to the rooms list's size, and each FeedRoom becomes a map through
        // RoomMapper, keeping the input order.
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        Iterator it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(RoomMapper.toMap((FeedRoom) it.next()));
        }
        // The feed context is read from the controller at this moment, so the payload reflects the
        // context current when the page arrived.
        Map mapOf = MapsKt.mapOf(new Pair("rooms", arrayList), new Pair("hasMore", Boolean.valueOf(zBooleanValue)), new Pair("page", Integer.valueOf(iIntValue)), new Pair("feedNavContext", ((RoomFeedController) this.owner).feedContext.getContext()));
        Pair fileEntry = new Pair("live_feed_rooms_loaded", mapOf);
        LiveContainerFragment liveContainerFragment = this.fragment;
        // The pair is stored before the bridge is checked, so it is saved even when the check
        // below throws.
        liveContainerFragment.latestRecommendLoadEvent = fileEntry;
        LiveBridge liveBridge = liveContainerFragment.bridge;
        // An unset bridge throws UninitializedPropertyAccessException, and the throw null line
        // after it is never reached.
        if (liveBridge == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bridge");
            throw null;
        }
        liveBridge.emitEvent("live_feed_rooms_loaded", mapOf);
        return Unit.INSTANCE;
    }

    private final Object handleEntryAction(Object obj, Object obj2, Object obj3) {
        String str = (String) obj;
        String str2 = (String) obj2;
        Function1 roomPredicate = (Function1) obj3;
        Intrinsics.checkNotNullParameter(str, "action");
        Intrinsics.checkNotNullParameter(str2, "entryId");
        Intrinsics.checkNotNullParameter(roomPredicate, "ready");
        Activity activity = (FragmentActivity) this.owner;
        // Kind 2 of DispatchTask receives the fragment, the ready callback, the action and the
        // entry id, and this method returns before the task runs on the UI thread.
        activity.runOnUiThread(new DispatchTask(this.fragment, roomPredicate, str, str2, 2));
        return Unit.INSTANCE;
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        switch (this.kind) {
            case 0:
                return handleRoomsLoaded(obj, obj2, obj3);
            default:
                return handleEntryAction(obj, obj2, obj3);
        }
    }

    /** The bridge's form of kind 1 (SdkRuntime.roomEntryGate): the page's action on an entry, answered through ready. */
    @Override
    public final void handle(String action, String entryId, Function1 ready) {
        // Because it goes through invoke, handle reaches handleEntryAction only when kind is not
        // 0.
        invoke(action, entryId, ready);
    }
}
