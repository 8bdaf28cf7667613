/*
 * A coroutine body that prepares the SDK packages and then runs a silent warm-up, but only if the
 * SdkRuntime generation still equals the one captured when the coroutine was built. Any failure
 * from preparing or warming up is caught and logged under "SdkRuntime" instead of being
 * propagated, so the coroutine always completes with Unit. The body has no suspension point, so
 * invoke() runs it to the end at once.
 */
package app.bridge;

import kotlin.ResultKt;

import kotlin.Result;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import app.logging.BridgeLogger;
import app.packages.SdkPackages;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public final class PackageWarmUpCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * The coroutine scope handed to create(). The body reads it but does not use it further.
     */
    public Object scope;
    public final SdkPackages session;
    /**
     * Generation snapshot taken when the coroutine was built. It is compared with
     * SdkRuntime.generation only after prepare() returns.
     */
    public final long expectedGeneration;

    public PackageWarmUpCoroutine(SdkPackages session, long expectedGeneration, Continuation completion) {
        super(2, completion);
        this.session = session;
        this.expectedGeneration = expectedGeneration;
    }

    @Override
    public final Object invoke(Object scopeArg, Object completion) {
        CoroutineScope coroutineScope = (CoroutineScope) scopeArg;
        // Each invocation builds a fresh instance that carries the same session and generation
        // plus the given scope, then runs it directly.
        PackageWarmUpCoroutine coroutine = (PackageWarmUpCoroutine) create(coroutineScope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        PackageWarmUpCoroutine coroutine = new PackageWarmUpCoroutine(session, expectedGeneration, completion);
        coroutine.scope = value;
        return coroutine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Unit unit = Unit.INSTANCE;
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if this coroutine was resumed with a failed result.
        ResultKt.throwOnFailure(result);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        Object outcome;
        try {
            session.prepare();
            // The generation is read after prepare(), so a generation change during prepare() also
            // skips the warm-up. For example, an expected value of 3 with a current value of 4
            // skips it.
            long current = SdkRuntime.generation.get();
            // Skip the silent update when a newer generation has started meanwhile.
            if (expectedGeneration == current) {
                session.warmUpSilently();
            }
            outcome = unit;
        } catch (Throwable error) {
            // A failure in prepare() also skips the warm-up. The error is wrapped as a Result
            // failure so that the check below can log its message.
            outcome = ResultKt.createFailure(error);
        }
        Throwable failure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
        if (failure != null) {
            BridgeLogger.logError("SdkRuntime", "package warm/silent update failed: " + failure.getMessage(), null);
        }
        return unit;
    }
}
