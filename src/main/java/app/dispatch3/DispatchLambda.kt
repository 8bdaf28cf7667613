/*
 * Runs one of many small bodies chosen by an integer kind, each casting the single captured
 * payload to the type that body expects. Some bodies build values such as class-loader roots, a
 * preferences file path, route and room snapshots, or codec buffer wrappers; others cause side
 * effects like going back in a web view or resuming a coroutine. Kind 2 chains through another
 * instance, whose result must be a File. The secondary constructors fix the kind at 18 or 1, so
 * their callers supply only the payload.
 */
package app.dispatch3

import android.content.Context
import android.webkit.WebView
import com.otaliastudios.transcoder.internal.media.MediaCodecBuffers
import com.zb.live.sdk.LiveContainerActivity
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.PayH5Activity
import app.chatroom.ImManager
import app.chatroom.RoomBinding
import app.chatroom.ServerConfig
import app.bridge.ImSessionStarter
import com.otaliastudios.transcoder.internal.codec.Decoder
import com.otaliastudios.transcoder.internal.codec.Encoder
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
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import okio.openZip

/**
 * Merged lambda whose body is selected by [kind]; [payload] is the captured value.
 */
class DispatchLambda(kind: Int, payload: Any?) :
    Lambda<Any?>(0), () -> Any? {

    /**
     * Selects the branch of invoke; values 0 through 18 have their own bodies, and any other value
     * falls to the final branch.
     */
    @JvmField
    val kind: Int = kind

    /**
     * Each branch casts this without checking first, so a payload of the wrong type fails with
     * ClassCastException when invoke runs, not at construction.
     */
    @JvmField
    val payload: Any? = payload

    /**
     * Nothing is cached, so each call runs the body again and repeats any side effect.
     */
    override operator fun invoke(): Any? {
        return when (kind) {
        0 -> {
            val classLoader: ClassLoader = payload as ClassLoader
            val fileSystem: FileSystem = FileSystem.SYSTEM
            // Directory roots of the class loader.
            val ldEntries2: MutableList<Any> = ArrayList()
            for (element in Collections.list(classLoader.getResources(""))) {
                val u: URL = element
                // Only file: URLs become (file system, path) pairs; URLs with any other protocol
                // are dropped.
                val p: Any? = if (u.protocol == "file") {
                    Pair(fileSystem, File(u.toURI()).toOkioPath())
                } else {
                    null
                }
                if (p != null) {
                    ldEntries2.add(p)
                }
            }
            // Jar roots, found through the manifests they contain.
            val ldEntries3: MutableList<Any> = ArrayList()
            // Each jar on the class path that holds a manifest adds one zip file system rooted at
            // "/".
            for (element2 in Collections.list(classLoader.getResources("META-INF/MANIFEST.MF"))) {
                val manifestUrl: URL = element2
                val urlStr = manifestUrl.toString()
                val p: Any?
                if (urlStr.startsWith("jar:file:")) {
                    val end = urlStr.lastIndex
                    // Example: for "jar:file:/a/b.jar!/META-INF/MANIFEST.MF", pos lands on the
                    // "!", so substring(4, pos) gives "file:/a/b.jar".
                    val pos = urlStr.lastIndexOf("!", end)
                    p = if (pos != -1) {
                        // Drop the "jar:" scheme and the entry part after "!".
                        val entryAbsolutePath: String = urlStr.substring(4, pos)
                        val path: okio.Path = File(URI.create(entryAbsolutePath)).toOkioPath()
                        // okio's public openZip reads the central directory of the jar.
                        val zipFileSystem: FileSystem = fileSystem.openZip(path)
                        Pair(zipFileSystem, "/".toPath())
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
            // Directory roots come before jar roots in the returned list.
            ldEntries2 + ldEntries3
        }
        1 -> {
            val context: Context = payload as Context
            // The path is built from the application context's files directory, so it is the same
            // whichever Context was passed.
            File(context.applicationContext.filesDir,
                "datastore/" + "FlutterSharedPreferences.preferences_pb")
        }
        2 -> {
            // The chained instance runs first; a result that is not a File throws
            // ClassCastException.
            val file: File = (payload as DispatchLambda).invoke() as File
            val ext: String = file.extension
            // A file named prefs.json has extension "json", so this throws IllegalStateException.
            check(ext == "preferences_pb") {
                "File extension for file: $file does not match required extension for" +
                    " Preferences file: preferences_pb"
            }
            val storagePath: okio.Path = file.absoluteFile.toOkioPath()
            storagePath
        }
        3 -> {
            val snapshot: RouteSnapshot = (payload as ImSessionStarter).owner.activeRoute
            RouteSnapshot(
                snapshot.primaryId,
                snapshot.secondaryId,
                snapshot.baseUrl.trimEnd('/') + "/user/api/v1"
            )
        }
        4 -> {
            val config: ServerConfig = (payload as ImManager).chatEngine.snapshot
            RoomBinding(config.joinedRoomId, config.generation)
        }
        5 -> {
            val activity: LiveContainerActivity = payload as LiveContainerActivity
            val fragment: LiveContainerFragment? = activity.containerFragment
            // With no fragment this short-circuits to false, meaning the back press was not
            // handled.
            fragment != null && fragment.dispatchBack()
        }
        6 -> (payload as RoomCoordinator).state
        7 -> {
            @Suppress("UNCHECKED_CAST")
            val listener: (Boolean) -> Any? = payload as (Boolean) -> Any?
            listener.invoke(true)
            Unit
        }
        8 -> {
            @Suppress("UNCHECKED_CAST")
            val callback = payload as () -> Any?
            callback.invoke()
            // Reports true whatever the callback returns.
            true
        }
        9 -> {
            val activity: PayH5Activity = payload as PayH5Activity
            val webView: WebView? = activity.webView
            // Returning false tells the caller the back press was not consumed, so default
            // handling can run.
            if (webView == null || !webView.canGoBack()) {
                false
            } else {
                webView.goBack()
                true
            }
        }
        10 -> {
            val continuation = payload as kotlinx.coroutines.CancellableContinuation<Unit>
            continuation.resumeWith(Result.success(Unit))
            Unit
        }
        11 -> {
            val controller: RoomFeedController = payload as RoomFeedController
            controller.buildFeed()
        }
        // Bundled-library bodies kept out of the build in DispatchLibraryKinds.
        12, 14 -> throw IllegalArgumentException("DispatchLambda kind $kind is not built")
        13 -> {
            val key = payload as androidx.window.core.Version
            // Infix calls group left to right, so this is (major shl 32 or minor) shl 32 or patch;
            // version 1.2.3 gives 1·2^64 + 2·2^32 + 3, which orders by major, then minor, then
            // patch while each part is non-negative and below 2^32.
            BigInteger.valueOf(key.major.toLong()).shiftLeft(32) or
                BigInteger.valueOf(key.minor.toLong()) shl 32 or
                BigInteger.valueOf(key.patch.toLong())
        }
        15 -> {
            val pipeline: Decoder = payload as Decoder
            // Wraps the decoder's codec; kind 16 does the same for an encoder.
            MediaCodecBuffers(pipeline.codec)
        }
        16 -> MediaCodecBuffers((payload as Encoder).codec)
        17 -> payload as List<*>
        18 -> {
            // A peer-unverified TLS failure becomes an empty list; other exceptions propagate.
            try {
                @Suppress("UNCHECKED_CAST")
                (payload as () -> Any?).invoke() as List<*>
            } catch (e: SSLPeerUnverifiedException) {
                emptyList<Any>()
            }
        }
        else -> {
            val holder = payload as okhttp3.internal.connection.RealConnection
            // The !! throws NullPointerException when the connection has no handshake, as with a
            // plain-text connection.
            val session: okhttp3.Handshake = holder.handshake()!!
            // Each certificate is cast, so one that is not X.509 throws ClassCastException.
            session.peerCertificates.map { c ->
                c as X509Certificate
            }
        }
        }
    }

    /**
     * Kind 18 runs the function and returns its result as a list.
     */
    constructor(function: () -> Any?) : this(18, function)

    /**
     * The owner argument is not kept; only the context becomes the payload for kind 1.
     */
    constructor(context: Context, owner: androidx.datastore.preferences.PreferenceDataStoreSingletonDelegate) : this(1, context)
}
