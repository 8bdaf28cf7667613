package D;

/**
 * The project's string-concatenation helpers that the shrinker outlined into this name
 * (ImageFormatFeature and VideoCachePlugin call them from toString bodies).
 */
public final class u_2 {
    private u_2() {
    }

    public static String k(String first, String second, StringBuilder sb) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    public static String m(StringBuilder sb, String value, char end) {
        sb.append(value);
        sb.append(end);
        return sb.toString();
    }
}
