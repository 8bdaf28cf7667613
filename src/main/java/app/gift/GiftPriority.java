package app.gift;

/** How urgently a gift file is preloaded; a higher level is fetched first. */
public enum GiftPriority {
    BACKGROUND,
    VISIBLE,
    EVENT;

    public int level() {
        return ordinal();
    }
}
