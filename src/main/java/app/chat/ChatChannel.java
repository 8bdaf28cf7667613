package app.chat;

import app.chatroom.ConnectionStatus;
import io.agora.ValueCallBack;
import io.agora.chat.ChatClient;
import io.agora.chat.ChatRoom;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

/**
 * The room side of an IM client as the sequenced state actions (StateUpdateAction kinds 1-3) drive
 * it: counters that drop stale updates, the desired / pending / joined room, and the join step.
 * Work runs on one thread through {@link #post}; the actions are meant to run there too.
 */
public class ChatChannel {
    public long stateSeq;
    public long callbackSeq;
    public long roomSeq;
    public String roomId;
    public String pendingRoomId;
    public String joinedRoomId;
    public long roomGeneration;
    public int retryCount;
    public long joinAttempt;
    public boolean historySynced;
    public JoinState joinState = JoinState.IDLE;
    public String account;
    public boolean started;
    public ConnectionStatus connectionState = ConnectionStatus.NONE;
    /** Told after every change of the fields above; may be null. */
    public Function0<?> onStateChanged;

    private final ExecutorService worker = newWorker();

    private static ExecutorService newWorker() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public void post(Runnable task) {
        worker.execute(task);
    }

    /** Takes over a connection report; a join waiting for the account goes ahead once connected. */
    public static void applyState(ChatChannel channel, ChatState state) {
        channel.connectionState = state.connection;
        channel.account = state.account;
        if (channel.roomId != null && channel.account != null && channel.joinState == JoinState.WAITING_FOR_ACCOUNT) {
            channel.joinState = JoinState.JOINING;
        }
        channel.notifyStateChanged();
        if (channel.started && channel.connectionState == ConnectionStatus.CONNECTED && channel.needsRejoin()) {
            channel.joinRoom();
        }
    }

    /** Drops pending retries: a retry scheduled for an older room reads a newer room generation. */
    public void clearTimers() {
        callbackSeq++;
    }

    public void leaveRoom(String id) {
        if (id.equals(joinedRoomId)) {
            joinedRoomId = null;
        }
        ChatClient.getInstance().chatroomManager().leaveChatRoom(id);
    }

    /** True when a room is desired and neither joined nor being joined. */
    public boolean needsRejoin() {
        return roomId != null && !roomId.equals(joinedRoomId) && !roomId.equals(pendingRoomId);
    }

    public void notifyStateChanged() {
        Function0<?> listener = onStateChanged;
        if (listener != null) {
            listener.invoke();
        }
    }

    /** Joins the desired room; the answer is applied only while the room generation is unchanged. */
    public void joinRoom() {
        final String target = roomId;
        if (target == null) {
            return;
        }
        final long generation = roomGeneration;
        pendingRoomId = target;
        joinState = JoinState.JOINING;
        notifyStateChanged();
        ChatClient.getInstance().chatroomManager().joinChatRoom(target, new ValueCallBack<ChatRoom>() {
            @Override
            public void onSuccess(ChatRoom room) {
                post(() -> {
                    if (generation != roomGeneration) {
                        if (!target.equals(roomId) && !target.equals(joinedRoomId)) {
                            leaveRoom(target);
                        }
                        return;
                    }
                    pendingRoomId = null;
                    joinedRoomId = target;
                    retryCount = 0;
                    joinState = JoinState.JOINED;
                    notifyStateChanged();
                });
            }

            @Override
            public void onError(int code, String message) {
                post(() -> {
                    if (generation != roomGeneration) {
                        return;
                    }
                    pendingRoomId = null;
                    retryCount++;
                    joinState = JoinState.FAILED;
                    notifyStateChanged();
                });
            }
        });
    }
}
