/*
 * Shared zero-argument function returning System.currentTimeMillis() boxed as a Long on every
 * invoke, for code that takes the clock as a Function0; the constructor arguments only describe
 * the referenced method.
 */
package app.domains;

public final class CurrentTimeMillisFunction extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function0 {
    public static final CurrentTimeMillisFunction INSTANCE = new CurrentTimeMillisFunction(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);

    @Override
    public final Object invoke() {
        return Long.valueOf(System.currentTimeMillis());
    }

    public CurrentTimeMillisFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
