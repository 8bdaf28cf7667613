/*
 * Snapshot of a fetched domain list: a revision, the server time, expiry and verification
 * timestamps, an optional pool API origin, an optional pool endpoint update and the list of
 * ClientDomainItem entries. apiDomains and resourceDomains pick the usable entries of one type and
 * order them by priority. toJson writes every field except the endpoint update into an org.json
 * object. copy$default builds a changed copy, choosing each replaceable field by mask bits, and
 * the domains list is stored by reference.
 */
package app.domains;

import util.Outlines;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClientDomainsResponse {
    public final long expiresAt;
    public final String poolApiOrigin;
    public final PoolEndpointState poolEndpointUpdate;
    public final long serverTime;
    public final long verifiedAt;
    public final long revision;
    public final List<ClientDomainItem> domains;

    // Bits 8, 16 and 32 of mask select the defaults for expiresAt, poolApiOrigin and verifiedAt.
    public ClientDomainsResponse(long revision, long serverTime, ArrayList domains, long expiresAt, String poolApiOrigin, long verifiedAt, int mask) {
        // poolEndpointUpdate is always null through this constructor. Example: mask 24 (8|16)
        // gives expiresAt 0 and poolApiOrigin null but keeps the passed verifiedAt.
        this(revision, serverTime, domains, (mask & 8) != 0 ? 0L : expiresAt, (mask & 16) != 0 ? null : poolApiOrigin, (mask & 32) != 0 ? 0L : verifiedAt, null);
    }

    /**
     * Revision, server time, expiry and pool API origin always come from the source. Mask bit 4
     * keeps the source's domains, bit 32 its verifiedAt and bit 64 its endpoint update; a clear
     * bit takes the argument instead. Example: mask 68 (4|64) replaces only verifiedAt.
     */
    public static ClientDomainsResponse copy$default(ClientDomainsResponse clientDomainsResponse, List list, long verifiedAt, PoolEndpointState poolEndpointState, int mask) {
        long revision = clientDomainsResponse.revision;
        long serverTime = clientDomainsResponse.serverTime;
        List domains = (mask & 4) != 0 ? clientDomainsResponse.domains : list;
        long expiresAt = clientDomainsResponse.expiresAt;
        String poolApiOrigin = clientDomainsResponse.poolApiOrigin;
        long newVerifiedAt = (mask & 32) != 0 ? clientDomainsResponse.verifiedAt : verifiedAt;
        PoolEndpointState poolEndpointUpdate = (mask & 64) != 0 ? clientDomainsResponse.poolEndpointUpdate : poolEndpointState;
        clientDomainsResponse.getClass();
        // The check runs after the mask choice, so a null list argument is rejected only when bit
        // 4 is clear.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(domains, "domains");
        return new ClientDomainsResponse(revision, serverTime, domains, expiresAt, poolApiOrigin, newVerifiedAt, poolEndpointUpdate);
    }

    public final List<ClientDomainItem> apiDomains() {
        ArrayList arrayList = new ArrayList();
        // Keeps entries whose type is "api" in any letter case and whose base URL is not blank;
        // other types and empty or whitespace-only URLs are dropped.
        for (Object obj : this.domains) {
            if (((ClientDomainItem) obj).type.equalsIgnoreCase("api") && !kotlin.text.StringsKt.isBlank(((ClientDomainItem) obj).baseUrl)) {
                arrayList.add(obj);
            }
        }
        // Returns a new list ordered through PredicateWrapper by each item's priority; the stored
        // domains list is left unchanged, and no matching entries give an empty list.
        return kotlin.collections.CollectionsKt.sortedWith(arrayList, new PredicateWrapper(1, item -> ((ClientDomainItem) item).priority));
    }

    /**
     * Same filtering and ordering as apiDomains, but for entries typed "resource".
     */
    public final List<ClientDomainItem> resourceDomains() {
        ArrayList arrayList = new ArrayList();
        for (Object obj : this.domains) {
            if (((ClientDomainItem) obj).type.equalsIgnoreCase("resource") && !kotlin.text.StringsKt.isBlank(((ClientDomainItem) obj).baseUrl)) {
                arrayList.add(obj);
            }
        }
        return kotlin.collections.CollectionsKt.sortedWith(arrayList, new PredicateWrapper(1, item -> ((ClientDomainItem) item).priority));
    }

    public final JSONObject toJson() {
        try {
            JSONArray domainsArray = new JSONArray();
            for (ClientDomainItem clientDomainItem : (List<ClientDomainItem>) this.domains) {
                // org.json removes a key whose value is null, so a null health-check path or
                // report URL is absent from the object rather than written as null.
                JSONObject domainObject = new JSONObject().put("type", clientDomainItem.type).put("base_url", clientDomainItem.baseUrl).put("health_check_path", clientDomainItem.healthCheckPath).put("priority", clientDomainItem.priority).put("report_base_url", clientDomainItem.reportBaseUrl);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(domainObject, "put(...)");
                domainsArray.put(domainObject);
            }
            // poolEndpointUpdate is not written, and a null poolApiOrigin leaves out
            // pool_api_origin, so this JSON does not carry the endpoint update.
            JSONObject responseObject = new JSONObject().put("revision", this.revision).put("server_time", this.serverTime).put("domains", domainsArray).put("expires_at", this.expiresAt).put("pool_api_origin", this.poolApiOrigin).put("verified_at", this.verifiedAt);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(responseObject, "put(...)");
            return responseObject;
        } catch (Throwable e) {
            // JSONException is checked; sneakyThrow lets it and any other failure propagate
            // unchanged without a throws clause.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClientDomainsResponse)) {
            return false;
        }
        ClientDomainsResponse clientDomainsResponse = (ClientDomainsResponse) obj;
        // Unlike toJson, equality includes poolEndpointUpdate, so two responses with identical
        // JSON can still be unequal.
        if (this.revision != clientDomainsResponse.revision || this.serverTime != clientDomainsResponse.serverTime || !kotlin.jvm.internal.Intrinsics.areEqual(this.domains, clientDomainsResponse.domains) || this.expiresAt != clientDomainsResponse.expiresAt || !kotlin.jvm.internal.Intrinsics.areEqual(this.poolApiOrigin, clientDomainsResponse.poolApiOrigin) || this.verifiedAt != clientDomainsResponse.verifiedAt || !kotlin.jvm.internal.Intrinsics.areEqual(this.poolEndpointUpdate, clientDomainsResponse.poolEndpointUpdate)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Chains revision, serverTime, domains, expiresAt, poolApiOrigin, verifiedAt and
        // poolEndpointUpdate in constructor order, multiplying by 31 at each step and using 0 for
        // null members.
        int serverTimeHash = Outlines.mixLong(this.serverTime, Long.hashCode(this.revision) * 31, 31);
        int expiresAtHash = Outlines.mixLong(this.expiresAt, (this.domains.hashCode() + serverTimeHash) * 31, 31);
        String poolApiOrigin = this.poolApiOrigin;
        int verifiedAtHash = Outlines.mixLong(this.verifiedAt, (expiresAtHash + (poolApiOrigin == null ? 0 : poolApiOrigin.hashCode())) * 31, 31);
        PoolEndpointState poolEndpointState = this.poolEndpointUpdate;
        return verifiedAtHash + (poolEndpointState != null ? poolEndpointState.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "ClientDomainsResponse(revision=" + this.revision + ", serverTime=" + this.serverTime + ", domains=" + this.domains + ", expiresAt=" + this.expiresAt + ", poolApiOrigin=" + this.poolApiOrigin + ", verifiedAt=" + this.verifiedAt + ", poolEndpointUpdate=" + this.poolEndpointUpdate + ")";
    }

    public ClientDomainsResponse(long revision, long serverTime, List domains, long expiresAt, String poolApiOrigin, long verifiedAt, PoolEndpointState poolEndpointUpdate) {
        this.revision = revision;
        this.serverTime = serverTime;
        this.domains = domains;
        this.expiresAt = expiresAt;
        this.poolApiOrigin = poolApiOrigin;
        this.verifiedAt = verifiedAt;
        this.poolEndpointUpdate = poolEndpointUpdate;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        // The cast to the type parameter is unchecked, so the original throwable is thrown as is;
        // the return type only lets callers write throw sneakyThrow(e).
        throw (T) e;
    }
}
