/*
 * Bundles a generation with the coroutine scope, auth manager and token store that belong to it.
 * Equality and hashing cover all four fields, and toString prints them in declaration order.
 * RoomCredentialRequest reaches the token store through this object to read and write IM
 * credentials.
 */
package app.bridge;

import app.account.AuthManager;
import app.account.TokenStore;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class ImRuntimeSession {
    public final long generation;
    public final CoroutineScope scope;
    public final AuthManager auth;
    public final TokenStore tokenStore;

    /**
     * Only scope is checked for null. generation, auth and tokenStore are stored as given.
     */
    public ImRuntimeSession(long generation, CoroutineScope scope, AuthManager auth, TokenStore tokenStore) {
        Intrinsics.checkNotNullParameter(scope, "scope");
        this.generation = generation;
        this.scope = scope;
        this.auth = auth;
        this.tokenStore = tokenStore;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ImRuntimeSession)) {
            return false;
        }
        do {
            // generation is compared first as a primitive. The three references are then compared
            // with Intrinsics.areEqual, which treats two nulls as equal.
            if (this.generation != ((ImRuntimeSession)other).generation) break;
            if (!Intrinsics.areEqual(this.scope, ((ImRuntimeSession)other).scope)) break;
            if (!Intrinsics.areEqual(this.auth, ((ImRuntimeSession)other).auth)) break;
            if (!Intrinsics.areEqual(this.tokenStore, ((ImRuntimeSession)other).tokenStore)) break;
            return true;
        } while (false);
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the fields in declaration order with multiplier 31. For hashes g, s, a and t
        // this gives ((g*31+s)*31+a)*31+t.
        int n = Long.hashCode(this.generation);
        return (((n * 31 + this.scope.hashCode()) * 31 + this.auth.hashCode()) * 31 + this.tokenStore.hashCode());
    }

    @Override
    public String toString() {
        long generation = this.generation;
        CoroutineScope imScope = this.scope;
        AuthManager authManager = this.auth;
        TokenStore tokenStore = this.tokenStore;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ImRuntimeSession(generation=");
        stringBuilder.append(generation);
        stringBuilder.append(", scope=");
        stringBuilder.append(imScope);
        stringBuilder.append(", auth=");
        stringBuilder.append(authManager);
        stringBuilder.append(", tokenStore=");
        stringBuilder.append(tokenStore);
        stringBuilder.append(')');
        return stringBuilder.toString();
    }
}
