/*
 * Reacts to a failed network request by possibly scheduling a report about the domain it was
 * routed to. It acts only when the router is not invalidated, the snapshot's generation is
 * current, the enabled check passes, and a parent context, latest domains response and open pool
 * with a report endpoint all exist. It classifies the IOException, finds the response domain whose
 * base URL matches the snapshot origin, and records it under the pool's cacheEntries lock. It then
 * schedules a DelayedCallTask; every path returns N6.k.a.
 */
package app.bridge;

import app.codec.SslErrors;
import app.domains.ClientDomainItem;
import app.domains.ClientDomainsResponse;
import app.domains.DelayedCallTask;
import app.domains.DomainPool;
import app.domains.DomainRouter;
import app.domains.ExpiredEntryFilter;
import app.scanner.RouteSnapshot;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public final class NetworkFailureHandler extends b7.g_2 implements a7.q_2 {
    public NetworkFailureHandler(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        super(arity, receiver, owner, name, signature, flags, extraFlags);
    }

    @Override
    public final Object a(Object snapshotArg, Object errorArg, Object elapsedArg) {
        RouteSnapshot snapshot = (RouteSnapshot) snapshotArg;
        IOException error = (IOException) errorArg;
        long elapsedMs = ((Number) elapsedArg).longValue();
        DomainRouter domainRouter = (DomainRouter) this.b;
        // A snapshot taken under an older router generation is ignored, so failures of requests
        // started before a generation change produce no report.
        if (!domainRouter.invalidated && snapshot.generation == domainRouter.generation.get() && (Boolean) domainRouter.enabledCheck.invoke()) {
            l7.y_2 parentContext = domainRouter.parentContext;
            if (parentContext != null) {
                ClientDomainsResponse response = domainRouter.store.latestResponse();
                if (response != null) {
                    DomainPool pool = domainRouter.poolClient;
                    if (pool != null && !pool.closed && pool.config.reportEndpoint.length() != 0) {
                        String reason;
                        // Timeouts report "timeout"; unknown host, refused connection and no route
                        // to host report "unreachable".
                        if (error instanceof SocketTimeoutException) {
                            reason = "timeout";
                        } else if ((error instanceof UnknownHostException ? true : error instanceof ConnectException) ? true
                                : error instanceof NoRouteToHostException) {
                            reason = "unreachable";
                        } else {
                            // Other IOExceptions are reported only when SslErrors counts them as
                            // certificate failures, also as "unreachable"; any other error returns
                            // without a report.
                            if (!SslErrors.isCertificateFailure(error, false, false)) {
                                return N6.k.a;
                            }
                            reason = "unreachable";
                        }
                        // find the pool domain the failed request was routed to
                        Iterator iterator = response.domains.iterator();
                        Object candidate;
                        u7.q_2 parsed;
                        do {
                            if (!iterator.hasNext()) {
                                candidate = null;
                                break;
                            }
                            candidate = iterator.next();
                            parsed = pool.parseRootUrl(((ClientDomainItem) candidate).baseUrl);
                        } while (!Objects.equals(parsed != null ? k7.e_2.I(parsed.h, '/') : null, snapshot.originUrl()));
                        ClientDomainItem failedDomain = (ClientDomainItem) candidate;
                        // No matching domain, no API origin, an unparsable API origin or a missing
                        // reportBaseUrl each end without a report.
                        if (failedDomain != null) {
                            String apiOrigin = response.poolApiOrigin;
                            if (apiOrigin != null) {
                                u7.q_2 apiUrl = pool.parseRootUrl(apiOrigin);
                                if (apiUrl != null) {
                                    String reportBaseUrl = failedDomain.reportBaseUrl;
                                    if (reportBaseUrl != null) {
                                        // Holding the cacheEntries lock makes the filter, the
                                        // check and the insert one step, so concurrent failures of
                                        // the same domain record it once.
                                        synchronized (pool.cacheEntries) {
                                            long now = ((Number) pool.clock.invoke()).longValue();
                                            Set entries = pool.cacheEntries.entrySet();
                                            // The entry set is filtered with an ExpiredEntryFilter
                                            // built from the current clock time before the
                                            // duplicate and size check.
                                            O6.q_2.k(entries, new ExpiredEntryFilter(now, 0), true);
                                            // skip domains already reported and cap the pending reports at three
                                            if (pool.cacheEntries.containsKey(reportBaseUrl) || pool.cacheEntries.size() >= 3) {
                                                return N6.k.a;
                                            }
                                            // The stored value is the clock time of this report,
                                            // keyed by the report base URL.
                                            pool.cacheEntries.put(reportBaseUrl, now);
                                        }
                                        // Scheduling happens after the lock is released; the task
                                        // carries the pool, report URL, reason, elapsed time and
                                        // parsed API URL.
                                        l7.B_2.r(parentContext, null, null, new DelayedCallTask(pool, reportBaseUrl, reason, elapsedMs, apiUrl, null), 3);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return N6.k.a;
    }
}
