/*
 * Wraps a given FrameLayout as a platform view and leaves it empty; dispose has nothing to
 * release.
 */
package app.live.view;

import android.view.View;
import android.widget.FrameLayout;

import io.flutter.plugin.platform.PlatformView;

public final class PlaceholderView implements PlatformView {
  public final FrameLayout layout;

  public PlaceholderView(FrameLayout layout) {
    this.layout = layout;
  }

  @Override public View getView() { return layout; }
  @Override public void dispose() {}
}
