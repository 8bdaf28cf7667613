package app.dispatch2

import io.agora.CallBack
import io.agora.ValueCallBack
import io.agora.chat.ChatManager
import io.agora.chat.ConversationFilter
import io.agora.chat.GroupManager
import io.agora.chat.PushManager

/**
 * Out of the build (see the README). Opcodes 7, 8 and 9 of DispatchTask, moved here unchanged: they
 * call the Agora Chat SDK's own async lambda bodies (ChatManager.f, GroupManager.b, PushManager.a),
 * which the SDK's public API does not offer. DispatchTask throws for these opcodes.
 */
internal class DispatchLibraryKinds(
    val receiver: Any?,
    val firstArg: Any?,
    val secondArg: Any?,
    val thirdArg: Any?,
    val opcode: Int
) : Runnable {
    override fun run() {
        when (opcode) {
            7 -> {
                ChatManager.f(
                    receiver as ChatManager,
                    firstArg as String,
                    secondArg as ConversationFilter,
                    thirdArg as ValueCallBack<*>
                )
            }

            8 -> {
                val groupManager = receiver as GroupManager
                val groupId = firstArg as String
                GroupManager.b(groupManager, secondArg as ValueCallBack<*>, groupId, thirdArg as String)
            }

            9 -> {
                PushManager.a(
                    receiver as PushManager,
                    firstArg as String,
                    secondArg as String,
                    thirdArg as CallBack
                )
            }

        }
    }
}
