package app.live.capture;

import java.util.Locale;
import java.util.Set;

public abstract class SecondaryPageRules {
    public static final Set secondaryPages = kotlin.collections.SetsKt.setOf(new String[]{
            "profile",
            "edit-profile",
            "edit-nickname",
            "following",
            "level",
            "consumption",
            "recharge",
            "exchange",
            "recharge-records",
            "exchange-records"
    });

    /**
     * Matching is case-insensitive after StringsKt.trim and lower-casing in Locale.ROOT. Listed pages
     * are refused, except "following" when allowFollowing is true. Any page not listed is allowed.
     */
    public static boolean isPageAllowed(String page, boolean allowFollowing) {
        String normalized = kotlin.text.StringsKt.trim(page).toString().toLowerCase(Locale.ROOT);
        if (normalized.equals("following") && allowFollowing) {
            return true;
        }
        return !secondaryPages.contains(normalized);
    }
}
