package app.codec;

import java.util.regex.Pattern;

import org.json.JSONObject;

import app.scanner.ScanException;
import app.checks.Checks;
import app.text.NumberParser;
import app.text.StringUtils;

public abstract class PositiveLongParser {
    /**
     * Accepts a Long, an Integer or a digit string; any other type, a missing key, zero or a
     * negative fails with a 400 ScanException naming the key.
     */
    public static final long parsePositiveLong(String key, JSONObject json) throws ScanException {
        Long value;
        ScanException scanException;
        Object raw = json.opt(key);
        if (raw instanceof String) {
            Checks.checkNotNull(raw);
            String trimmed = StringUtils.trim((String) raw).toString();
            // Trimmed text must be digits with no sign or leading zero: "42" passes, "042" and
            // "+42" do not.
            Pattern pattern = Pattern.compile("[1-9][0-9]*");
            Checks.checkNotNullExpressionValue(pattern, "compile(...)");
            Checks.checkNotNullParameter(trimmed, "input");
            if (!pattern.matcher(trimmed).matches()) {
                trimmed = null;
            }
            value = trimmed != null ? NumberParser.parse(trimmed) : null;
        } else {
            value = raw instanceof Long ? (Long) raw : raw instanceof Integer ? Long.valueOf(((Number) raw).intValue()) : null;
        }
        // Integer values are widened first, so a negative int is rejected here too.
        if (value == null || value.longValue() <= 0) {
            scanException = new ScanException(400, 0, key.concat(" must be a positive int64"));
        } else {
            scanException = null;
        }
        if (scanException != null) {
            throw scanException;
        }
        return value.longValue();
    }
}
