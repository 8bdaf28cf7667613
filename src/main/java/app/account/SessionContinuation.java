/*
 * Suspension state for AuthManager.recordLiveModuleEnter. m saves the resumed result, ORs
 * Integer.MIN_VALUE into state and re-enters recordLiveModuleEnter with a null first argument and
 * this object.
 */
package app.account;

import http.HttpClient;

public final class SessionContinuation extends T6.c_2 {
    public final AuthManager target;
    public HttpClient session;
    public Object result;
    public int state;
    public AuthManager owner;

    public SessionContinuation(AuthManager target, T6.c_2 completion) {
        super(completion);
        this.target = target;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        this.state = this.state | Integer.MIN_VALUE;
        return this.target.recordLiveModuleEnter(null, this);
    }
}
