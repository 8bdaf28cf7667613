/*
 * Forwards a chat event name and payload to a BridgeAction only while the login that created the
 * handler is still current. The handler captures a login generation as accountVersion and compares
 * it with owner.loginGeneration on every call.
 */
package app.account;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import app.bridge.BridgeAction;
import app.scanner.RequestListener;

import java.util.concurrent.CancellationException;

public final class ChatEventHandler extends Lambda implements Function2 {
    public final RequestListener manager;
    public final long accountVersion;
    public final AuthManager owner;
    public final BridgeAction listener;

    public ChatEventHandler(RequestListener manager, long accountVersion, AuthManager owner, BridgeAction listener) {
        super(2);
        this.manager = manager;
        this.accountVersion = accountVersion;
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final Object invoke(Object event, Object data) {
        String eventName = (String) event;
        String payload = (String) data;
        Intrinsics.checkNotNullParameter(eventName, "event");
        Intrinsics.checkNotNullParameter(payload, "data");
        // The manager check runs before the generation test, so the listener is reached only if
        // both pass.
        manager.ensureActive();
        // Drop events that belong to an earlier login
        if (accountVersion != owner.loginGeneration) {
            // Throwing stops the caller's processing as well, and the listener never sees the
            // event. For example, a handler that captured 3 cancels once loginGeneration is 4.
            throw new CancellationException("account changed");
        }
        listener.invoke(eventName, payload);
        return Unit.INSTANCE;
    }
}
