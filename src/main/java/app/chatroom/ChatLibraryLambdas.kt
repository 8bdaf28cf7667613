/*
 * Runs one of four bodies picked by kind, each reading its inputs from first, second and third by
 * cast. Kind 4 forwards second and third to a call on first, kind 5 issues one GLES20 draw of a
 * vertex mesh, and kind 6 and the else branch pass a certificate list through a chain cleaner. A
 * cast that does not match the kind throws ClassCastException only when invoke runs, not at
 * construction. roomPromoteElse reads only its own arguments, so its result does not depend on
 * kind or the three fields.
 */
package app.chatroom

import android.graphics.RectF
import android.opengl.GLES20
import android.view.ViewGroup
import java.nio.FloatBuffer
import java.security.cert.Certificate
import java.security.cert.X509Certificate

/**
 * Out of the build (see the README). The bodies of bundled-library lambdas that R8 merged into
 * ChatRenderTask (kinds 4, 5, 6 and else) and RoomPromoteTask (else), moved here unchanged:
 * androidx.fragment's transition effect (kind 4, fragment 1.7+), egloo's GlTextureProgram draw
 * (kind 5, egloo not served), okhttp's certificate-chain cleaning (kind 6 / else, through the
 * Kotlin-internal CertificatePinner.certificateChainCleaner) and an unidentified library's
 * selector chain (RoomPromoteTask else). No project code builds these kinds.
 */
class ChatLibraryLambdas(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : () -> Any {
    /**
     * Builds kind 6 but stores the arguments in a different order: hostname goes to first, host to
     * second and certificates to third, which is where the kind 6 branch reads them.
     */
    constructor(
        host: u7.f_2,
        certificates: List<Certificate>,
        hostname: String,
    ) : this(hostname, host, certificates, 6)

    /**
     * Returns Unit for kinds 4 and 5, a list of X509Certificate for kind 6, and, for any other
     * kind, whatever the chain cleaner call yields.
     */
    override fun invoke(): Any = when (kind) {
        4 -> {
            (first as androidx.fragment.app.l_2).f.c(second as ViewGroup, third)
            Unit
        }
        5 -> {
            val program = first as k5.c_2
            val mesh = second as i5.a_2
            val mvpMatrix = third as FloatArray

            // cropBounds is the program's own RectF. It is overwritten in place whenever texture
            // coordinates are rebuilt, so it keeps the bounds of the last mesh that was measured.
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

            // Positions are bound with two components per vertex and a byte stride of vertexStride
            // times 4, so a mesh with vertexStride 2 reads packed x,y float pairs.
            val vertexAttrib = program.h as D3.n_2
            GLES20.glEnableVertexAttribArray(vertexAttrib.c)
            h5.a_2.b("glEnableVertexAttribArray")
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
                    positions.rewind()
                    // RectF takes left, top, right, bottom, so top holds the largest V and bottom
                    // the smallest. The mapping below reads them back as max and min.
                    cropBounds.set(minU, maxV, maxU, minV)

                    // One U,V pair per vertex: with limit 8 and vertexStride 2 that is 4 vertices
                    // and 8 texture values.
                    val texCoordCount = (mesh.c.limit() / vertexStride) * 2
                    // program.j is replaced only when its capacity falls short. It is then cleared
                    // and limited to exactly texCoordCount, so a larger buffer from an earlier
                    // mesh is reused.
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
                            // Absolute get leaves the position untouched. For the quad -1,-1 1,-1
                            // -1,1 1,1, U runs from -1 to 1, so a U of 0.5 maps to (0.5 + 1) / 2 =
                            // 0.75, and the bounds map to 0 and 1.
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
            // The vertex count is limit divided by mesh.b, so the 8-value quad above draws 4
            // vertices.
            GLES20.glDrawArrays(5, 0, mesh.c.limit() / mesh.b)
            h5.a_2.b("glDrawArrays end")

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
            // When the host's b is null the certificates come back as given. Each result entry is
            // then cast, so a certificate that is not X509 throws ClassCastException.
            val result = chainCleaner?.a(hostname, certificates) ?: certificates
            result.map { certificate -> certificate as X509Certificate }
        }
        else -> {
            val host = first as u7.f_2
            // Unlike kind 6 there is no fallback here: a null b throws NullPointerException.
            val chainCleaner = host.b!!
            val certificates = (second as u7.n_2).a()
            val address = third as u7.a_2
            chainCleaner.a(address.h.d, certificates)
        }
    }

    /** RoomPromoteTask's else branch (owner, roomKey, token, callback there). */
    fun roomPromoteElse(owner: Any?, roomKey: Any?, token: Any?, callback: Any?): Any = when (kind) {
        else -> {
            val channel = owner as y5.b_2
            val videoSelector = roomKey as p5.d_2
            val baseSelector = u5.c_2(channel, videoSelector)
            val overrideSelector = u5.f_2(videoSelector, token as G5.b_2)
            val mediaSelector = Z3.A2_2.a(baseSelector, overrideSelector)
            // A null format throws NullPointerException before the selector chain is resolved or
            // the releaser is touched.
            val format = channel.j(videoSelector)!!
            val decoderOptions = u5.b_2(format)
            val resolvedSelector = mediaSelector.a(decoderOptions)
            val releaser = callback as o.e1_2
            resolvedSelector.a(u5.g_2(releaser, videoSelector))
        }
    }
}
