/*
 * Strips a URL down to its path, query and fragment in their raw encoded form, and holds a list of
 * two default origins. A parse error or missing host yields null instead of an exception.
 */
package app.domains;

import kotlin.Result;

import kotlin.ResultKt;

import java.net.URI;
import java.util.List;

public abstract class UrlPathNormalizer {
    public static final List DEFAULT_ORIGINS = kotlin.collections.CollectionsKt.listOf(new String[]{"https://origin-one.example", "https://origin-two.example"});

    // Returns the path, query and fragment of the URL, or null when it has no host or cannot be parsed.
    public static String toPathAndQuery(String url) {
        Object result;
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            // Relative and opaque URIs such as "/a" or "mailto:x" have no host and return null.
            if (host == null || kotlin.text.StringsKt.isBlank(host)) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            String rawPath = uri.getRawPath();
            if (rawPath != null) {
                if (kotlin.text.StringsKt.isBlank(rawPath)) {
                    rawPath = null;
                }
                if (rawPath == null) {
                    rawPath = "/";
                }
            } else {
                rawPath = "/";
            }
            sb.append(rawPath);
            String rawQuery = uri.getRawQuery();
            if (rawQuery != null) {
                sb.append('?');
                sb.append(rawQuery);
            }
            String rawFragment = uri.getRawFragment();
            if (rawFragment != null) {
                sb.append('#');
                sb.append(rawFragment);
            }
            result = sb.toString();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
        } catch (Throwable e) {
            // Any throwable, including URISyntaxException, is kept as a failure and turned into
            // null below.
            result = ResultKt.createFailure(e);
        }
        return (String) (!(result instanceof Result.Failure) ? result : null);
    }
}
