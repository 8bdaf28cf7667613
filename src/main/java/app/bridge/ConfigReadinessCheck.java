/*
 * A no-argument check over an AccountRequest's chat credentials. Kind 1 asks the credentials
 * whether they match the request's app id, account id, token and name; kind 0 and every other kind
 * return whether appKey, userId and token are all non-empty.
 */
package app.bridge;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;
import app.config.ChatCredentials;

public final class ConfigReadinessCheck extends Lambda implements Function0 {
    public final int kind;
    public final AccountRequest request;

    public ConfigReadinessCheck(AccountRequest request, int kind) {
        super(0);
        this.kind = kind;
        this.request = request;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    ChatCredentials credentials = this.request.context.credentials;
                    // All three must be non-empty; for example, an empty token yields false even
                    // when the key and user are set.
                    return credentials.appKey.length() > 0 && credentials.userId.length() > 0 && credentials.token.length() > 0;
                }
            case 1:
                {
                    AccountRequest request = this.request;
                    ChatCredentials credentials = request.context.credentials;
                    String accountId = request.accountId;
                    String accountToken = request.accountToken;
                    String accountName = request.accountName;
                    // Arguments go in the order appId, accountId, accountToken, accountName.
                    return credentials.matches(request.appId, accountId, accountToken, accountName);
                }
            default:
                {
                    ChatCredentials credentials = this.request.context.credentials;
                    return credentials.appKey.length() > 0 && credentials.userId.length() > 0 && credentials.token.length() > 0;
                }
        }
    }
}
