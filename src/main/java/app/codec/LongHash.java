/*
 * Hashes a long by XORing its upper and lower 32-bit halves, the same result as Long.hashCode.
 */
package app.codec;

public abstract class LongHash {
    public static int hashLong(long value) {
        long folded = value ^ (value >>> 32);
        return (int) folded;
    }
}
