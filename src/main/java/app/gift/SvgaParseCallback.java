/*
 * Receives the result of parsing an SVGA source and moves it onto the manager's handler. Success
 * posts an SvgaStartTask carrying the parsed entity; failure posts a ParseErrorTask. Both carry
 * the epoch, item and source captured when parsing began, and SvgaStartTask uses them to ignore a
 * result whose request is no longer current.
 */
package app.gift;

import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;

import kotlin.jvm.internal.Intrinsics;
import app.tasks.ParseErrorTask;

public final class SvgaParseCallback implements SVGAParser.ParseCompletion {

    public final GiftManager manager;
    public final SVGAImageView view;
    public final int epoch;
    public final GiftPlayItem item;
    public final String source;

    public SvgaParseCallback(GiftManager manager, SVGAImageView view, int epoch, GiftPlayItem item, String source) {
        this.manager = manager;
        this.view = view;
        this.epoch = epoch;
        this.item = item;
        this.source = source;
    }

    @Override
    public void onComplete(SVGAVideoEntity videoItem) {
        // A null entity fails here, before anything is posted.
        Intrinsics.checkNotNullParameter(videoItem, "videoItem");
        this.manager.handler.post(new SvgaStartTask(this.manager, this.view, this.epoch, this.item, videoItem, this.source));
    }

    @Override
    public void onError() {
        this.manager.handler.post(new ParseErrorTask(this.epoch, this.manager, this.item, this.source));
    }
}
