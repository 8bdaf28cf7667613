/*
 * Computes one library result chosen by kind from a single payload and returns it from invoke.
 * Kind 0 gathers a class loader's roots into two lists and joins them. The first list holds
 * directories reached through file URLs. The second holds jar files found through their manifest
 * URLs, each opened by reading its central directory into a zip file system. Kind 12 passes the
 * payload to one library call, kind 14 reports false to a notifier and returns Unit, and any other
 * kind returns null. No exception is caught, so one unreadable jar makes all of kind 0 fail.
 */
package app.dispatch3

import android.content.Context
import android.webkit.WebView
import app.live.capture.Callback
import codec.CodecWrapper
import com.zb.live.sdk.LiveContainerActivity
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.PayH5Activity
import app.chatroom.ImManager
import app.chatroom.RoomBinding
import app.chatroom.ServerConfig
import app.bridge.ImSessionStarter
import media.CodecPipeline
import media.CodecStage
import media.ResultNotifier
import live.room.RoomCoordinator
import app.feed.RoomFeedController
import app.scanner.RouteSnapshot
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.net.URI
import java.net.URL
import java.security.cert.X509Certificate
import java.util.Collections
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.jvm.internal.Lambda

/**
 * Out of the build (see the README). Bundled-library bodies that R8 merged into DispatchLambda,
 * moved here unchanged: kind 0 as written against okio's internal ResourceFileSystem and zip
 * internals (DispatchLambda now builds the roots with okio's public openZip), kind 12 (lifecycle's
 * internal getSavedStateHandlesVM) and kind 14 (an unidentified holder). DispatchLambda throws for
 * kinds 12 and 14.
 */
internal class DispatchLibraryKinds(val kind: Int, val payload: Any?) {
    fun invoke(): Any? {
        return when (kind) {
        0 -> {
            val resourceFileSystem: I7.g_2 = payload as I7.g_2
            val classLoader: ClassLoader = resourceFileSystem.b
            val fileSystem: H7.m_2 = resourceFileSystem.c
            // Directory roots of the class loader.
            val ldEntries2: MutableList<Any> = ArrayList()
            // Only URLs with the "file" protocol become roots. Any other protocol maps to null and
            // is left out of the list.
            for (element in Collections.list(classLoader.getResources(""))) {
                val u: URL = element
                val p: Any? = if (u.protocol == "file") {
                    N6.d_2(fileSystem, X3.v_2.p(File(u.toURI())))
                } else {
                    null
                }
                if (p != null) {
                    ldEntries2.add(p)
                }
            }
            // Jar roots, found through the manifests they contain.
            val ldEntries3: MutableList<Any> = ArrayList()
            for (element2 in Collections.list(classLoader.getResources("META-INF/MANIFEST.MF"))) {
                val manifestUrl: URL = element2
                val urlStr = manifestUrl.toString()
                val p: Any?
                if (k7.m_2.m(urlStr, "jar:file:", false)) {
                    val end = k7.e_2.q(urlStr)
                    val pos = urlStr.lastIndexOf("!", end)
                    p = if (pos != -1) {
                        // Drop the "jar:" scheme and the entry part after "!".
                        val entryAbsolutePath: String = urlStr.substring(4, pos)
                        val path: H7.w_2 = X3.v_2.p(File(URI.create(entryAbsolutePath)))
                        val closeable: H7.r_2 = fileSystem.f(path)
                        // use closes the handle once the zip file system is built, and also when
                        // any check below throws.
                        val zipFileSystem: H7.I_2 = closeable.use { handle ->
                            // Scan backwards for the end of central directory record.
                            var scanOffset = handle.size() - 22
                            if (scanOffset < 0L) {
                                throw IOException("not a zip: size=" + handle.size())
                            }
                            val stopOffset = Math.max(scanOffset - 65536L, 0L)
                            lateinit var record: I7.d_2
                            var commentLength = 0
                            // Each pass reads a fresh source at scanOffset and closes it in
                            // finally, including on break. A miss moves back one byte, so at most
                            // scanOffset - stopOffset + 1 positions are tried before the scan
                            // fails.
                            while (true) {
                                val source: H7.z_2 = Y3.s0_2.b(handle.d(scanOffset))
                                try {
                                    if (source.N() == 101010256) {
                                        val diskNumber = source.d().toInt() and 0xffff
                                        val diskWithCentralDirectory = source.d().toInt() and 0xffff
                                        val entryCount = (source.d().toInt() and 0xffff).toLong()
                                        // The entry count must equal the next 16-bit field, and
                                        // both disk fields must be zero. Otherwise the zip is
                                        // rejected as spanned.
                                        if (entryCount != (source.d().toInt() and 0xffff).toLong() ||
                                            diskNumber != 0 || diskWithCentralDirectory != 0
                                        ) {
                                            throw IOException("unsupported zip: spanned")
                                        }
                                        source.skip(4L)
                                        // The mask reads the field as unsigned, so a stored -1
                                        // becomes 4294967295 instead of a negative offset.
                                        val directoryOffset = source.N().toLong() and 0xffffffffL
                                        commentLength = source.d().toInt() and 0xffff
                                        record = I7.d_2(entryCount, directoryOffset, commentLength)
                                        source.e(commentLength.toLong())
                                        break
                                    }
                                } finally {
                                    source.close()
                                }
                                scanOffset--
                                if (scanOffset < stopOffset) {
                                    throw IOException("not a zip: end of central directory signature not found")
                                }
                            }
                            // A zip64 locator, if present, sits 20 bytes before the record.
                            val locatorOffset = scanOffset - 20
                            // The locator is checked only when it would start above offset 0. When
                            // found, its record replaces the entry count and directory offset, but
                            // commentLength from the first record is kept.
                            if (locatorOffset > 0L) {
                                Y3.s0_2.b(handle.d(locatorOffset)).use { locator ->
                                    if (locator.N() == 117853008) {
                                        val diskWithZip64Record = locator.N()
                                        val zip64RecordOffset = locator.S()
                                        // Besides a zero disk number, the field after the 64-bit
                                        // record offset must be exactly 1, or the zip counts as
                                        // spanned.
                                        if (locator.N() != 1 || diskWithZip64Record != 0) {
                                            throw IOException("unsupported zip: spanned")
                                        }
                                        Y3.s0_2.b(handle.d(zip64RecordOffset)).use { zip64Source ->
                                            val signature = zip64Source.N()
                                            // A mismatch reports both the expected and the actual
                                            // signature, each formatted through I7.b_2.c.
                                            if (signature != 101075792) {
                                                throw IOException(
                                                    "bad zip: expected " + I7.b_2.c(101075792) +
                                                        " but was " + I7.b_2.c(signature)
                                                )
                                            }
                                            zip64Source.skip(12L)
                                            val diskNumber = zip64Source.N()
                                            val diskWithCentralDirectory = zip64Source.N()
                                            val entryCount = zip64Source.S()
                                            if (entryCount != zip64Source.S() ||
                                                diskNumber != 0 || diskWithCentralDirectory != 0
                                            ) {
                                                throw IOException("unsupported zip: spanned")
                                            }
                                            zip64Source.skip(8L)
                                            val directoryOffset = zip64Source.S()
                                            record = I7.d_2(entryCount, directoryOffset, commentLength)
                                        }
                                    }
                                }
                            }
                            val centralDirectoryOffset = record.c
                            val entries: MutableList<I7.h_2> = ArrayList()
                            // record.b entries are read in order, starting at record.c.
                            Y3.s0_2.b(handle.d(centralDirectoryOffset)).use { directory ->
                                val entryCount = record.b
                                var index = 0L
                                while (index < entryCount) {
                                    val entry: I7.h_2 = I7.b_2.d(directory)
                                    // Every entry's g must lie below the central directory offset.
                                    // A single bad entry fails the whole jar, and with it the
                                    // whole of kind 0.
                                    if (entry.g >= centralDirectoryOffset) {
                                        throw IOException("bad zip: local file header offset >= central directory offset")
                                    }
                                    // Only entries for which I3.f_2.A accepts entry.a are kept.
                                    // The rest are read, so that the directory stays in step, and
                                    // then skipped.
                                    if (I3.f_2.A(entry.a)) {
                                        entries.add(entry)
                                    }
                                    index++
                                }
                            }
                            H7.I_2(path, fileSystem, I7.b_2.b(entries))
                        }
                        // Each jar root pairs its zip file system with I7.g_2.e.
                        N6.d_2(zipFileSystem, I7.g_2.e)
                    } else {
                        null
                    }
                } else {
                    p = null
                }
                if (p != null) {
                    ldEntries3.add(p)
                }
            }
            // The directory roots are passed first and the jar roots second.
            O6.k.x(ldEntries2, ldEntries3)
        }
        12 -> {
            val owner: androidx.lifecycle.c0_2 = payload as androidx.lifecycle.c0_2
            androidx.lifecycle.Q_2.e(owner)
        }
        14 -> {
            val notifier: ResultNotifier = payload as ResultNotifier
            // Reports false through onResult, and Unit is returned as the result of this kind.
            notifier.onResult.invoke(false)
            Unit
        }
        else -> null
        }
    }
}
