/*
 * A one-argument lambda with three behaviours chosen by caseIndex. Case 0 reports a played flag
 * and a count to a BridgeCallback. Case 1 handles a page-load readiness probe for a PageLoadGuard:
 * the matching attempt either finishes once or retries after 250 ms. Any other case releases one
 * decoder output buffer and lowers the decoder's dequeued-output count. The int value means the
 * count, the load generation or the buffer index, depending on the case.
 */
package app.bridge;

import android.os.Handler;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import com.otaliastudios.transcoder.internal.codec.Decoder;
import kotlin.jvm.internal.Lambda;
import widget.BridgeCallback;
import widget.PageLoadGuard;
import widget.PageLoadRetry;

public final class TaskCallback extends Lambda implements Function1 {
    public final int caseIndex;
    /**
     * Means the reported count for case 0, the load generation for case 1, and the output buffer
     * index otherwise.
     */
    public final int value;
    public final Object target;

    /**
     * Always builds case 1, with value holding the generation this probe belongs to.
     */
    public TaskCallback(int value, PageLoadGuard guard) {
        super(1);
        caseIndex = 1;
        this.value = value;
        target = guard;
    }

    @Override
    public final Object invoke(Object arg) {
        try {
            switch (caseIndex) {
                case 0:
                    {
                        boolean played = (Boolean) arg;
                        ((BridgeCallback) target).respond(0, "success",
                                new JSONObject().put("played", played).put("count", this.value));
                        return Unit.INSTANCE;
                    }
                case 1:
                    {
                        boolean ready = (Boolean) arg;
                        PageLoadGuard guard = (PageLoadGuard) target;
                        Handler handler = guard.handler;
                        int generation = guard.generation;
                        // Only the latest load attempt may finish or retry.
                        if (value == generation && !guard.done) {
                            if (ready) {
                                // done is set first and every pending message on the handler is
                                // removed, so queued retries cannot run after finish.
                                guard.done = true;
                                handler.removeCallbacksAndMessages(null);
                                guard.finish(false);
                            } else {
                                // Not ready yet, so another probe for the same generation is
                                // scheduled 250 ms later.
                                handler.postDelayed(new PageLoadRetry(guard, value), 250L);
                            }
                        }
                        return Unit.INSTANCE;
                    }
                default:
                    {
                        boolean render = (Boolean) arg;
                        Decoder decoder = (Decoder) target;
                        decoder.codec.releaseOutputBuffer(this.value, render);
                        // The dequeued count is lowered by one after each released buffer.
                        int pending = decoder.getDequeuedOutputs() - 1;
                        decoder.setDequeuedOutputs(pending);
                        return Unit.INSTANCE;
                    }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * General constructor. Case 0 needs a BridgeCallback as target, and any case other than 0 or 1
     * needs a Decoder.
     */
    public TaskCallback(Object target, int value, int caseIndex) {
        super(1);
        this.caseIndex = caseIndex;
        this.target = target;
        this.value = value;
    }

    // Rethrows checked exceptions (e.g. JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions, such as JSONException from put, leave
        // invoke() undeclared.
        throw (T) thrown;
    }
}
