/*
 * Suspension state for AuthManager.loginWithCode, with fields for a session, JSON object and
 * channel. m records the resumed result and ORs Integer.MIN_VALUE into state. It then re-enters
 * loginWithCode with null for its first two arguments and this object.
 */
package app.account;

import http.HttpClient;
import scanner.ScannerException;
import org.json.JSONException;
import org.json.JSONObject;

public final class FetchProfileContinuation extends T6.c_2 {
    public final AuthManager target;
    public Object result;
    public int state;
    public AuthManager owner;
    public HttpClient session;
    public JSONObject json;
    public t7.c_2 channel;

    public FetchProfileContinuation(AuthManager target, T6.c_2 completion) {
        super(completion);
        this.target = target;
    }

    @Override
    public final Object m(Object result) throws ScannerException, JSONException {
        this.result = result;
        this.state = this.state | Integer.MIN_VALUE;
        return this.target.loginWithCode(null, null, this);
    }
}
