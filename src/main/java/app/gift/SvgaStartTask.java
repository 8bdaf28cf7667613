/*
 * Holds one of two actions, chosen by constructor, in shared untyped fields that run() casts back.
 * Mode 0 starts a parsed SVGA animation on its view, but only while that view, epoch and item are
 * all still the manager's current ones; a stale result is dropped silently. Mode 1 reports an
 * error with code 1 through a ValueCallBack, with a message that includes the three strings and
 * the number it was built with.
 */
package app.gift;

import android.util.Log;

import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAVideoEntity;

import io.agora.ValueCallBack;
import io.agora.chat.ChatManager;

import kotlin.jvm.internal.Intrinsics;

public final class SvgaStartTask implements Runnable {

    public final int mode;
    public final Object manager, view, item, videoItem;
    public final String source;
    public final int epoch;

    public SvgaStartTask(GiftManager manager, SVGAImageView view, int epoch, GiftPlayItem item, SVGAVideoEntity videoItem, String source) {
        this.mode = 0;
        this.manager = manager;
        this.view = view;
        this.epoch = epoch;
        this.item = item;
        this.videoItem = videoItem;
        this.source = source;
    }

    /**
     * Fields are reused: manager holds the ChatManager, view the callback, source, item and
     * videoItem the three strings, and epoch the number.
     */
    public SvgaStartTask(ChatManager chatManager, ValueCallBack valueCallBack, String first, String second, String third, int number) {
        this.mode = 1;
        this.manager = chatManager;
        this.view = valueCallBack;
        this.source = first;
        this.item = second;
        this.videoItem = third;
        this.epoch = number;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // SVGA start logic
                GiftManager manager = (GiftManager) this.manager;
                SVGAImageView iv = (SVGAImageView) this.view;
                GiftPlayItem item = (GiftPlayItem) this.item;
                SVGAVideoEntity videoItem = (SVGAVideoEntity) this.videoItem;

                Intrinsics.checkNotNullParameter(manager, "this$0");
                Intrinsics.checkNotNullParameter(iv, "$iv");
                Intrinsics.checkNotNullParameter(item, "$item");
                Intrinsics.checkNotNullParameter(videoItem, "$videoItem");
                String str = this.source;

                Intrinsics.checkNotNullParameter(str, "$source");
                // If another item became current while parsing ran, manager.current no longer
                // equals item and this view never starts the animation.
                if (manager.view == iv && this.epoch == manager.epoch && manager.current == item) {
                    // The parsed entity is set before startAnimation so the view plays this item's
                    // content.
                    iv.setVideoItem(videoItem);
                    iv.startAnimation();
                    Log.i("GiftManager", "playing svga source=" + str + " loops=" + item.loops);
                    return;
                }
                return;
            default:
                // Chat manager task
                ChatManager chatM = (ChatManager) this.manager;
                ValueCallBack cb = (ValueCallBack) this.view;
                String s = this.source;
                String g = (String) this.item;
                String mM = (String) this.videoItem;
                int ok = this.epoch;

                cb.onError(1, "ChatManager.o is the Agora Chat SDK's own internal task, not public API (" + s + ", " + g + ", " + mM + ", " + ok + ")");
                return;
        }
    }
}
