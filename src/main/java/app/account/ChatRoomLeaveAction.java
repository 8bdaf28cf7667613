/*
 * A no-argument callable whose behaviour is fixed by kind. Kinds 0 and 1 return the room id. Any
 * other kind leaves that chat room through the Agora ChatClient and reports failure through
 * ImManager.logError instead of throwing.
 */
package app.account;

import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.chatroom.ImManager;
import app.chatroom.RoomHistoryFetcher;
import kotlin.Result;
import kotlin.ResultKt;
import io.agora.chat.ChatClient;

public final class ChatRoomLeaveAction extends Lambda implements Function0 {
    public final int kind;
    public final String roomId;

    /**
     * Owner and manager are not kept, and this constructor always selects kind 2, the leave-room
     * branch.
     */
    public ChatRoomLeaveAction(RoomHistoryFetcher owner, String roomId, ImManager manager) {
        super(0);
        this.kind = 2;
        this.roomId = roomId;
    }

    public ChatRoomLeaveAction(String roomId, int kind) {
        super(0);
        this.kind = kind;
        this.roomId = roomId;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                return roomId;
            }
            case 1: {
                return roomId;
            }
            default: {
                Object result;
                try {
                    ChatClient.getInstance().chatroomManager().leaveChatRoom(roomId);
                    result = Unit.INSTANCE;
                } catch (Throwable e) {
                    // Any throwable from the SDK becomes a Result failure value, which invoke
                    // returns instead of rethrowing. Callers must test for Result.Failure to learn
                    // that the leave failed.
                    result = ResultKt.createFailure(e);
                }
                Throwable throwable = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                if (throwable != null) {
                    ImManager.logError("leaveChatRoom failed", throwable);
                }
                return result;
            }
        }
    }
}
