package app.live.capture;

import runtime.Checks;
import text.StringUtils;

import java.util.Locale;

public final class PageNavigator {
    // Reduces a page address to a lower-case key without fragment and query; an empty key means "home".
    public static String normalizePage(String page) {
        String obj = StringUtils.trimmed(page).toString();
        Locale ROOT = Locale.ROOT;
        String lowerCase = obj.toLowerCase(ROOT);
        Checks.requireValue(lowerCase, "toLowerCase(...)");
        String substringBefore = StringUtils.beforeFirst(lowerCase, "#");
        // The query is cut after the fragment, then slashes are trimmed, so " /Recharge?x=1#top "
        // becomes "recharge" and "/" becomes "home".
        String path = StringUtils.trimChar(StringUtils.beforeFirstOr(substringBefore, '?', substringBefore), '/');
        return path.length() == 0 ? "home" : path;
    }

    public static PageEntryKind resolveEntryKind(PageRoute entryPage, String currentPage, boolean z, boolean z2) {
        Checks.requireParam(entryPage, "entryPage");
        Checks.requireParam(currentPage, "currentPage");
        // Either flag forces SECONDARY. Otherwise both pages are normalized first, so "/" and
        // "home" both match HOME.
        return (z || z2 || !normalizePage(currentPage).equals(normalizePage(entryPage.getRoute()))) ? PageEntryKind.SECONDARY : PageEntryKind.PRIMARY;
    }
}
