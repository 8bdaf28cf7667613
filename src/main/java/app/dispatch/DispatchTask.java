/*
 * A single Runnable that picks one of several deferred actions by its integer kind and casts its
 * three Object slots to the types that action expects. Kind 11 files gift animation URLs into a
 * GiftManager's priority queues. Kinds 12 and 13 finish the item playing in an SVGA or AnimView
 * player and pump the next one. Kind 14 prepares a secondary presentation on a fragment, kind 17
 * routes a call event through an activity, and kind 22 reports an error to a Flutter result. Slots
 * passed in the wrong order fail with ClassCastException when run.
 */
package app.dispatch;

import io.flutter.plugin.common.MethodChannel;

import app.gift.GiftPlayItem;
import app.gift.GiftPriority;
import app.gift.GiftManager;

import support.MessageParser;
import app.torlano.call.CallSession;

import android.view.View;

import com.opensource.svgaplayer.SVGAImageView;
import com.tencent.qgame.animplayer.AnimView;
import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.sdk.torlano.TorlanoCallActivity;
import com.zb.live.web.LiveBridge;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Runnable whose behaviour is selected by {@code kind}; the three payload
 * slots hold the values captured for that behaviour.
 */
public final class DispatchTask implements Runnable
{
    /**
     * Chooses the branch in run; any value without a case throws IllegalArgumentException.
     */
    public final int kind;
    public final Object p1;
    public final Object p2;
    public final Object p3;

    /**
     * Arguments map in order: x0 to p1, x1 to p2, x2 to p3, with kind last.
     */
    public DispatchTask(Object x0, Object x1, Object x2, int kind) {
        this.kind = kind;
        this.p1 = x0;
        this.p2 = x1;
        this.p3 = x2;
    }

    @Override
    public final void run()
    {
        switch (kind) {
        // Each URL is trimmed and skipped if empty, lacking "://", not http or https (compared
        // lowercased under Locale.ROOT), blocked, or already handled. Its current priority is
        // found by checking the event, visible and background queues in that order. It moves only
        // if absent or if the current level() is strictly lower than the requested one. For
        // example, a background URL requested at a priority with a higher level() is removed from
        // all three queues and appended to the target queue. scheduleNext runs only when at least
        // one URL moved.
        case 11:
            { ArrayList urls = (ArrayList) p1; GiftManager owner = (GiftManager) p2; GiftPriority priority = (GiftPriority) p3; ArrayDeque bg = owner.backgroundQueue, nm = owner.visibleQueue, hi = owner.eventQueue; Intrinsics.checkNotNullParameter(priority,"$priority"); int promoted = 0; for (Object u : urls) { String door = StringsKt.trim((String) u).toString(); if (door.length() == 0) continue; if (!StringsKt.contains(door, "://", false)) continue; Locale locale = Locale.ROOT; String lower = door.toLowerCase(locale); Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)"); if (!StringsKt.startsWith(lower, "http://", false) && !StringsKt.startsWith(lower, "https://", false)) continue; if (owner.blocked.isBlocked(door) || owner.handled.contains(door)) continue; GiftPriority cur = hi.contains(door) ? GiftPriority.EVENT : nm.contains(door) ? GiftPriority.VISIBLE : bg.contains(door) ? GiftPriority.BACKGROUND : null; if (cur == null || cur.level() < priority.level()) { hi.remove(door); nm.remove(door); bg.remove(door); ArrayDeque target; switch (priority) { case BACKGROUND: target = bg; break; case VISIBLE: target = nm; break; case EVENT: target = hi; break; default: throw new NoWhenBranchMatchedException(); } target.addLast(door); promoted ++; } } if (promoted > 0) owner.scheduleNext(); break; }
        // The epoch, current item and view must all still match, so a late callback from an
        // earlier playback changes nothing; otherwise state is reset, the view is hidden and
        // cleared, and the queue is pumped.
        case 12:
            { GiftPlayItem item = (GiftPlayItem) p1; GiftManager owner = (GiftManager) p2; SVGAImageView iv = (SVGAImageView) p3; Intrinsics.checkNotNullParameter(item,"$item"); Intrinsics.checkNotNullParameter(owner,"this$0"); Intrinsics.checkNotNullParameter(iv,"$iv"); if (item.epoch == owner.epoch && owner.current == item && owner.view == iv) { owner.current = null; owner.busy = false; iv.setVisibility(View.GONE); iv.clear(); owner.pump(); } break; }
        // Same guard and reset as kind 12, but only for the AnimView player, and the view is
        // hidden without being cleared.
        case 13:
            { GiftPlayItem item = (GiftPlayItem) p1; GiftManager owner = (GiftManager) p2; View v = (AnimView) p3; Intrinsics.checkNotNullParameter(item,"$item"); Intrinsics.checkNotNullParameter(owner,"this$0"); Intrinsics.checkNotNullParameter(v,"$av"); if (item.epoch == owner.epoch && owner.current == item && owner.animView == v) { owner.current = null; owner.busy = false; v.setVisibility(View.GONE); owner.pump(); } break; }
        // The callback gets false when the fragment is detached or its views are not ready.
        case 14:
            { LiveContainerFragment t = (LiveContainerFragment) p1; Function1 cb = (Function1) p2; String s = (String) p3; Intrinsics.checkNotNullParameter(t,"this$0"); Intrinsics.checkNotNullParameter(cb,"$ready"); Intrinsics.checkNotNullParameter(s,"$page"); boolean ok = t.isAdded() && t.viewsReady; if (ok) t.prepareSecondaryPresentation(s, cb); else cb.invoke(Boolean.valueOf(false)); break; }
        // Nothing happens once the activity is destroyed or has no session. "wallet_changed"
        // always refreshes the session, while "im_custom" refreshes it only when the message's
        // call id is non-empty and equals the session's call_id. Every event that passes these
        // checks is then emitted on the bridge, and a null bridge throws.
        case 17:
            { TorlanoCallActivity activity = (TorlanoCallActivity) p1; String type = (String) p2; Map data = (Map) p3; Intrinsics.checkNotNullParameter(data,"$data"); if (!activity.isDestroyed()) { CallSession session = activity.session; if (session != null) { boolean refresh; switch (type) { case "wallet_changed": refresh = true; break; case "im_custom": String cid = MessageParser.callIdOf(data); CallSession currentSession = activity.session; if (currentSession == null) { Intrinsics.throwUninitializedPropertyAccessException("session"); throw null; } refresh = Intrinsics.areEqual(cid, currentSession.callInfo().optString("call_id")) && MessageParser.callIdOf(data).length() > 0; break; default: refresh = false; } if (refresh) { CallSession currentSession = activity.session; if (currentSession != null) { currentSession.refresh(); } else { Intrinsics.throwUninitializedPropertyAccessException("session"); throw null; } } LiveBridge b2 = activity.bridge; if (b2 != null) { b2.emitEvent(type, data); } else { Intrinsics.throwUninitializedPropertyAccessException("bridge"); throw null; } } } break; }
        // p2 is the error code and p3 the message; no details object is sent.
        case 22:
            { MethodChannel.Result t = (MethodChannel.Result) p1; t.error((String) p2, (String) p3, (Object) null); break; }
        default:
            // The other kinds are bundled-library bodies kept out of the build in DispatchLibraryKinds.
            throw new IllegalArgumentException("DispatchTask kind " + kind + " is not built");
        }
    }
}
