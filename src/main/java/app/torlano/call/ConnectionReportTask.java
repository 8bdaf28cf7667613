/*
 * Runs one suspend call as a two-step state machine: invoke builds a fresh instance through create
 * and runs invokeSuspend from label 0, which calls CallSession.reportConnectionState with itself
 * as the continuation; if that call suspends, invokeSuspend is resumed later at label 1.
 */
package app.torlano.call;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body launched after an RTC connection change: reports the connection state to the call
 * API when it differs from the last reported one (CallSession.reportConnectionState).
 */
public final class ConnectionReportTask extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final CallSession session;
    /**
     * 0 before the report call, 1 once it has been made; any other value means a resume without
     * invoke.
     */
    public int label;

    public ConnectionReportTask(CallSession session, Continuation<? super ConnectionReportTask> completion) {
        super(2, (Continuation) completion);
        this.session = session;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ConnectionReportTask(session, completion);
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
        return ((ConnectionReportTask) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (label) {
            case 0:
                ResultKt.throwOnFailure(result);
                // Set before the call so a resume after suspension lands in case 1 and does not
                // report twice.
                label = 1;
                Object value = session.reportConnectionState(this);
                if (value == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return value;
                }
                return Unit.INSTANCE;
            // Reached on resume after suspension; a failed report arrives in result and is
            // rethrown here.
            case 1:
                ResultKt.throwOnFailure(result);
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }
}
