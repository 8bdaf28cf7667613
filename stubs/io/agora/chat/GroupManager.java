// Stand-in for the Agora Chat SDK's io.agora.chat.GroupManager (not served). The SDK has no group
// feature: the static member is the body of the jar's own async group lambda that the merged
// dispatch task calls, and it answers the callback with the Agora "group not exist" error.
package io.agora.chat;

import io.agora.ValueCallBack;

public class GroupManager {
    /** Error code of the Agora Chat SDK for an unknown group. */
    public static final int GROUP_INVALID_ID = 600;

    public static void b(GroupManager manager, ValueCallBack<?> callback, String groupId, String extra) {
        callback.onError(GROUP_INVALID_ID, "group not exist: " + groupId);
    }
}
