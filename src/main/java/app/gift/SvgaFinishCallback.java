/*
 * Listens to an SVGA player for one gift item and, when playback finishes, posts a DispatchTask
 * for that item and view onto the manager's handler; pause, repeat and step events are ignored.
 */
package app.gift;

import com.opensource.svgaplayer.SVGACallback;
import com.opensource.svgaplayer.SVGAImageView;

import app.dispatch.DispatchTask;

public final class SvgaFinishCallback implements SVGACallback {

    public final GiftManager manager;
    public final GiftPlayItem item;
    public final SVGAImageView view;

    public SvgaFinishCallback(GiftManager manager, GiftPlayItem item, SVGAImageView view) {
        this.manager = manager;
        this.item = item;
        this.view = view;
    }

    @Override
    public void onFinished() {
        this.manager.handler.post(new DispatchTask(this.item, this.manager, this.view, 12));
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onRepeat() {
    }

    @Override
    public void onStep(int i, double d) {
    }
}
