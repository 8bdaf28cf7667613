/*
 * Constant sets of call state names, plus a check for positive decimal integers.
 */
package app.torlano.call;

import kotlin.collections.SetsKt;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

public abstract class CallStates {
    public static final Set ENDED_STATES = SetsKt.setOf(new String[]{"ended", "rejected", "timeout", "cancelled"});
    /**
     * Union of the four ended states and the three live states, giving seven names in all.
     */
    public static final Set ACTIVE_STATES = SetsKt.plus(CallStates.ENDED_STATES, (Iterable) SetsKt.setOf(new String[]{"ringing", "connecting", "active"}));

    // Digits only, without a leading zero.
    public static boolean isPositiveInteger(String str) {
        // Compiled on each call, and matches() needs the whole string to fit. For example, "12"
        // and "105" pass, while "012", "0" and "-3" fail.
        Pattern compile = Pattern.compile("[1-9][0-9]*");
        Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
        return compile.matcher(str).matches();
    }
}
