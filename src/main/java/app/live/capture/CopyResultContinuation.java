/*
 * Reports a copy result to a two-argument callback as a one-step suspend block. A usable path goes
 * to the callback as the first argument with a null message. A missing path sends a null path and
 * the message "copy failed". invoke builds a fresh instance bound to the given continuation
 * through create, then runs invokeSuspend on it straight away.
 */
package app.live.capture;

import shared.ResultChecks;

import core.UnitValue;

import coroutines.Scope;

import coroutinesupport.SuspendBlock;

import functions.PairCallback;

import resumption.Resumable;

import suspension.SuspendState;

import text.Strings;

public final class CopyResultContinuation extends SuspendBlock implements PairCallback {
    public final String path;
    public final PairCallback callback;

    public CopyResultContinuation(String str, PairCallback pairCallback, Resumable continuation) {
        super(2, continuation);
        this.path = str;
        this.callback = pairCallback;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Scope scope = (Scope) obj;
        CopyResultContinuation continuation = (CopyResultContinuation) create((Resumable) obj2, scope);
        UnitValue unit = UnitValue.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Resumable create(Resumable continuation, Object obj) {
        return new CopyResultContinuation(this.path, this.callback, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        SuspendState suspendState = SuspendState.COROUTINE_SUSPENDED;
        ResultChecks.throwOnFailure(obj);
        // A null path takes the failure branch. A non-null path also takes it when Strings.isBlank
        // reports it blank, so a success call always carries a non-null path.
        if (this.path != null && !Strings.isBlank(this.path)) {
            this.callback.invoke(this.path, null);
        } else {
            this.callback.invoke(null, "copy failed");
        }
        return UnitValue.INSTANCE;
    }
}
