package app.bridge;

import app.codec.CoroutineResultUtil;

import common.ResultHolder;
import common.Unit;
import concurrent.CoroutineScope;
import continuation.Continuation;
import coroutine.SuspendLambda;
import functions.Function2;
import logging.BridgeLogger;
import packages.PackageSession;
import suspension.SuspendState;

/**
 * Runs package preparation, then the silent warm-up, but only if the runtime generation has not
 * moved on since launch.
 */
public final class PackageWarmUpCoroutine extends SuspendLambda implements Function2 {
    public Object scope;
    public final PackageSession session;
    public final long expectedGeneration;

    public PackageWarmUpCoroutine(PackageSession session, long expectedGeneration, Continuation completion) {
        super(2, completion);
        this.session = session;
        this.expectedGeneration = expectedGeneration;
    }

    @Override
    public final Object invoke(Object scopeArg, Object completion) {
        CoroutineScope coroutineScope = (CoroutineScope) scopeArg;
        // Each call builds a fresh coroutine and runs it synchronously. The caller always gets
        // Unit.
        PackageWarmUpCoroutine coroutine = (PackageWarmUpCoroutine) create((Continuation) completion, coroutineScope);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Continuation completion, Object value) {
        // The copy keeps the same session and expected generation, so repeated runs check against
        // the generation captured at launch.
        PackageWarmUpCoroutine coroutine = new PackageWarmUpCoroutine(session, expectedGeneration, completion);
        coroutine.scope = value;
        return coroutine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Unit unit = Unit.INSTANCE;
        SuspendState suspended = SuspendState.COROUTINE_SUSPENDED;
        CoroutineResultUtil.throwOnFailure(result);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        PackageSession session = this.session;
        Object outcome;
        try {
            // prepare always runs. Only the silent warm-up is gated on the generation.
            session.prepare();
            long current = SdkRuntime.generation.get();
            // Skip the silent update when a newer generation has started meanwhile.
            if (expectedGeneration == current) {
                session.warmUpSilently();
            }
            outcome = unit;
        } catch (Throwable error) {
            outcome = CoroutineResultUtil.failure(error);
        }
        Throwable failure = ResultHolder.exceptionOrNull(outcome);
        if (failure != null) {
            BridgeLogger.logError("SdkRuntime", "package warm/silent update failed: " + failure.getMessage(), null);
        }
        return unit;
    }
}
