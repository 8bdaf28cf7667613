/*
 * Suspension frame for ApiRequester.request. On resume it stores the value, marks the resume in
 * stateBits and re-enters request with null arguments and itself. The remaining fields hold values
 * kept across the suspension.
 */
package app.torlano.call;

import app.scanner.RequestListener;
import suspending.ContinuationImpl;

public final class RequestContinuation extends ContinuationImpl {

    public final ApiRequester outerClient;

    public Object result;

    public ApiRequester client;

    public RequestListener callback;

    public int stateBits;

    public RequestContinuation(ApiRequester apiRequester, ContinuationImpl continuationImpl) {
        super(continuationImpl);
        this.outerClient = apiRequester;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Integer.MIN_VALUE sets only the sign bit, so the label in the lower bits is kept.
        this.stateBits |= Integer.MIN_VALUE;
        return this.outerClient.request(null, null, null, this);
    }
}
