package util;

/** Shared string-building step of the decompiled toString() bodies (an R8 outline). */
public final class StringOutlines {
    private StringOutlines() {
    }

    public static String appendAndClose(StringBuilder sb, String value, char close) {
        return sb.append(value).append(close).toString();
    }
}
