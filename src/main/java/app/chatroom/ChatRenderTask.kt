package app.chatroom

import android.graphics.RectF
import android.opengl.GLES20
import android.os.Handler
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.web.LiveGestureFrameLayout
import io.agora.chat.ChatClient
import io.agora.chat.ChatOptions
import java.nio.FloatBuffer
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import kotlin.jvm.internal.Ref

/**
 * Runs one of several deferred actions, selected by [kind].
 */
class ChatRenderTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : () -> Any {

    /**
     * The manager argument is dropped: first holds the token, second the service, third the
     * callback, and kind 1 reads only first and third.
     */
    constructor(
        token: String,
        service: RoomHistoryFetcher,
        callback: ChatCallback,
        manager: ImManager,
    ) : this(token, service, callback, 1)

    /**
     * The arguments are reordered to first = hostname, second = host and third = certificates,
     * which is the layout kind 6 reads.
     */
    constructor(
        host: u7.f_2,
        certificates: List<Certificate>,
        hostname: String,
    ) : this(hostname, host, certificates, 6)

    /**
     * Each branch casts first, second and third to the types its constructor stored. A task built
     * with a mismatched kind fails with ClassCastException.
     */
    override fun invoke(): Any = when (kind) {
        0 -> {
            val roomId = first as String
            val callback = second as ChatCallback
            val manager = third as ImManager

            val activeRoomId = ImManager.activeRoomId
            // Result codes: -3 means a different room already owns the ChatClient, 0 means ready,
            // and -1 means init threw. This first check takes no lock, so it is repeated under
            // ImManager.lock.
            when {
                activeRoomId != null && activeRoomId != roomId -> {
                    callback.onResult(-3)
                }
                // The same room is already active, so this manager is marked initialized without
                // calling init again.
                activeRoomId == roomId -> {
                    manager.initialized.set(true)
                    callback.onResult(0)
                }
                else -> {
                    if (manager.initialized.get()) {
                        callback.onResult(0)
                    } else {
                        try {
                            synchronized(ImManager.lock) {
                                val rid = ImManager.activeRoomId
                                // Another caller may have claimed a different room between the
                                // unlocked check and taking the lock.
                                if (rid != null && rid != roomId) {
                                    callback.onResult(-3)
                                } else {
                                    if (!manager.initialized.get()) {
                                        val options = ChatOptions().apply {
                                            // The room id is passed as the app key. Auto-login is
                                            // off, so init alone starts no session.
                                            setAppKey(roomId)
                                            setAutoLogin(false)
                                            setUseAgoraChatDomain(true)
                                        }
                                        ChatClient.getInstance().init(manager.context, options)
                                        ChatClient.getInstance().setDebugMode(false)
                                        // These run only after init returns. If init throws,
                                        // activeRoomId stays unset and a later call can retry.
                                        ImManager.activeRoomId = roomId
                                        manager.initialized.set(true)
                                        ImManager.logInfo("ChatClient initialized")
                                    }
                                    callback.onResult(0)
                                }
                            }
                        } catch (throwable: Throwable) {
                            ImManager.logError("ChatClient init failed", throwable)
                            callback.onResult(-1)
                        }
                    }
                }
            }
            Unit
        }
        1 -> {
            val callback = third as ChatCallback
            try {
                val instance = ChatClient.getInstance()
                // Only a synchronous throw is reported here as -1. Every other outcome reaches the
                // callback through the listener.
                instance.renewToken(first as String, ChatLoginListener(callback))
            } catch (throwable: Throwable) {
                ImManager.logError("renewToken throw", throwable)
                callback.onResult(-1)
            }
            Unit
        }
        2 -> {
            val host = first as LiveContainerFragment
            val root = second as LiveGestureFrameLayout
            val originalParent = third as ViewGroup
            host.moveSurfaceToOriginalParent(root, originalParent)
            ViewCompat.requestApplyInsets(root)
            host.recoverSurfaceAfterWindowMove()
            Unit
        }
        3 -> {
            val finished = first as Ref.BooleanRef
            // The flag is set before the pending timeout is removed.
            finished.element = true
            val handler = (second as WindowSnapshotCapture).handler as Handler
            // An unset timeout reference fails the way an unassigned lateinit does.
            val timeout = (third as Ref.ObjectRef<*>).element
                ?: throw UninitializedPropertyAccessException("timeout")
            handler.removeCallbacks(timeout as Runnable)
            Unit
        }
        4 -> {
            (first as androidx.fragment.app.l_2).f.c(second as ViewGroup, third)
            Unit
        }
        5 -> {
            val program = first as k5.c_2
            val mesh = second as i5.a_2
            val mvpMatrix = third as FloatArray

            // The crop bounds and texture coordinates are cached on the program. They are rebuilt
            // only when the mesh changes or program.b is nonzero.
            val cropBounds = program.k as RectF
            val vertexStride = mesh.b
            val positions = mesh.c

            (program.m as U3.h_2?)?.b()
            GLES20.glUniformMatrix4fv(
                (program.i_3 as D3.n_2).b,
                1,
                false,
                mvpMatrix,
                0,
            )
            h5.a_2.b("glUniformMatrix4fv")

            (program.f as D3.n_2?)?.let { texMatrix ->
                GLES20.glUniformMatrix4fv(
                    texMatrix.b,
                    1,
                    false,
                    program.e as FloatArray,
                    0,
                )
                h5.a_2.b("glUniformMatrix4fv")
            }

            val vertexAttrib = program.h as D3.n_2
            GLES20.glEnableVertexAttribArray(vertexAttrib.c)
            h5.a_2.b("glEnableVertexAttribArray")
            // The stride is given in bytes, so vertexStride floats are multiplied by 4 bytes each.
            // A stride of 2 gives 8 bytes.
            GLES20.glVertexAttribPointer(
                vertexAttrib.c,
                2,
                5126,
                false,
                vertexStride * 4,
                positions,
            )
            h5.a_2.b("glVertexAttribPointer")

            (program.g as D3.n_2?)?.let { texCoordAttrib ->
                if (mesh != program.l || program.b != 0) {
                    program.l = mesh
                    program.b = 0
                    var minU = Float.MAX_VALUE
                    var maxU = -Float.MAX_VALUE
                    var minV = Float.MAX_VALUE
                    var maxV = -Float.MAX_VALUE

                    var index = 0
                    // This pass reads relatively from the current position, which is expected to
                    // be 0. Even indices count as U (x) and odd indices as V (y).
                    while (positions.hasRemaining()) {
                        val value = positions.get()
                        if (index % 2 == 0) {
                            minU = minOf(minU, value)
                            maxU = maxOf(maxU, value)
                        } else {
                            maxV = maxOf(maxV, value)
                            minV = minOf(minV, value)
                        }
                        index++
                    }
                    // The relative reads above moved the position to the end. Rewinding it lets
                    // later frames and relative reads start again from the first value.
                    positions.rewind()
                    // Top takes maxV and bottom takes minV, so the rect stores V with top above
                    // bottom.
                    cropBounds.set(minU, maxV, maxU, minV)

                    // This is the vertex count times 2 components. For example, limit 8 with
                    // stride 2 gives 4 vertices and 8 texture coordinates.
                    val texCoordCount = (mesh.c.limit() / vertexStride) * 2
                    // The buffer is reallocated only when it is too small. Otherwise it is reused,
                    // and its limit is cut to the exact count.
                    if ((program.j as FloatBuffer).capacity() < texCoordCount) {
                        program.j = Z3.m_2.a(texCoordCount)
                    }
                    (program.j as FloatBuffer).clear()
                    (program.j as FloatBuffer).limit(texCoordCount)
                    // Maps each vertex component into the 0..1 range of the bounds.
                    if (texCoordCount > 0) {
                        var componentIndex = 0
                        while (true) {
                            val isU = componentIndex % 2 == 0
                            // An absolute get leaves the buffer position untouched. For example, x
                            // = 0 within bounds -1..1 maps to 0.5.
                            val value = positions.get(componentIndex)
                            val min = if (isU) cropBounds.left else cropBounds.bottom
                            val max = if (isU) cropBounds.right else cropBounds.top
                            val rangeLength = max - min
                            val mapped = (value - min) / rangeLength
                            val texCoord = 0.0f + mapped * 1.0f
                            (program.j as FloatBuffer).put(texCoord)
                            if (componentIndex + 1 >= texCoordCount) {
                                break
                            }
                            componentIndex++
                        }
                    }
                }

                (program.j as FloatBuffer).rewind()
                // The puts above advanced the buffer, so it is rewound first and GL reads from the
                // first coordinate.
                GLES20.glEnableVertexAttribArray(texCoordAttrib.c)
                h5.a_2.b("glEnableVertexAttribArray")
                GLES20.glVertexAttribPointer(
                    texCoordAttrib.c,
                    2,
                    5126,
                    false,
                    vertexStride * 4,
                    program.j as FloatBuffer,
                )
                h5.a_2.b("glVertexAttribPointer")
            }

            h5.a_2.b("glDrawArrays start")
            // The vertex count is the limit divided by the per-vertex stride.
            GLES20.glDrawArrays(5, 0, mesh.c.limit() / mesh.b)
            h5.a_2.b("glDrawArrays end")

            // The attributes are disabled after the draw so they stay off for whatever draws next.
            GLES20.glDisableVertexAttribArray((program.h as D3.n_2).c)
            (program.g as D3.n_2?)?.let {
                GLES20.glDisableVertexAttribArray(it.c)
            }
            (program.m as U3.h_2?)?.c()
            h5.a_2.b("onPostDraw end")
            Unit
        }
        6 -> {
            val certificates = third as List<Certificate>
            val hostname = first as String
            val chainCleaner = (second as u7.f_2).b
            // Without a chain cleaner the certificates are returned unchanged. Any entry that is
            // not an X509Certificate throws ClassCastException.
            val result = chainCleaner?.a(hostname, certificates) ?: certificates
            result.map { certificate -> certificate as X509Certificate }
        }
        else -> {
            val host = first as u7.f_2
            // This fails with NullPointerException when host.b is null.
            val chainCleaner = host.b!!
            val certificates = (second as u7.n_2).a()
            val address = third as u7.a_2
            chainCleaner.a(address.h.d, certificates)
        }
    }
}
