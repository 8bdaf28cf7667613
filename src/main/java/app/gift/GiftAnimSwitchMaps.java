/*
 * Builds two static lookup tables, indexed by enum ordinal, that turn GiftPriority constants and
 * AnimType constants into small case numbers starting at 1.
 */
package app.gift;

public abstract class GiftAnimSwitchMaps {
    public static final int[] $SwitchMap$app$gift$PlaybackState;
    public static final int[] $SwitchMap$app$gift$AnimType;

    static {
        int[] stateMap = new int[GiftPriority.values().length];
        // Each store is guarded on its own, so a constant that cannot be resolved at run time
        // leaves its slot at the array default of 0 while the others still get their numbers.
        try {
            stateMap[GiftPriority.BACKGROUND.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            stateMap[GiftPriority.VISIBLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            stateMap[GiftPriority.EVENT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$gift$PlaybackState = stateMap;
        int[] typeMap = new int[AnimType.values().length];
        try {
            // VAP gets 1 and SVGA 2, the reverse of declaration order; since SVGA has ordinal 0
            // and VAP ordinal 1, typeMap ends up as {2, 1}.
            typeMap[AnimType.VAP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            typeMap[AnimType.SVGA.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$gift$AnimType = typeMap;
    }
}
