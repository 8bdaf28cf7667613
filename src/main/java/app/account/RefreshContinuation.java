/*
 * Suspension state for AuthManager.ensureLoggedIn, whose completion is typed R6.d_2 rather than
 * T6.c_2. m stores the resumed result, sets the sign bit of state and re-enters ensureLoggedIn
 * with null and this object.
 */
package app.account;

public final class RefreshContinuation extends T6.c_2 {
    public final AuthManager target;
    public Boolean valid;
    public Object result;
    public int state;
    public AuthManager owner;
    public t7.a_2 session;

    public RefreshContinuation(AuthManager target, R6.d_2 completion) {
        super(completion);
        this.target = target;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        this.state = this.state | Integer.MIN_VALUE;
        return this.target.ensureLoggedIn(null, this);
    }
}
