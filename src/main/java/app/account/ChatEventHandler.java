package app.account;

import app.bridge.BridgeAction;
import app.scanner.RequestListener;

import java.util.concurrent.CancellationException;

public final class ChatEventHandler extends b7.i_2 implements a7.p_2 {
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
    public final Object d(Object event, Object data) {
        String eventName = (String) event;
        String payload = (String) data;
        b7.h_2.f(eventName, "event");
        b7.h_2.f(payload, "data");
        // Both checks run before the listener, so a cancelled job or a newer login stops delivery
        // by throwing CancellationException. accountVersion is fixed at construction.
        manager.ensureActive();
        // Drop events that belong to an earlier login
        if (accountVersion != owner.loginGeneration) {
            throw new CancellationException("account changed");
        }
        listener.invoke(eventName, payload);
        return N6.k.a;
    }
}
