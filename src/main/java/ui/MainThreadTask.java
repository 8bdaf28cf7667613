package ui;

import android.view.TextureView;

import live.rtc.RtcController;

/**
 * Posted to the remote view after a canvas bind (kind 10): once the view has been laid out, the
 * cover is refreshed for its final size, provided the view is still the controller's remote view.
 */
public final class MainThreadTask implements Runnable {
    public final int kind;
    public final RtcController controller;
    public final TextureView view;

    public MainThreadTask(int kind, RtcController controller, TextureView view) {
        this.kind = kind;
        this.controller = controller;
        this.view = view;
    }

    @Override
    public void run() {
        if (controller.remoteView == view) {
            controller.updateCover();
        }
    }
}
