/*
 * Validated settings for reaching a domain pool: product code, API key, optional province code,
 * entry points, snapshot URLs with their verification keys, resource API URLs and a cache TTL. The
 * constructor stores every field, then checks them in a fixed order and throws
 * IllegalArgumentException with a message for the first rule broken, so no instance is returned
 * unless every check passed. toString leaves out the key material.
 */
package app.domains;

import util.Outlines;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import validation.UrlValidator;

public final class DomainPoolConfig {
    /**
     * Allowed values for provinceCode; an empty province code skips this set.
     */
    public static final Set PROVINCE_CODES = kotlin.collections.SetsKt.setOf(new String[]{"11", "12", "13", "14", "15", "21", "22", "23", "31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51", "52", "53", "54", "61", "62", "63", "64", "65", "71", "81", "82"});
    public final long cacheTtlSeconds;
    public final List<String> entryPoints;
    public final String productCode;
    public final String provinceCode;
    public final String apiKey;
    public final Map<String, String> snapshotVerificationKeys;
    public final List<String> resourceApiUrls;
    public final List<String> snapshotUrls;

    public DomainPoolConfig(String productCode, String apiKey, String provinceCode, List entryPoints, Map snapshotVerificationKeys, long cacheTtlSeconds, List snapshotUrls, List resourceApiUrls) {
        this.productCode = productCode;
        this.apiKey = apiKey;
        this.provinceCode = provinceCode;
        this.entryPoints = entryPoints;
        this.snapshotVerificationKeys = snapshotVerificationKeys;
        this.cacheTtlSeconds = cacheTtlSeconds;
        this.snapshotUrls = snapshotUrls;
        this.resourceApiUrls = resourceApiUrls;
        // Checks run in this order: product code, API key, province, TTL, entry points, snapshot
        // URLs, snapshot keys, resource URLs; only the first failure is reported.
        if (kotlin.text.StringsKt.isBlank(productCode)) {
            throw new IllegalArgumentException("Domain pool productCode is required");
        }
        boolean valid = false;
        if (kotlin.text.StringsKt.isBlank(apiKey)) {
            // A blank key is rejected here before the character scan, so a key of only spaces
            // fails even though space is an allowed character.
            throw new IllegalArgumentException("Invalid domain pool API key");
        }
        // The API key may only hold printable ASCII characters.
        int i = 0;
        // Example: "ab c" passes because space is 32, while a tab (9) or DEL (127) at any index
        // stops the scan with valid still false.
        while (true) {
            if (i >= apiKey.length()) {
                valid = true;
                break;
            } else if (apiKey.charAt(i) < ' ' || apiKey.charAt(i) >= 127) {
                break;
            } else {
                i++;
            }
        }
        if (!valid) {
            throw new IllegalArgumentException("Invalid domain pool API key");
        }
        // An empty string passes; any other value must be one of the two-digit codes in
        // PROVINCE_CODES, so "1" or "011" fails.
        if (this.provinceCode.length() != 0 && !PROVINCE_CODES.contains(this.provinceCode)) {
            throw new IllegalArgumentException("Invalid domain pool province code");
        }
        // Bounds are inclusive: 1 and 86400 pass, 0 and 86401 fail.
        if (1 > this.cacheTtlSeconds || this.cacheTtlSeconds >= 86401) {
            throw new IllegalArgumentException("Domain pool cache TTL must be 1..86400 seconds");
        }
        // At least one source is needed: entry points may be empty only when snapshot URLs are
        // given, and the reverse.
        if (this.entryPoints.isEmpty() && this.snapshotUrls.isEmpty()) {
            throw new IllegalArgumentException("A domain pool entry point is required");
        }
        // Up to eight entry points are accepted; a ninth fails even when each is valid.
        if (this.entryPoints.size() > 8) {
            throw new IllegalArgumentException("Too many domain pool entry points");
        }
        if (!this.entryPoints.isEmpty()) {
            Iterator it = this.entryPoints.iterator();
            while (it.hasNext()) {
                // Entry points are checked with the second argument true, unlike snapshot and
                // resource URLs; the first invalid one aborts construction.
                if (!UrlValidator.isValidOrigin((String) it.next(), true)) {
                    throw new IllegalArgumentException("API origins must be HTTPS origins");
                }
            }
        }
        // valid is reused here: more than two snapshot URLs fail without being checked, otherwise
        // each must pass isValidOrigin with false, and an empty list passes.
        valid = this.snapshotUrls.size() <= 2;
        if (valid && !this.snapshotUrls.isEmpty()) {
            Iterator it = this.snapshotUrls.iterator();
            while (it.hasNext()) {
                if (!UrlValidator.isValidOrigin((String) it.next(), false)) {
                    valid = false;
                    break;
                }
            }
        }
        if (!valid) {
            throw new IllegalArgumentException("Invalid domain snapshot URLs");
        }
        // Keys are demanded only when snapshot URLs exist; their contents are not checked here.
        if (!this.snapshotUrls.isEmpty() && this.snapshotVerificationKeys.isEmpty()) {
            throw new IllegalArgumentException("Snapshot verification keys are required");
        }
        // Resource URLs are optional; an empty list skips the loop.
        if (!this.resourceApiUrls.isEmpty()) {
            Iterator it = this.resourceApiUrls.iterator();
            while (it.hasNext()) {
                if (!UrlValidator.isValidOrigin((String) it.next(), false)) {
                    throw new IllegalArgumentException("Invalid resource CDN API list URLs");
                }
            }
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DomainPoolConfig)) {
            return false;
        }
        DomainPoolConfig domainPoolConfig = (DomainPoolConfig) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.productCode, domainPoolConfig.productCode) || !kotlin.jvm.internal.Intrinsics.areEqual(this.apiKey, domainPoolConfig.apiKey) || !kotlin.jvm.internal.Intrinsics.areEqual(this.provinceCode, domainPoolConfig.provinceCode) || !kotlin.jvm.internal.Intrinsics.areEqual(this.entryPoints, domainPoolConfig.entryPoints) || !kotlin.jvm.internal.Intrinsics.areEqual(this.snapshotVerificationKeys, domainPoolConfig.snapshotVerificationKeys) || this.cacheTtlSeconds != domainPoolConfig.cacheTtlSeconds || !kotlin.jvm.internal.Intrinsics.areEqual(this.snapshotUrls, domainPoolConfig.snapshotUrls) || !kotlin.jvm.internal.Intrinsics.areEqual(this.resourceApiUrls, domainPoolConfig.resourceApiUrls)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the fields in the same order equals compares them, with multiplier 31; the
        // Outlines helpers fold the three strings and cacheTtlSeconds.
        int entryPointsHash = (Outlines.mixString(Outlines.mixString(this.productCode.hashCode() * 31, 31, this.apiKey), 31, this.provinceCode) + this.entryPoints.hashCode()) * 31;
        int keysHash = (this.snapshotVerificationKeys.hashCode() + entryPointsHash) * 31;
        int ttlHash = Outlines.mixLong(this.cacheTtlSeconds, keysHash, 31);
        return this.resourceApiUrls.hashCode() + ((this.snapshotUrls.hashCode() + ttlHash) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("DomainPoolConfig(productCode=");
        sb.append(this.productCode);
        sb.append(", provinceCode=");
        // Only productCode and provinceCode are passed in; apiKey, the URL lists and the
        // verification keys never reach the string.
        return app.dispatch2.Diagnostics.appendRedacted(this.provinceCode, ", credentials=<redacted>)", sb);
    }
}
