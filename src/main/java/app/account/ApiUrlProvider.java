/*
 * Builds one of three URLs for an AuthManager, chosen by kind: the API base URL passed with '/' to
 * e_2.I, that result followed by "/user/api/v1", or the session's resource base URL.
 */
package app.account;

import a7.a_2;
import b7.i_2;
import k7.e_2;

public final class ApiUrlProvider extends i_2 implements a_2 {
    public final int kind;
    public final AuthManager owner;

    public ApiUrlProvider(AuthManager owner, int kind) {
        super(0);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        // Kind 1, and any kind other than 0 and 2, returns owner.session.resourceBaseUrl as read
        // at call time.
        switch (kind) {
            case 0:
                String baseUrl = (String) owner.apiBaseUrlProvider.invoke();
                return e_2.I(baseUrl, '/');
            case 1:
                return owner.session.resourceBaseUrl;
            case 2:
                String base2 = (String) owner.apiBaseUrlProvider.invoke();
                return e_2.I(base2, '/') + "/user/api/v1";
            default:
                return owner.session.resourceBaseUrl;
        }
    }
}
