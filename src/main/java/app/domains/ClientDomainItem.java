/*
 * Immutable value record for one domain entry: a type tag, a required base URL, an optional
 * health-check path and report URL, and an integer priority. ClientDomainsResponse holds a list of
 * these, filters them by type, orders them by priority and writes their fields out as JSON.
 */
package app.domains;

import util.Outlines;

public final class ClientDomainItem {
    public final String baseUrl;
    public final String healthCheckPath;
    public final int priority;
    public final String reportBaseUrl;
    public final String type;

    /**
     * Only baseUrl is checked for null; the other strings are stored as given.
     */
    public ClientDomainItem(String type, String baseUrl, String healthCheckPath, String reportBaseUrl, int priority) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        this.type = type;
        this.baseUrl = baseUrl;
        this.healthCheckPath = healthCheckPath;
        this.priority = priority;
        this.reportBaseUrl = reportBaseUrl;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClientDomainItem)) {
            return false;
        }
        ClientDomainItem clientDomainItem = (ClientDomainItem) obj;
        // Two items are equal only when all five fields match; priority is compared by value and
        // the strings with null-tolerant equality, so null equals null.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.type, clientDomainItem.type) || !kotlin.jvm.internal.Intrinsics.areEqual(this.baseUrl, clientDomainItem.baseUrl) || !kotlin.jvm.internal.Intrinsics.areEqual(this.healthCheckPath, clientDomainItem.healthCheckPath) || this.priority != clientDomainItem.priority || !kotlin.jvm.internal.Intrinsics.areEqual(this.reportBaseUrl, clientDomainItem.reportBaseUrl)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds type, baseUrl, healthCheckPath and priority in that order through the Outlines
        // helpers with multiplier 31, then adds the report URL's hash, or 0 when it is null, so it
        // covers the same five fields as equals.
        int priorityHash = Outlines.mixInt(this.priority, Outlines.mixString(Outlines.mixString(this.type.hashCode() * 31, 31, this.baseUrl), 31, this.healthCheckPath), 31);
        String reportBaseUrl = this.reportBaseUrl;
        return priorityHash + (reportBaseUrl == null ? 0 : reportBaseUrl.hashCode());
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ClientDomainItem(type=");
        sb.append(this.type);
        sb.append(", baseUrl=");
        sb.append(this.baseUrl);
        sb.append(", healthCheckPath=");
        sb.append(this.healthCheckPath);
        sb.append(", priority=");
        sb.append(this.priority);
        sb.append(", reportBaseUrl=");
        // The nullable report URL and the closing parenthesis are appended by
        // Diagnostics.appendValue, which returns the finished string.
        return app.dispatch2.Diagnostics.appendValue(sb, this.reportBaseUrl, ')');
    }
}
