/*
 * Shared zero-argument function returning System.nanoTime() boxed as a Long on every invoke; such
 * values only measure elapsed time and do not give the date.
 */
package app.domains;

public final class NanoTimeFunction extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function0 {
    public static final NanoTimeFunction INSTANCE = new NanoTimeFunction(0, System.class, "nanoTime", "nanoTime()J", 0);

    @Override
    public final Object invoke() {
        return Long.valueOf(System.nanoTime());
    }

    public NanoTimeFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
