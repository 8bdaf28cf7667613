package app.live.capture;

import e.C_2;
import e.v_2;

public final class SecondaryBackCallback extends v_2 {
    public final C_2 dispatcher;
    public final a7.a_2 onBack;

    public SecondaryBackCallback(C_2 dispatcher, a7.a_2 onBack) {
        super(true);
        this.dispatcher = dispatcher;
        this.onBack = onBack;
    }

    @Override
    public final void b() {
        // A true result from onBack ends handling here. Otherwise e(false) is called around
        // dispatcher.d(), and e(true) is restored in finally even if d throws.
        if (((Boolean) this.onBack.invoke()).booleanValue()) return;
        this.e(false);
        try {
            this.dispatcher.d();
        } finally {
            this.e(true);
        }
    }
}
