/*
 * Forwards each appended batch of feed rooms to the page as a live_feed_rooms_appended bridge
 * event. It logs the batch with the controller's current feed context, converts each room to a
 * map, and emits the maps together with the total size, hasMore flag, page number and feed
 * context. Unlike the rooms-loaded path in FeedEventHandler, this payload is not stored on the
 * fragment.
 */
package app.live.capture;

import app.codec.RoomMapper;
import app.feed.EventReporter;
import app.feed.FeedRoom;
import app.feed.RoomFeedController;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.web.LiveBridge;
import kotlin.Unit;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class RoomsAppendedHandler extends Lambda implements Function4 {

    public final RoomFeedController feedState;

    public final LiveContainerFragment fragment;

    public RoomsAppendedHandler(RoomFeedController roomFeedController, LiveContainerFragment liveContainerFragment) {
        super(4);
        this.feedState = roomFeedController;
        this.fragment = liveContainerFragment;
    }

    @Override // kotlin.jvm.functions.Function4
    public final Object invoke(Object obj, Object serializable, Object obj2, Object obj3) {
        List list = (List) obj;
        int iIntValue = ((Number) serializable).intValue();
        boolean zBooleanValue = ((Boolean) obj2).booleanValue();
        int iIntValue2 = ((Number) obj3).intValue();
        Intrinsics.checkNotNullParameter(list, "rooms");
        // The context is read once and used in both the log line and the payload, so the two
        // always match.
        String from = this.feedState.feedContext.getContext();
        EventReporter.log("rooms_appended", "ctx=" + from + " count=" + list.size() + " total=" + iIntValue + " page=" + iIntValue2);
        // The bridge is checked before any room is mapped, so an unset bridge throws before the
        // mapping work is done.
        LiveBridge liveBridge = this.fragment.bridge;
        if (liveBridge == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bridge");
            throw null;
        }
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        Iterator it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(RoomMapper.toMap((FeedRoom) it.next()));
        }
        // Besides the fields of the loaded event, this payload also carries totalSize.
        liveBridge.emitEvent("live_feed_rooms_appended", MapsKt.mapOf(new Pair("rooms", arrayList), new Pair("totalSize", Integer.valueOf(iIntValue)), new Pair("hasMore", Boolean.valueOf(zBooleanValue)), new Pair("page", Integer.valueOf(iIntValue2)), new Pair("feedNavContext", from)));
        return Unit.INSTANCE;
    }
}
