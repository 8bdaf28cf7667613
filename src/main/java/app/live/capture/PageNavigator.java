/*
 * Compares page addresses by a normalized key to decide whether the current page is the entry
 * route or a further page.
 */
package app.live.capture;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Locale;

public final class PageNavigator {
    // Reduces a page address to a lower-case key without fragment and query; an empty key means "home".
    public static String normalizePage(String page) {
        String obj = StringsKt.trim(page).toString();
        Locale ROOT = Locale.ROOT;
        String lowerCase = obj.toLowerCase(ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        // Example: " /Recharge?x=1#top " is trimmed and lower-cased, loses "#top" and then "?x=1",
        // and has its slashes stripped, giving "recharge". "/" becomes empty and so becomes
        // "home".
        String substringBefore = StringsKt.substringBefore(lowerCase, "#", lowerCase);
        String path = StringsKt.trim(StringsKt.substringBefore(substringBefore, '?', substringBefore), new char[]{'/'});
        return path.length() == 0 ? "home" : path;
    }

    public static PageEntryKind resolveEntryKind(PageRoute entryPage, String currentPage, boolean z, boolean z2) {
        Intrinsics.checkNotNullParameter(entryPage, "entryPage");
        Intrinsics.checkNotNullParameter(currentPage, "currentPage");
        // Either flag forces SECONDARY. Otherwise only a current page whose key equals the entry
        // route's key is PRIMARY.
        return (z || z2 || !normalizePage(currentPage).equals(normalizePage(entryPage.getRoute()))) ? PageEntryKind.SECONDARY : PageEntryKind.PRIMARY;
    }
}
