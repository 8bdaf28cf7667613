/*
 * Suspension state for AuthManager.uploadFile, whose fields hold values for that method between
 * steps. m stores the resumed value and sets the sign bit of state. It then calls uploadFile again
 * with null for the first four arguments and this object last.
 */
package app.account;

import http.HttpClient;
import java.io.File;

public final class ConnectContinuation extends T6.c_2 {
    public final AuthManager target;
    public String token;
    public String appKey;
    public Object value;
    public int state;
    public String userId;
    public AuthManager owner;
    public t7.c_2 result;
    public HttpClient session;
    public File file;

    public ConnectContinuation(AuthManager target, T6.c_2 completion) {
        super(completion);
        this.target = target;
    }

    @Override
    public final Object m(Object value) {
        this.value = value;
        this.state = this.state | Integer.MIN_VALUE;
        return this.target.uploadFile(null, null, null, null, this);
    }
}
