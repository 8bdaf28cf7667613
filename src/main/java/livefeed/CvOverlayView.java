package livefeed;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One page of the feed pager: the room's video texture, a cover image over it, title and anchor
 * name in a footer, live badges and a loading spinner. LiveFeedPager decides per page whether the
 * cover or the stream shows; this view only holds the parts and their state.
 */
public final class CvOverlayView extends FrameLayout {
    public final TextureView texture;
    public final ImageView coverImage;
    public final View overlay;
    public final LinearLayout footer;
    public final TextView titleView;
    public final TextView nameView;
    public final TextView badge;
    public final TextView liveBadge;
    public final ProgressBar loading;

    public String boundRoomId = "";
    public boolean hasStream = true;
    /** The texture has been handed to the player; the player has drawn a frame into it. */
    public boolean textureAttached;
    public boolean textureReady;
    /** The cover icon resource was set once. */
    public boolean coverIconSet;
    public boolean coverShown;
    public boolean entitlementLoading;

    public CvOverlayView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        texture = new TextureView(context);
        addView(texture, new LayoutParams(-1, -1));
        coverImage = new ImageView(context);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(coverImage, new LayoutParams(-1, -1));
        overlay = new View(context);
        overlay.setBackgroundColor(0x66000000);
        addView(overlay, new LayoutParams(-1, -1));
        badge = new TextView(context);
        badge.setTextColor(Color.WHITE);
        addView(badge, new LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        liveBadge = new TextView(context);
        liveBadge.setTextColor(Color.WHITE);
        liveBadge.setText("LIVE");
        addView(liveBadge, new LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        nameView = new TextView(context);
        nameView.setTextColor(Color.WHITE);
        footer.addView(titleView);
        footer.addView(nameView);
        addView(footer, new LayoutParams(-1, -2, Gravity.BOTTOM));
        loading = new ProgressBar(context);
        loading.setVisibility(GONE);
        addView(loading, new LayoutParams(-2, -2, Gravity.CENTER));
    }

    /**
     * The pager's live cover: shown puts the room's stream in front (as showStream); either way the
     * cover image and its overlay go, and a hidden live cover leaves the texture as it is.
     */
    public static void setCoverShown(CvOverlayView view, boolean shown) {
        view.coverShown = shown;
        view.coverImage.setVisibility(GONE);
        view.overlay.setVisibility(GONE);
        if (shown) {
            view.showStream();
        }
    }

    /** Drops the cover picture. */
    public void clearCover() {
        coverImage.setImageDrawable(null);
        coverIconSet = false;
    }

    /** Makes the texture visible again for a new frame; it counts as ready only after a frame. */
    public void refreshTexture() {
        texture.setVisibility(VISIBLE);
        texture.setAlpha(textureReady ? 1f : 0f);
    }

    /** The stream is ready: show the texture with no cover, loading or overlay in front. */
    public void showStream() {
        textureReady = true;
        texture.setVisibility(VISIBLE);
        texture.setAlpha(1f);
        coverImage.setVisibility(GONE);
        overlay.setVisibility(GONE);
        setLoadingVisible(false);
        footer.setVisibility(VISIBLE);
    }

    public void setLoadingVisible(boolean visible) {
        loading.setVisibility(visible || entitlementLoading ? VISIBLE : GONE);
    }

    /** While the room's paid access is being checked the spinner stays up. */
    public void setEntitlementLoading(boolean loading) {
        entitlementLoading = loading;
        this.loading.setVisibility(loading ? VISIBLE : GONE);
    }
}
