/*
 * Result of picking domains: the API base URL in use, the ClientDomainsResponse it came from, an
 * optional resource base URL and an optional resource pool endpoint update. copy$default replaces
 * the resource side while the API side stays fixed; equals and hashCode cover all four fields.
 */
package app.domains;

public final class DomainResolution {
    public final String baseUrl;
    public final String resourceBaseUrl;
    public final PoolEndpointState resourcePoolEndpointUpdate;
    public final ClientDomainsResponse source;

    /**
     * Only baseUrl must be non-null; source, resourceBaseUrl and the endpoint update may be null.
     */
    public DomainResolution(String baseUrl, ClientDomainsResponse source, String resourceBaseUrl, PoolEndpointState resourcePoolEndpointUpdate) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        this.baseUrl = baseUrl;
        this.source = source;
        this.resourceBaseUrl = resourceBaseUrl;
        this.resourcePoolEndpointUpdate = resourcePoolEndpointUpdate;
    }

    // Bit 8 of mask keeps the current resource pool endpoint update.
    public static DomainResolution copy$default(DomainResolution domainResolution, String resourceBaseUrl, PoolEndpointState poolEndpointState, int mask) {
        String baseUrl = domainResolution.baseUrl;
        ClientDomainsResponse source = domainResolution.source;
        if ((mask & 8) != 0) {
            poolEndpointState = domainResolution.resourcePoolEndpointUpdate;
        }
        domainResolution.getClass();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        return new DomainResolution(baseUrl, source, resourceBaseUrl, poolEndpointState);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DomainResolution)) {
            return false;
        }
        DomainResolution domainResolution = (DomainResolution) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.baseUrl, domainResolution.baseUrl) || !kotlin.jvm.internal.Intrinsics.areEqual(this.source, domainResolution.source) || !kotlin.jvm.internal.Intrinsics.areEqual(this.resourceBaseUrl, domainResolution.resourceBaseUrl) || !kotlin.jvm.internal.Intrinsics.areEqual(this.resourcePoolEndpointUpdate, domainResolution.resourcePoolEndpointUpdate)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int baseUrlHash = this.baseUrl.hashCode() * 31;
        // Null members add 0, and each step multiplies by 31 in constructor order.
        int sourceHash = (baseUrlHash + (source == null ? 0 : source.hashCode())) * 31;
        int resourceBaseUrlHash = (sourceHash + (resourceBaseUrl == null ? 0 : resourceBaseUrl.hashCode())) * 31;
        PoolEndpointState poolEndpointState = this.resourcePoolEndpointUpdate;
        return resourceBaseUrlHash + (poolEndpointState != null ? poolEndpointState.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Output starts with "Resolution(" and embeds the full toString of the source response.
        return "Resolution(baseUrl=" + this.baseUrl + ", source=" + this.source + ", resourceBaseUrl=" + this.resourceBaseUrl + ", resourcePoolEndpointUpdate=" + this.resourcePoolEndpointUpdate + ")";
    }
}
