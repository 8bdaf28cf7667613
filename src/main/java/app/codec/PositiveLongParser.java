/*
 * Reads one JSON field as a strictly positive long, and turns every unusable value into the same
 * 400 error.
 */
package app.codec;

import java.util.regex.Pattern;

import org.json.JSONObject;

import app.scanner.ScannerApiException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class PositiveLongParser {
    /**
     * Accepts a Long, an Integer or a digit string; any other type, a missing key, zero or a
     * negative fails with a 400 ScannerApiException naming the key.
     */
    public static final long parsePositiveLong(String key, JSONObject json) throws ScannerApiException {
        Long value;
        ScannerApiException scanException;
        // opt gives null for a missing key, so value ends up null and the call fails with 400.
        Object raw = json.opt(key);
        if (raw instanceof String) {
            Intrinsics.checkNotNull(raw);
            String trimmed = StringsKt.trim((String) raw).toString();
            // After trimming, only a nonzero digit followed by digits passes. " 42 " gives 42,
            // while "007", "+5", "-3" and "0" are rejected.
            Pattern pattern = Pattern.compile("[1-9][0-9]*");
            Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
            Intrinsics.checkNotNullParameter(trimmed, "input");
            if (!pattern.matcher(trimmed).matches()) {
                trimmed = null;
            }
            // A digit string too big for a long, such as 9223372036854775808, gets null from
            // toLongOrNull and so fails with 400.
            value = trimmed != null ? StringsKt.toLongOrNull(trimmed) : null;
        } else {
            // Other number types, such as a Double 5.0, become null; an Integer is widened to
            // long.
            value = raw instanceof Long ? (Long) raw : raw instanceof Integer ? Long.valueOf(((Number) raw).intValue()) : null;
        }
        // This check catches zero and negative Long or Integer values, which never pass through
        // the pattern.
        if (value == null || value.longValue() <= 0) {
            scanException = new ScannerApiException(400, 0, key.concat(" must be a positive int64"));
        } else {
            scanException = null;
        }
        if (scanException != null) {
            throw scanException;
        }
        return value.longValue();
    }
}
