package app.live.capture;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import app.codec.RoomMapper;
import app.dispatch2.DispatchTask;
import app.feed.EventReporter;
import app.feed.FeedRoom;
import app.feed.RoomFeedController;
import functions.ActionHandler;
import functions.RoomPredicate;
import runtime.Checks;
import runtime.LambdaBase;
import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.web.LiveBridge;
import core.Unit;
import core.FileEntry;
import collections.Lists;
import collections.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * kind picks the handler, and the type of owner depends on it: RoomFeedController for 0,
 * FragmentActivity otherwise.
 */
public final class FeedEventHandler extends LambdaBase implements ActionHandler {

    public final int kind;

    public final Object owner;

    public final LiveContainerFragment fragment;

    public FeedEventHandler(Object obj, LiveContainerFragment liveContainerFragment, int i) {
        super(3);
        this.kind = i;
        this.owner = obj;
        this.fragment = liveContainerFragment;
    }

    /**
     * Arguments are rooms, hasMore and page.
     */
    private final Object handleRoomsLoaded(Object obj, Object obj2, Object obj3) {
        List list = (List) obj;
        boolean zBooleanValue = ((Boolean) obj2).booleanValue();
        int iIntValue = ((Number) obj3).intValue();
        Checks.checkNotNullParameter(list, "rooms");
        EventReporter.log("rooms_loaded", "count=" + list.size() + " page=" + iIntValue + " hasMore=" + zBooleanValue);
        ArrayList arrayList = new ArrayList(Lists.copyOf(list));
        Iterator it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(RoomMapper.toMap((FeedRoom) it.next()));
        }
        Map mapOf = Maps.mapOf(new FileEntry("rooms", arrayList), new FileEntry("hasMore", Boolean.valueOf(zBooleanValue)), new FileEntry("page", Integer.valueOf(iIntValue)), new FileEntry("feedNavContext", ((RoomFeedController) this.owner).feedContext.getContext()));
        FileEntry fileEntry = new FileEntry("live_feed_rooms_loaded", mapOf);
        LiveContainerFragment liveContainerFragment = this.fragment;
        // The event is cached before the bridge check, so it is kept even when the bridge is not
        // yet set and the emit below throws.
        liveContainerFragment.latestRecommendLoadEvent = fileEntry;
        LiveBridge liveBridge = liveContainerFragment.bridge;
        if (liveBridge == null) {
            Checks.throwUninitializedProperty("bridge");
            throw null;
        }
        liveBridge.emitEvent("live_feed_rooms_loaded", mapOf);
        return Unit.INSTANCE;
    }

    /**
     * Arguments are action, entryId and ready. The work is passed to the UI thread as DispatchTask
     * variant 2.
     */
    private final Object handleEntryAction(Object obj, Object obj2, Object obj3) {
        String str = (String) obj;
        String str2 = (String) obj2;
        RoomPredicate roomPredicate = (RoomPredicate) obj3;
        Checks.checkNotNullParameter(str, "action");
        Checks.checkNotNullParameter(str2, "entryId");
        Checks.checkNotNullParameter(roomPredicate, "ready");
        Activity activity = (FragmentActivity) this.owner;
        activity.runOnUiThread(new DispatchTask(this.fragment, roomPredicate, str, str2, 2));
        return Unit.INSTANCE;
    }

    @Override // functions.ActionHandler
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        switch (this.kind) {
            case 0:
                return handleRoomsLoaded(obj, obj2, obj3);
            default:
                return handleEntryAction(obj, obj2, obj3);
        }
    }
}
