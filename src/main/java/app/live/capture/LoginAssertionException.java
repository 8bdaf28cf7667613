/*
 * Unchecked exception with a fixed message that carries the expected and actual int values.
 */
package app.live.capture;

public final class LoginAssertionException extends RuntimeException {
    public final int expected;
    public final int actual;

    public LoginAssertionException(int expected, int actual) {
        super("Login assertion failed");

        this.expected = expected;
        this.actual = actual;
    }
}
