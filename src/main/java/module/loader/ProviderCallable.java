/*
 * Wraps a Provider as a Callable so CommonModuleInitializer can queue the fetch on its executor.
 * call returns provider.get() for every kind value, so kind never changes the result.
 */
package module.loader;

import com.google.firebase.inject.Provider;

import java.util.concurrent.Callable;

public final class ProviderCallable implements Callable {
    public final int kind;
    public final Provider provider;

    public ProviderCallable(Provider provider, int i) {
        this.kind = i;
        this.provider = provider;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                return this.provider.get();
            case 1:
                return this.provider.get();
            default:
                return this.provider.get();
        }
    }
}
