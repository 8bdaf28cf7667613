/*
 * Builds a LiveContainerFragment whose arguments Bundle holds only the values that differ from
 * their defaults, plus the close flag. Bits in defaults first reset chosen arguments to their
 * default values, and those defaults are then left out of the Bundle.
 */
package app.live.capture;

import android.os.Bundle;

import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.sdk.LiveTheme;

import app.bridge.TabKind;

/** Creates live host fragments with theme, entry route, mode, and close-behaviour arguments. */
public final class LiveContainerFactory {
    public static LiveContainerFragment create(
            LiveContainerFactory factory,
            LiveTheme theme,
            boolean finishHostOnClose,
            PageRoute page,
            TabKind navigationMode,
            TabBarStyle embedMode,
            DisplayMode secondaryPresentation,
            int defaults
    ) {
        // Set bits in defaults select the default value of the matching argument
        if ((defaults & 8) != 0) navigationMode = TabKind.HEADER_ENTRIES;
        // For example, defaults = 0x38 (8 + 16 + 32) resets navigationMode, embedMode and
        // secondaryPresentation to HEADER_ENTRIES, BOTTOM_TABS and AUTOMATIC, so none of those
        // three keys is written.
        if ((defaults & 0x10) != 0) embedMode = TabBarStyle.BOTTOM_TABS;
        if ((defaults & 0x20) != 0) secondaryPresentation = DisplayMode.AUTOMATIC;

        LiveContainerFragment fragment = new LiveContainerFragment();
        Bundle arguments = new Bundle();
        // A null theme writes no extra_theme key.
        if (theme != null) arguments.putString("extra_theme", theme.name());
        // name() is read once the value is not the default, so page and the mode arguments must be
        // non-null here; HOME and the other defaults add no key.
        if (page != PageRoute.HOME) arguments.putString("extra_page", page.name());
        if (navigationMode != TabKind.HEADER_ENTRIES) arguments.putString("extra_navigation_mode", navigationMode.name());
        if (embedMode != TabBarStyle.BOTTOM_TABS) arguments.putString("extra_embed_mode", embedMode.name());
        if (secondaryPresentation != DisplayMode.AUTOMATIC) {
            arguments.putString("extra_secondary_presentation", secondaryPresentation.name());
        }
        // finish_host_on_close is written in every case, whether it is true or false.
        arguments.putBoolean("finish_host_on_close", finishHostOnClose);
        fragment.setArguments(arguments);
        return fragment;
    }
}
