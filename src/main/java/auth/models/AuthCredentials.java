/*
 * Immutable holder of an int code with account, token and secret strings, each set once in the
 * constructor without checks.
 */
package auth.models;

public final class AuthCredentials {

    public final int code;

    public final String account;

    public final String token;

    public final String secret;

    public AuthCredentials(int i, String str, String str2, String str3) {
        this.code = i;
        this.account = str;
        this.token = str2;
        this.secret = str3;
    }
}
