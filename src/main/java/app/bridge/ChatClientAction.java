/*
 * A Kotlin function reference whose zero-argument invoke() runs one of several actions, chosen by
 * caseIndex. The actions are: wait for network validation, stop room history work and then log out
 * of the chat client, report whether a chat user counts as logged in, refresh a call session, or
 * trigger a task handle. Each case casts the receiver given to the constructor to its own expected
 * type, so the receiver must match the case. Checked exceptions thrown by any case leave invoke()
 * unchanged through sneakyThrow.
 */
package app.bridge;

import io.agora.chat.ChatClient;

import app.chatroom.CancellationFlag;
import app.chatroom.RoomHistoryFetcher;
import app.torlano.call.CallSession;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import tasks.TaskHandle;
import kotlin.text.StringsKt;

public final class ChatClientAction extends FunctionReferenceImpl implements Function0 {
    /**
     * Fixed at construction. Cases 0 to 4 are explicit, and any other value takes the default
     * branch, which behaves like case 4.
     */
    public final int caseIndex;

    public ChatClientAction(int arity, Object receiver, Class owner, String name, String signature, int flags,
            int extra, int caseIndex) {
        // The extra argument is accepted but not stored.
        super(arity, receiver, owner, name, signature, flags);
        this.caseIndex = caseIndex;
    }

    @Override
    public final Object invoke() {
        try {
            switch (caseIndex) {
                case 0:
                    SdkRuntime.awaitNetworkValidation();
                    return Unit.INSTANCE;
                case 1:
                    {
                        // For this case the receiver must be a RoomHistoryFetcher, and its
                        // cancellation flag is the shared state between this thread and the active
                        // calls.
                        CancellationFlag tracker = ((RoomHistoryFetcher) this.receiver).cancellation;
                        // Block new work and wait until all active calls have finished before logging out.
                        synchronized (tracker.lock) {
                            if (!tracker.cancelled) {
                                tracker.cancelled = true;
                            }
                            // The loop re-checks the count after every wake-up, so it only leaves
                            // once activeCount is zero. Whoever lowers the count must call notify
                            // on the same lock, or this thread stays blocked. An
                            // InterruptedException from wait is rethrown through sneakyThrow.
                            while (tracker.activeCount != 0) {
                                tracker.lock.wait();
                            }
                        }
                        // Logout runs after the lock is released, with cancelled already set so no
                        // new work starts.
                        return ChatClient.getInstance().logout(false);
                    }
                case 2:
                    {
                        ChatClient client = ChatClient.getInstance();
                        boolean loggedIn;
                        // Logged in when the SDK reports an earlier login, or else when a current
                        // user name exists and is not blank. For example, no earlier login and a
                        // user name of "  " yields false.
                        if (!client.isLoggedInBefore()) {
                            String currentUser = client.getCurrentUser();
                            if (currentUser == null || StringsKt.isBlank(currentUser)) {
                                loggedIn = false;
                            } else {
                                loggedIn = true;
                            }
                        } else {
                            loggedIn = true;
                        }
                        return loggedIn;
                    }
                case 3:
                    ((CallSession) this.receiver).refresh();
                    return Unit.INSTANCE;
                case 4:
                    ((TaskHandle) this.receiver).trigger();
                    return Unit.INSTANCE;
                default:
                    ((TaskHandle) this.receiver).trigger();
                    return Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (e.g. InterruptedException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets any Throwable, checked ones included, leave without a throws
        // clause. Callers write "throw sneakyThrow(...)" so the compiler sees that the method ends
        // there.
        throw (T) thrown;
    }
}
