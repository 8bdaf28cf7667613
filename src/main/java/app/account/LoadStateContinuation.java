/*
 * Suspension state for AuthManager.fetchImToken. m saves the resumed result, sets the sign bit of
 * state and calls fetchImToken again with this object.
 */
package app.account;

public final class LoadStateContinuation extends T6.c_2 {
    public final AuthManager target;
    public Object result;
    public int state;
    public AuthManager owner;

    public LoadStateContinuation(AuthManager target, T6.c_2 completion) {
        super(completion);
        this.target = target;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        this.state = this.state | Integer.MIN_VALUE;
        return this.target.fetchImToken(this);
    }
}
