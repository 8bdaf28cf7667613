package app.bridge;

import common.Unit;
import concurrent.ErrorSink;
import dispatch.EventSink;
import events.Event;
import results.ResultSink;

/**
 * Out of the build (see the README). The bodies of the bundled-library function references that R8
 * merged into RtcEventHandler as cases 9, 10, 12 and 13 (and above), moved here unchanged. Their
 * targets (ResultSink, EventSink, Event, ErrorSink) are not identified, and no project code builds
 * these cases; RtcEventHandler now throws for them.
 */
final class BridgeLibraryLambdas {
    private BridgeLibraryLambdas() {
    }

    static Object invoke(int caseIndex, Object receiver, Object arg) {
        switch (caseIndex) {
            case 9:
                ResultSink.accept(arg);
                return Unit.INSTANCE;
            case 10:
                ResultSink.complete(arg);
                return Unit.INSTANCE;
            case 12:
                {
                    Event event = (Event) arg;
                    ((EventSink) receiver).emit(event);
                    return Unit.INSTANCE;
                }
            // Reached for every caseIndex above 12.
            default:
                {
                    Throwable error = (Throwable) arg;
                    ((ErrorSink) receiver).onError(error);
                    return Unit.INSTANCE;
                }
        }
    }
}
