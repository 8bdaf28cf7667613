/*
 * Holds an app id, an assertion and an expiry, with a kind tag that selects behaviour. Kind 1
 * rejects a null appId or assertion at construction and shows the assertion as redacted in
 * toString. Other kinds accept nulls and use the default Object toString.
 */
package auth.models;

import kotlin.jvm.internal.Intrinsics;

public final class LiveLoginAssertion {

    public final int kind;

    public final String appId;

    public final String assertion;

    public final int expiresIn;

    public LiveLoginAssertion(String appId, String assertion, int expiresIn, int i) {
        this.kind = i;
        switch (i) {
            case 1:
                Intrinsics.checkNotNullParameter(appId, "appId");
                Intrinsics.checkNotNullParameter(assertion, "assertion");
                this.appId = appId;
                this.assertion = assertion;
                this.expiresIn = expiresIn;
                return;
            default:
                this.appId = appId;
                this.assertion = assertion;
                this.expiresIn = expiresIn;
                return;
        }
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 1:
                // The assertion value never appears in this string, so logging or concatenating a
                // kind 1 instance does not expose it.
                return "LiveLoginAssertion(assertion=<redacted>)";
            default:
                return super.toString();
        }
    }
}
