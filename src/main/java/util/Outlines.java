/*
 * Static helpers that fold one field into a running hash as (hash + fieldHash) * multiplier, plus
 * builders that append values to a StringBuilder for toString and log text. The mix methods are
 * chained once per field, and the appendAndClose methods finish a string by adding the last value
 * and a closing character.
 */
package util;

import android.util.Log;

/**
 * The project's shared hash and toString helpers; the data classes call them from
 * equals/hashCode/toString bodies and log lines.
 */
public final class Outlines {
    private Outlines() {
    }

    /**
     * For example, mixInt(5, 0, 31) gives (0 + 5) * 31 = 155; int overflow wraps silently.
     */
    public static int mixInt(int value, int hash, int multiplier) {
        return (hash + value) * multiplier;
    }

    public static int mixString(int hash, int multiplier, String value) {
        // A null value throws NullPointerException at hashCode.
        return (hash + value.hashCode()) * multiplier;
    }

    public static int mixBoolean(int hash, int multiplier, boolean value) {
        return (hash + Boolean.hashCode(value)) * multiplier;
    }

    /**
     * Long.hashCode is (int)(value ^ (value >>> 32)), so 1L and 1L << 32 both hash to 1.
     */
    public static int mixLong(long value, int hash, int multiplier) {
        return (hash + Long.hashCode(value)) * multiplier;
    }

    public static String appendAndClose(StringBuilder sb, int value, char end) {
        sb.append(value);
        sb.append(end);
        return sb.toString();
    }

    public static String appendAndClose(StringBuilder sb, long value, char end) {
        sb.append(value);
        sb.append(end);
        return sb.toString();
    }

    public static String appendAndClose(StringBuilder sb, String value, char end) {
        sb.append(value);
        sb.append(end);
        return sb.toString();
    }

    public static String concatInto(String first, String second, StringBuilder sb) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    /**
     * Returns the builder unfinished so the caller keeps appending; around(3, "n=", ",") holds
     * "n=3,".
     */
    public static StringBuilder around(int value, String prefix, String suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(value);
        sb.append(suffix);
        return sb;
    }

    public static StringBuilder concat(String first, String second, String third) {
        StringBuilder sb = new StringBuilder(first);
        sb.append(second);
        sb.append(third);
        return sb;
    }

    public static void appendAll(StringBuilder sb, int first, String second, int third, String fourth) {
        sb.append(first);
        sb.append(second);
        sb.append(third);
        sb.append(fourth);
    }

    public static void appendAll(StringBuilder sb, long first, String second, int third, String fourth) {
        sb.append(first);
        sb.append(second);
        sb.append(third);
        sb.append(fourth);
    }

    /**
     * The whole builder text, source included, is logged at warn level under tag.
     */
    public static void appendAndWarn(String source, String tag, StringBuilder sb) {
        sb.append(source);
        Log.w(tag, sb.toString());
    }
}
