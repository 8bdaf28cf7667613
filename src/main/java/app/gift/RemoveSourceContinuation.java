package app.gift;

import app.codec.CoroutineResultUtil;
import app.coroutines.HostSearchContinuation;
import app.functions.Action2;
import app.markers.SuspendMarker;
import app.resume.ResumeHandle;
import app.suspending.SuspendTask;
import app.values.EmptyResult;

/**
 * Suspend block that removes a source from the pending set, lowers the count and schedules the
 * next play.
 */
public final class RemoveSourceContinuation extends SuspendTask implements Action2 {

    public final GiftManager manager;
    public final String source;

    public RemoveSourceContinuation(GiftManager manager, String source, ResumeHandle completion) {
        super(2, completion);
        this.manager = manager;
        this.source = source;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Builds a fresh instance bound to the new completion and runs it at once; the value
        // returned is always EmptyResult.
        RemoveSourceContinuation removeSourceContinuation = (RemoveSourceContinuation) create((ResumeHandle) obj2, (HostSearchContinuation) obj);
        EmptyResult result = EmptyResult.INSTANCE;
        removeSourceContinuation.invokeSuspend(result);
        return result;
    }

    @Override
    public final ResumeHandle create(ResumeHandle completion, Object obj) {
        return new RemoveSourceContinuation(this.manager, this.source, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        SuspendMarker suspended = SuspendMarker.COROUTINE_SUSPENDED;
        CoroutineResultUtil.checkResult(obj);
        GiftManager giftManager = this.manager;
        giftManager.pendingSources.remove(this.source);
        int i = giftManager.pendingCount - 1;
        // Clamped at zero because a mode 0 reset may have zeroed the count and cleared
        // pendingSources before this runs.
        if (i < 0) {
            i = 0;
        }
        giftManager.pendingCount = i;
        // scheduleNext runs after the count drops, so it sees the freed slot.
        giftManager.scheduleNext();
        return EmptyResult.INSTANCE;
    }
}
