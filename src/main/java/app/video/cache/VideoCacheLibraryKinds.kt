/*
 * Each instance plays one of many unrelated roles, chosen by the kind number that its constructor
 * sets, and keeps its collaborators in the three untyped slots first, second and third. Methods
 * cast those slots back to the types their kind stored there, so calling a method meant for
 * another kind fails with ClassCastException. Some roles are stateful: tracking active resources
 * fills and drains the key map and the reference queue, and the splice reader must have a() called
 * before b(). The shared_preferences methods all go through getPreferences and store doubles and
 * lists as prefixed strings.
 */
@file:Suppress("UNCHECKED_CAST")

package app.video.cache

import A1.A_2
import A1.G_2
import A1.b_2
import A1.c_2
import A1.d_2
import A1.t_2
import A1.w_2
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipDescription
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log
import com.bumptech.glide.load.ImageHeaderParser.ImageType
import com.tencent.qgame.animplayer.AnimConfig
import com.tencent.qgame.animplayer.AnimView
import com.tencent.qgame.animplayer.inter.IAnimListener
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugins.urllauncher.WebViewActivity
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.Serializable
import java.lang.ref.ReferenceQueue
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference
import B3.L_2
import D.J0_2
import D.M0_2
import E2.M_2
import E2.N_2
import G6.V_2
import I6.O_2
import Y3.H4_2
import Y3.O4_2
import Z3.K2_2
import Z3.z2_2
import w.y0_2

/**
 * Out of the build (see the README). The bundled-library bodies that R8 merged into
 * VideoCachePlugin (Glide engine and image-header internals, datatransport SQLiteEventStore,
 * CameraX SurfaceProcessorNode, media3 audio and splice readers, the Flutter accessibility channel,
 * url_launcher and shared_preferences plugin internals, concurrent-futures) with the interfaces
 * and constructors that select them, moved here unchanged. VideoCachePlugin keeps the video cache
 * (kind 21), the chat stream line parser (kind 25) and the VAP gift listener.
 */
class VideoCachePlugin : A2.f_2<Any?, Any?>, B0.g_2, C6.d_2, N.c_2<Any?>, I6.f_2, o7.d_2<Any?>, C6.o_2,
    l0.j_2<Any?>, M1.a_2<Any?, Any?>, U2.z_2 {
    companion object {
        /**
         * Copies a header map into a Bundle of strings. Every key must be a String and every value
         * a String or null, or the casts throw. openUrlInApp passes this bundle in the
         * browser-headers extra.
         */
        @JvmStatic
        fun toBundle(map: Map<*, *>): Bundle {
            val bundle = Bundle()
            for (key in map.keys as Set<String>) {
                bundle.putString(key, map[key] as String?)
            }
            return bundle
        }

        /**
         * Binds the five url_launcher pigeon channels on messenger, or unbinds them when api is
         * null by setting a null handler. Each bound channel gets a J6.d_2 that carries api and
         * its own index, 0 to 4, so the one handler class can tell the five methods apart.
         */
        @JvmStatic
        fun setUpUrlLauncherApi(messenger: C6.f_2, api: VideoCachePlugin?) {
            val codec = J6.c_2.d
            val canLaunchChannel = B6.x_2(messenger, "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.canLaunchUrl", codec, null)
            if (api != null) {
                canLaunchChannel.Z(J6.d_2(0, api))
            } else {
                canLaunchChannel.Z(null)
            }
            val launchChannel = B6.x_2(messenger, "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.launchUrl", codec, null)
            if (api != null) {
                launchChannel.Z(J6.d_2(1, api))
            } else {
                launchChannel.Z(null)
            }
            val openInAppChannel = B6.x_2(messenger, "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.openUrlInApp", codec, null)
            if (api != null) {
                openInAppChannel.Z(J6.d_2(2, api))
            } else {
                openInAppChannel.Z(null)
            }
            val customTabsChannel = B6.x_2(messenger, "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.supportsCustomTabs", codec, null)
            if (api != null) {
                customTabsChannel.Z(J6.d_2(3, api))
            } else {
                customTabsChannel.Z(null)
            }
            val closeChannel = B6.x_2(messenger, "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.closeWebView", codec, null)
            if (api != null) {
                closeChannel.Z(J6.d_2(4, api))
                return
            }
            closeChannel.Z(null)
        }
    }

    /**
     * Decides which role this instance plays, and with it what the three slots below hold. It is
     * set once by a constructor.
     */
    var kind: Int = 0
    /**
     * Its content depends on kind. For example, kind 10 holds the messenger, channel name and
     * codec in first, second and third, and kind 9 holds the stream handler, the active-sink
     * reference and the kind 10 channel.
     */
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null

    /**
     * Sets only the kind and leaves all three slots null.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    private fun idle() {}

    private fun idleAgain() {}

    /**
     * Records resource under key as a weak reference bound to the reference queue in second, so
     * the thread started by the kind constructor can learn when it is collected. If the key
     * already had a reference, that reference's resource field c is nulled and the reference
     * cleared. cleanupActiveReference then returns early for it and does not hand the stale
     * resource to the engine.
     */
    @Synchronized
    fun activate(key: y1.g_2, resource: A_2<*>) {
        val reference = d_2(key, resource, second as ReferenceQueue<in A_2<*>>)
        val previous = (first as HashMap<Any?, Any?>).put(key, reference) as d_2?
        if (previous != null) {
            previous.c = null
            previous.clear()
        }
    }

    /**
     * Resolves a VIEW intent for url with the package manager of the context held by the E2.n_2 in
     * second. Returns false when nothing resolves, or when the only match is the system fallback
     * component, whose short name is compared as a literal.
     */
    fun canLaunchUrl(url: String): Boolean? {
        val intent = Intent("android.intent.action.VIEW")
        intent.data = Uri.parse(url)
        val name: ComponentName? = intent.resolveActivity((second as E2.n_2).b.packageManager)
        val shortName: String? = name?.toShortString()
        if (shortName == null) {
            return false
        }
        return "{com.android.fallback/com.android.fallback.Fallback}" != shortName
    }

    /**
     * Removes the reference's key from the active map under the lock. It returns without notifying
     * when the reference's flag b is false or its resource c is null. Otherwise it wraps the
     * resource in a new A_2 and passes it with the key to the engine in third; that call runs
     * outside the lock.
     */
    fun cleanupActiveReference(reference: d_2) {
        val resource: G_2<*> = synchronized(this) {
            (first as HashMap<Any?, Any?>).remove(reference.a)
            if (!reference.b) {
                return
            }
            reference.c ?: return
        }
        val engineResource = A_2(resource, true, false, reference.a, third as t_2)
        (third as t_2).e(reference.a, engineResource)
    }

    /**
     * Links one output edge made by transform to the input edge. The transformation info comes
     * from the input size and the entry's crop rect, rotation and mirroring. The camera transform
     * in second is passed only when input.c is set.
     */
    fun linkConsumer(input: T.o_2, entry: Map.Entry<Any?, Any?>) {
        val output = entry.value as T.o_2
        val size = input.g.a
        val cropRect = (entry.key as V.b_2).d
        val transform = if (input.c) second as J.K_2 else null
        val rotation = (entry.key as V.b_2).f
        val mirroring = (entry.key as V.b_2).g
        val info = D.j_2(size, cropRect, transform, rotation, mirroring)
        val format = (entry.key as V.b_2).c
        H4_2.a()
        output.b()
        // A second link of the same output edge throws here, because j is set right after the
        // check.
        z2_2.f("Consumer can only be linked once.", !output.j)
        output.j = true
        val connection = output.l
        // When the connection's future completes, T.m_2 builds the consumer with the format and
        // info. Both steps and the I.k(23, this, output) callback run on the executor from
        // O4_2.d().
        N.l_2.a(N.l_2.j(connection.c(), T.m_2(output, connection, format, info, null), O4_2.d()), I.k(23, this, output), O4_2.d())
    }

    /**
     * Opens the file named in options. When no name is given it opens the default-named file
     * packageName + "_preferences". Mode 0 is Context.MODE_PRIVATE.
     */
    fun getPreferences(options: I6.g_2): SharedPreferences {
        val context = second as Context
        val name = options.a
        if (name == null) {
            return context.getSharedPreferences(context.packageName + "_preferences", 0)
        }
        return context.getSharedPreferences(name, 0)
    }

    /**
     * Kind 15 decodes from the ByteBuffer in first. Kind 16 first resets the buffered stream in
     * first, so bytes already read by getImageType are read again. Other kinds decode from the
     * file descriptor of the rewinder in third.
     */
    fun decodeBitmap(options: BitmapFactory.Options): Bitmap? {
        when (kind) {
            15 -> {
                val buffer = U1.b_2.c(first as ByteBuffer)
                return BitmapFactory.decodeStream(U1.a_2(buffer), null, options)
            }
            16 -> {
                val stream = (first as com.bumptech.glide.load.data.h_2).b as H1.w_2
                stream.reset()
                return BitmapFactory.decodeStream(stream, null, options)
            }
            else -> return BitmapFactory.decodeFileDescriptor(
                (third as com.bumptech.glide.load.data.h_2).e().fileDescriptor, null, options)
        }
    }

    /**
     * Kind 7 forwards an accessibility action for a virtual view to the FlutterJNI in second. The
     * overload below also passes arguments.
     */
    fun dispatchSemanticsAction(virtualViewId: Int, action: io.flutter.view.g_2) {
        (second as FlutterJNI).dispatchSemanticsAction(virtualViewId, action)
    }

    fun dispatchSemanticsActionWithArgs(virtualViewId: Int, action: io.flutter.view.g_2, args: Serializable?) {
        (second as FlutterJNI).dispatchSemanticsAction(virtualViewId, action, args)
    }

    /**
     * Kind 15 asks the parsers in second about the ByteBuffer in first. Kind 16 resets the stream
     * and hands the parsers, the stream and the array pool to K2_2.b. Other kinds try each parser
     * in turn on a fresh stream over the descriptor and return the first answer that is not
     * UNKNOWN. They return UNKNOWN when every parser gives up or the list is empty.
     */
    fun getImageType(): ImageType {
        when (kind) {
            15 -> return K2_2.c(second as List<*>, U1.b_2.c(first as ByteBuffer))
            16 -> {
                val parsers = third as List<*>
                val stream = (first as com.bumptech.glide.load.data.h_2).b as H1.w_2
                stream.reset()
                return K2_2.b(parsers, stream, second as B1.g_2)
            }
            else -> {
                val parsers = second as List<*>
                val rewinder = third as com.bumptech.glide.load.data.h_2
                val arrayPool = first as B1.g_2
                val size = parsers.size
                for (i in 0 until size) {
                    val parser = parsers[i] as y1.f_2
                    var stream: H1.w_2? = null
                    val type = try {
                        stream = H1.w_2(FileInputStream(rewinder.e().fileDescriptor), arrayPool)
                        parser.c(stream)
                    } finally {
                        stream?.d()
                        rewinder.e()
                    }
                    if (type != ImageType.UNKNOWN) {
                        return type
                    }
                }
                return ImageType.UNKNOWN
            }
        }
    }

    /**
     * Throws J6.b_2 when no activity is held in third. A custom tab is used only if useCustomTabs
     * is set and every header key is one of the four safelisted names. For example, an
     * Accept-Language header keeps the custom tab, while an Authorization header sends the page to
     * WebViewActivity. Returns false only when WebViewActivity cannot be started.
     */
    fun openUrlInApp(url: String, useCustomTabs: Boolean, options: J6.e_2, browserOptions: J6.a_2): Boolean? {
        if ((third as Activity?) == null) {
            throw J6.b_2()
        }
        val headersBundle = toBundle(options.c)
        if (useCustomTabs) {
            // Custom tabs only carry CORS-safelisted headers
            var customTabsAllowed = true
            for (key in options.c.keys as Set<String>) {
                when (key.lowercase(Locale.US)) {
                    "accept", "content-language", "content-type", "accept-language" -> continue
                    else -> {
                        customTabsAllowed = false
                        break
                    }
                }
            }
            if (customTabsAllowed) {
                val uri = Uri.parse(url)
                val context: Context = third as Activity
                val builder = s.m_2()
                // The custom tabs title-visibility extra is 1 to show the page title and 0 to hide
                // it.
                val titleVisibility = if (browserOptions.a) 1 else 0
                builder.a.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", titleVisibility)
                val customTabsIntent = builder.a()
                val intent = customTabsIntent.a
                intent.putExtra("com.android.browser.headers", headersBundle)
                // If no activity handles the custom-tab intent, control falls through to the web
                // view path with the same headers.
                try {
                    intent.data = uri
                    context.startActivity(intent, customTabsIntent.b)
                    return true
                } catch (e: ActivityNotFoundException) {
                    // Falls back to the web view below
                }
            }
        }
        val activity = third as Activity
        val enableJavaScript = options.a
        val enableDomStorage = options.b
        val intent = Intent(activity, WebViewActivity::class.java).putExtra("url", url)
            .putExtra("enableJavaScript", enableJavaScript).putExtra("enableDomStorage", enableDomStorage)
            .putExtra("com.android.browser.headers", headersBundle)
        try {
            (third as Activity).startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            return false
        }
        return true
    }

    /**
     * Kind 26: releases the surface processor in first, then hands C.d_2(14, this) to H4_2.c.
     */
    fun release() {
        (first as T.f_2).e()
        H4_2.c(C.d_2(14, this))
    }

    /**
     * Kind 10: registers on the messenger, under the channel name, a kind 9 instance that wraps
     * this channel and handler. A null handler unregisters it.
     */
    fun setStreamHandler(handler: C6.i_2?) {
        val name = second as String
        (first as C6.f_2).q(name, if (handler == null) null else VideoCachePlugin(this, handler))
    }

    /**
     * Kind 26. For each output config it builds an output edge. The edge's matrix is the input
     * edge's matrix with the crop-to-output mapping for that rotation and mirroring appended. Its
     * rotation is the input's minus the config's (for example, 90 minus 90 gives 0). Its mirroring
     * is set when the input and the config disagree.
     */
    fun transform(input: T.c_2): E6.a_2 {
        H4_2.a()
        // Replaces the output map on each call, so edges from an earlier call are no longer held
        // here.
        third = E6.a_2(0)
        val surfaceEdge = input.a
        for (outConfig in input.b as List<V.b_2>) {
            val outputs = third as MutableMap<Any?, Any?>
            val cropRect = outConfig.d
            val rotation = outConfig.f
            val mirroring = outConfig.g
            val matrix = Matrix(surfaceEdge.b)
            val source = RectF(cropRect)
            val size = outConfig.e
            matrix.postConcat(L.v_2.a(source, RectF(0f, 0f, size.width.toFloat(), size.height.toFloat()), rotation, mirroring))
            z2_2.b(L.v_2.e(L.v_2.h(L.v_2.f(cropRect), rotation), size))
            val rect = Rect(0, 0, size.width, size.height)
            val specBuilder = surfaceEdge.g.b()
            specBuilder.a = size
            val spec = specBuilder.a()
            outputs.put(outConfig, T.o_2(outConfig.b, outConfig.c, spec, matrix, false, rect, surfaceEdge.i - rotation, -1, surfaceEdge.e != mirroring))
        }
        val processor = first as T.f_2
        val surfaceRequest = surfaceEdge.d(second as J.K_2, true)
        // When the processor's atomic flag e is already true, the surface request's d() is called
        // instead of handing the request to the processor.
        if (processor.e.get()) {
            surfaceRequest.d()
        } else {
            processor.b(N.i_2(4, processor, surfaceRequest), J0_2(surfaceRequest, 1))
        }
        // Outputs are linked only after the map is complete. Each one also gets an A.k callback
        // tied to its entry.
        for (entry in (third as MutableMap<Any?, Any?>).entries) {
            linkConsumer(surfaceEdge, entry)
            (entry.value as T.o_2).a(A.k(this, surfaceEdge, entry, 8))
        }
        val outputs = third as E6.a_2
        // The input edge's list o gets a listener over the whole output map.
        val listener = V_2(1, outputs)
        surfaceEdge.o.add(listener)
        return third as E6.a_2
    }

    /**
     * Splice reader setup: keeps the timestamp adjuster in second, then creates a track output for
     * the generated id. It stores the track in third and gives it the format held in first. b()
     * depends on both slots.
     */
    override fun a(timestampAdjuster: D3.G_2, output: K2.l_2, idGenerator: U2.E_2) {
        second = timestampAdjuster
        idGenerator.b()
        idGenerator.d()
        val trackOutput = output.x(idGenerator.c, 5)
        third = trackOutput
        trackOutput.d(first as N_2)
    }

    /**
     * Kind 4 reads events from the cursor into the list in second and returns null. Any other kind
     * persists the event in third and returns its row id, or -1.
     */
    override fun apply(input: Any?): Any? {
        when (kind) {
            4 -> {
                val store = first as A2.h_2
                val events = second as ArrayList<Any?>
                val transportContext = third as u2.b_2
                val cursor = input as Cursor
                while (cursor.moveToNext()) {
                    // The column order follows the query that produced the cursor: 0 id, 1
                    // transport name, 2 timestamp, 3 uptime, 4 encoding, 5 inline payload, 6 code,
                    // 7 inline flag.
                    val id = cursor.getLong(0)
                    val isInline = cursor.getInt(7) != 0
                    val builder = y0_2()
                    builder.f = HashMap<String, String>()
                    // A single row without a transport name aborts the whole read with
                    // NullPointerException.
                    val transportName = cursor.getString(1) ?: throw NullPointerException("Null transportName")
                    builder.a = transportName
                    builder.d = cursor.getLong(2)
                    builder.e = cursor.getLong(3)
                    if (isInline) {
                        val encodingName = cursor.getString(4)
                        // A missing encoding name falls back to the store's default encoding,
                        // A2.h_2.e.
                        val encoding = if (encodingName == null) A2.h_2.e else r2.b_2(encodingName)
                        val blob = cursor.getBlob(5)
                        builder.c = u2.e_2(encoding, blob)
                    } else {
                        val encodingName = cursor.getString(4)
                        val encoding = if (encodingName == null) A2.h_2.e else r2.b_2(encodingName)
                        // A payload that is not inline is read back from event_payloads in
                        // sequence_num order and joined. For example, chunks of 4, 4 and 2 bytes
                        // give one 10-byte array.
                        val payloadCursor = store.a()
                            .query("event_payloads", arrayOf("bytes"), "event_id = ?",
                                arrayOf(id.toString()), null, null, "sequence_num")
                        // The payload is stored in ordered chunks
                        val bytes = try {
                            val chunks = ArrayList<ByteArray>()
                            var total = 0
                            while (payloadCursor.moveToNext()) {
                                val blob = payloadCursor.getBlob(0)
                                chunks.add(blob)
                                total += blob.size
                            }
                            val joined = ByteArray(total)
                            var offset = 0
                            for (chunk in chunks) {
                                System.arraycopy(chunk, 0, joined, offset, chunk.size)
                                offset += chunk.size
                            }
                            joined
                        } finally {
                            // The cursor is closed even when a read throws.
                            payloadCursor.close()
                        }
                        builder.c = u2.e_2(encoding, bytes)
                    }
                    // Column 6 can be null, and then builder.b stays unset.
                    if (!cursor.isNull(6)) {
                        builder.b = cursor.getInt(6)
                    }
                    val event = builder.e()
                    events.add(A2.b_2(id, transportContext, event))
                }
                return null
            }
            else -> {
                val store = first as A2.h_2
                val transportContext = second as u2.b_2
                val event = third as u2.a_2
                val payload = event.c
                val database = input as SQLiteDatabase
                // The database size is page_size times page_count. For example, 4096 × 2560 is
                // 10,485,760 bytes. At or above the limit config.a, the event is dropped and -1
                // returned.
                val pageCount = store.a().compileStatement("PRAGMA page_count").simpleQueryForLong()
                val databaseSize = store.a().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount
                val config = store.d
                val result: Long
                if (databaseSize >= config.a) {
                    result = -1L
                } else {
                    // Reuses the transport_contexts row for this context when one exists.
                    // Otherwise it inserts one with next_request_ms 0 and the extras
                    // Base64-encoded with the default flags.
                    val existingId = A2.h_2.d(database, transportContext)
                    val contextId: Long
                    if (existingId != null) {
                        contextId = existingId
                    } else {
                        val values = ContentValues()
                        values.put("backend_name", transportContext.a)
                        values.put("priority", D2.a_2.a(transportContext.c))
                        values.put("next_request_ms", 0)
                        val extras = transportContext.b
                        if (extras != null) {
                            values.put("extras", Base64.encodeToString(extras, 0))
                        }
                        contextId = database.insert("transport_contexts", null, values)
                    }
                    val maxBlobSize = config.e
                    val bytes = payload.b
                    // A payload of up to config.e bytes is stored inline in events. A larger one
                    // leaves an empty inline payload and is split across event_payloads.
                    val isInline = bytes.size <= maxBlobSize
                    val values = ContentValues()
                    values.put("context_id", contextId)
                    values.put("transport_name", event.a)
                    values.put("timestamp_ms", event.d)
                    values.put("uptime_ms", event.e)
                    values.put("payload_encoding", payload.a.a)
                    values.put("code", event.b)
                    values.put("num_attempts", 0)
                    values.put("inline", isInline)
                    values.put("payload", if (isInline) bytes else ByteArray(0))
                    val insertedId = database.insert("events", null, values)
                    if (!isInline) {
                        // For example, 250 bytes with a limit of 100 gives ceil(2.5) = 3 chunks:
                        // bytes 0–99, 100–199 and 200–249, with sequence_num 1 to 3. This is the
                        // order in which kind 4 joins them.
                        val chunkCount = Math.ceil(bytes.size.toDouble() / maxBlobSize).toInt()
                        for (sequence in 1..chunkCount) {
                            val chunk = Arrays.copyOfRange(bytes, (sequence - 1) * maxBlobSize, Math.min(sequence * maxBlobSize, bytes.size))
                            val chunkValues = ContentValues()
                            chunkValues.put("event_id", insertedId)
                            chunkValues.put("sequence_num", sequence)
                            chunkValues.put("bytes", chunk)
                            database.insert("event_payloads", null, chunkValues)
                        }
                    }
                    // Each metadata pair becomes one event_metadata row. Keys and values must be
                    // Strings, or the casts throw.
                    for (entry in Collections.unmodifiableMap(event.f).entries) {
                        val metadata = ContentValues()
                        metadata.put("event_id", insertedId)
                        metadata.put("name", entry.key as String)
                        metadata.put("value", entry.value as String)
                        database.insert("event_metadata", null, metadata)
                    }
                    result = insertedId
                }
                return result
            }
        }
    }

    /**
     * Writes one splice info sample. The number -9223372036854775807 is media3's unset-time
     * marker, and nothing is written until both the timestamp and the offset are known. The
     * timestamp is the adjuster's last unadjusted time plus its offset b, or the result of
     * adjuster.c() when no last time is recorded.
     */
    override fun b(data: D3.z_2) {
        D3.b_2.j(second as D3.G_2)
        val adjuster = second as D3.G_2
        val timeUs = synchronized(adjuster) {
            val lastUnadjusted = adjuster.c
            if (lastUnadjusted != -9223372036854775807L) lastUnadjusted + adjuster.b else adjuster.c()
        }
        val offsetAdjuster = second as D3.G_2
        val offsetUs = synchronized(offsetAdjuster) {
            offsetAdjuster.b
        }
        if (timeUs != -9223372036854775807L && offsetUs != -9223372036854775807L) {
            val format = first as N_2
            // Only when the offset changes is a copy of the format carrying it stored in first and
            // pushed to the track.
            if (offsetUs != format.C) {
                val builder = format.a()
                builder.o = offsetUs
                val updated = N_2(builder)
                first = updated
                (third as K2.v_2).d(updated)
            }
            // The whole remaining payload is written as one sample at timeUs with flag 1, the
            // key-frame flag.
            val size = data.a()
            (third as K2.v_2).c(size, data)
            (third as K2.v_2).b(timeUs, 1, size, 0, null)
        }
    }

    /**
     * Stores a double as a string: the fixed prefix followed by the value's text. For example, 1.5
     * becomes the prefix plus "1.5", and l reads it back through I6.K_2.c.
     */
    override fun c(key: String, value: Double, options: I6.g_2) {
        getPreferences(options).edit().putString(key, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu" + value).apply()
    }

    /**
     * Cancellation completes the completer in second with an M0_2 whose message is the name in
     * third plus " cancelled.", and z2_2.f is given the result of c(). Any other failure calls
     * b(null).
     */
    override fun d(throwable: Throwable) {
        val completer = second as l0.i_2<Any?>
        if (throwable is CancellationException) {
            val message = util.Outlines.concatInto(third as String, " cancelled.", StringBuilder())
            z2_2.f(null, completer.c(M0_2(message, throwable)))
            return
        }
        completer.b(null)
    }

    /**
     * BitmapDrawables go to the bitmap transcoder in second, wrapped with the pool from first; the
     * wrapper is null when the drawable has no bitmap. L1.c_2 drawables go to the transcoder in
     * third, and any other drawable gives null.
     */
    override fun e(resource: G_2<Any?>, options: y1.j_2): G_2<Any?>? {
        val drawable = resource.get() as Drawable
        if (drawable is BitmapDrawable) {
            val bitmapTranscoder = second as L_2
            val bitmap = drawable.bitmap
            val pool = first as B1.b_2
            return bitmapTranscoder.e(if (bitmap != null) H1.d_2(pool, bitmap) else null, options)
        }
        if (drawable is L1.c_2) {
            return (third as M1.c_2).e(resource, options)
        }
        return null
    }

    /**
     * Writes the value unchanged as a string, as g does.
     */
    override fun f(key: String, value: String, options: I6.g_2) {
        getPreferences(options).edit().putString(key, value).apply()
    }

    override fun g(key: String, value: String, options: I6.g_2) {
        getPreferences(options).edit().putString(key, value).apply()
    }

    override fun getDescription(): ClipDescription {
        return second as ClipDescription
    }

    /**
     * Returns null when the key is absent. contains() is checked first, so the "" default never
     * becomes the result.
     */
    override fun h(key: String, options: I6.g_2): String? {
        val preferences = getPreferences(options)
        if (preferences.contains(key)) {
            return preferences.getString(key, "")
        }
        return null
    }

    override fun i(): Uri {
        return first as Uri
    }

    /**
     * Collects the upstream flow in first through a collector that wraps the downstream collector
     * together with the values in second and third.
     */
    override suspend fun j(collector: o7.e_2<Any?>) {
        (first as o7.d_2<Any?>).j(I6.q_2(collector, second as K0.d_2, third as I6.J_2))
    }

    override fun k(key: String, options: I6.g_2): Boolean? {
        val preferences = getPreferences(options)
        if (preferences.contains(key)) {
            return preferences.getBoolean(key, true)
        }
        return null
    }

    /**
     * Decodes the stored string with I6.K_2.c and the list encoder. If the decoded value is not a
     * Double, the cast throws.
     */
    override fun l(key: String, options: I6.g_2): Double? {
        val preferences = getPreferences(options)
        if (preferences.contains(key)) {
            return I6.K_2.c(preferences.getString(key, ""), third as X3.v_2) as Double
        }
        return null
    }

    override fun m() {}

    override fun n(): Uri {
        return third as Uri
    }

    /**
     * Classifies a stored string. The list prefix followed by "!" means JSON-encoded, and the
     * value is returned. The bare list prefix means platform-encoded, and the value is withheld.
     * Anything else is unexpected. The "!" test must come first, because every JSON-encoded value
     * also starts with the bare prefix.
     */
    override fun o(key: String, options: I6.g_2): O_2? {
        val preferences = getPreferences(options)
        if (preferences.contains(key)) {
            val value = preferences.getString(key, "")!!
            if (value.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!")) {
                return O_2(value, I6.M_2.JSON_ENCODED)
            }
            if (value.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu")) {
                return O_2(null, I6.M_2.PLATFORM_ENCODED)
            }
            return O_2(null, I6.M_2.UNEXPECTED_STRING)
        }
        return null
    }

    override fun onSuccess(value: Any?) {
        N.l_2.g(first as j4.c_2, second as l0.i_2<Any?>)
    }

    /**
     * Keeps the entries that pass the I6.K_2.b filter, where a null allow list stays null. Each
     * value is decoded with I6.K_2.c, and entries with null values are skipped.
     */
    override fun p(allowList: List<String>?, options: I6.g_2): Map<String, Any> {
        val all = getPreferences(options).all
        val map = HashMap<String, Any>()
        for (entry in all.entries) {
            if (I6.K_2.b(entry.key, entry.value, allowList?.toSet())) {
                val value = entry.value
                if (value != null) {
                    val key = entry.key
                    map.put(key, I6.K_2.c(value, third as X3.v_2) as Any)
                }
            }
        }
        return map
    }

    /**
     * Kind 9 decodes the call with the codec of the kind 10 channel in third. "listen" installs a
     * new sink, cancelling the handler first if a sink was already active. "cancel" clears the
     * sink and cancels the handler. Any other method gets a null reply.
     */
    override fun q(message: ByteBuffer?, reply: u6.e_2) {
        val activeSink = second as AtomicReference<Any?>
        val handler = first as C6.i_2
        val channel = third as VideoCachePlugin
        val name = channel.second as String
        val codec = channel.third as C6.r_2
        val call = codec.a(message)
        val method = call.a
        val arguments = call.b
        if (method == "listen") {
            val eventSink = C6.h_2(this)
            // Failures from cancelling the previous stream are only logged, and the new listen
            // still goes ahead.
            if ((activeSink.getAndSet(eventSink) as C6.g_2?) != null) {
                try {
                    handler.onCancel()
                } catch (e: RuntimeException) {
                    Log.e("EventChannel#" + name, "Failed to close existing event stream", e)
                }
            }
            try {
                handler.l(arguments, eventSink)
                reply.a(codec.c(null))
            } catch (e: RuntimeException) {
                // If the handler's listen fails, the sink is cleared so a later "cancel" reports
                // that no stream is active.
                activeSink.set(null)
                Log.e("EventChannel#" + name, "Failed to open event stream", e)
                reply.a(codec.e("error", e.message, null))
            }
        } else {
            if (method != "cancel") {
                reply.a(null)
                return
            }
            if ((activeSink.getAndSet(null) as C6.g_2?) != null) {
                try {
                    handler.onCancel()
                    reply.a(codec.c(null))
                } catch (e: RuntimeException) {
                    Log.e("EventChannel#" + name, "Failed to close event stream", e)
                    reply.a(codec.e("error", e.message, null))
                }
            } else {
                reply.a(codec.e("error", "No active stream to cancel", null))
            }
        }
    }

    /**
     * Only a value with the bare list prefix, and not the prefix followed by "!", is decoded.
     * Items that are not Strings are dropped, so ["a", 1, "b"] gives ["a", "b"]. Any other value,
     * or a decode to null, returns null.
     */
    override fun r(key: String, options: I6.g_2): ArrayList<String>? {
        val preferences = getPreferences(options)
        if (preferences.contains(key)) {
            val value = preferences.getString(key, "")!!
            if (value.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu")
                && !value.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!")) {
                val decoded = I6.K_2.c(preferences.getString(key, ""), third as X3.v_2) as List<*>?
                if (decoded != null) {
                    val list = ArrayList<String>()
                    for (item in decoded) {
                        if (item is String) {
                            list.add(item)
                        }
                    }
                    return list
                }
            }
        }
        return null
    }

    override fun s(key: String, options: I6.g_2): Long? {
        val preferences = getPreferences(options)
        if (preferences.contains(key)) {
            // Values stored as int by older versions are read as such
            val value: Long = try {
                preferences.getLong(key, 0L)
            } catch (e: ClassCastException) {
                preferences.getInt(key, 0).toLong()
            }
            return value
        }
        return null
    }

    /**
     * Writes the bare list prefix followed by the encoder's output, which is the form r decodes.
     */
    @Throws(IOException::class)
    override fun t(key: String, value: List<String>, options: I6.g_2) {
        val encoded = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu" + (third as X3.v_2).g(value)
        getPreferences(options).edit().putString(key, encoded).apply()
    }

    /**
     * Returns the keys that pass the allow-list filter, in the map's iteration order. Values are
     * kept only to feed the filter.
     */
    override fun u(allowList: List<String>?, options: I6.g_2): List<String> {
        val all = getPreferences(options).all
        val map = LinkedHashMap<String, Any?>()
        for (entry in all.entries) {
            if (I6.K_2.b(entry.key, entry.value, allowList?.toSet())) {
                map.put(entry.key, entry.value)
            }
        }
        return map.keys.toList()
    }

    /**
     * Kind 23 registers c_2(7, this) on the completer, using the executor from O4_2.a(). It stores
     * the completer in the scheduled future in third and returns a label that contains the
     * callable's toString.
     */
    override fun v(completer: l0.i_2<Any?>): Any? {
        completer.a(c_2(7, this), O4_2.a())
        (third as M.d_2).a.set(completer)
        return "HandlerScheduledFuture-" + (second as Callable<*>).toString()
    }

    override fun w(): Any? {
        return null
    }

    override fun x(key: String, value: Boolean, options: I6.g_2) {
        getPreferences(options).edit().putBoolean(key, value).apply()
    }

    /**
     * Collects the matching keys first and removes them afterwards. One editor and a single apply
     * commit all the removals together.
     */
    override fun y(allowList: List<String>?, options: I6.g_2) {
        val preferences = getPreferences(options)
        val editor = preferences.edit()
        val all = preferences.all
        val keys = ArrayList<String>()
        for (key in all.keys) {
            if (I6.K_2.b(key, all[key], allowList?.toSet())) {
                keys.add(key)
            }
        }
        for (key in keys) {
            editor.remove(key)
        }
        editor.apply()
    }

    override fun z(key: String, value: Long, options: I6.g_2) {
        getPreferences(options).edit().putLong(key, value).apply()
    }

    /**
     * Kind 8 only creates an empty concurrent queue. Any other kind sets up active-resource
     * tracking: an empty key map, a reference queue, and a single-thread executor that runs c_2(0,
     * this) once.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            8 -> first = ConcurrentLinkedQueue<Any?>()
            else -> {
                val executor = Executors.newSingleThreadExecutor(b_2(0))
                first = HashMap<Any?, Any?>()
                second = ReferenceQueue<Any?>()
                executor.execute(c_2(0, this))
            }
        }
    }

    /**
     * Kind 27: the splice reader's track format, with only the given MIME type set. b() replaces
     * it whenever the offset changes.
     */
    constructor(mimeType: String) {
        kind = 27
        val builder = M_2()
        builder.k = mimeType
        first = N_2(builder)
    }

    /**
     * Kind 10: the C6.x_2.a codec stored in third is what the kind 9 wrapper uses to decode calls
     * and encode replies.
     */
    constructor(messenger: C6.f_2, name: String) {
        kind = 10
        val codec = C6.x_2.a
        first = messenger
        second = name
        third = codec
    }

    /**
     * Kind 28: holds a read-only view of items, or the shared empty list when items is null.
     */
    constructor(ignored: Int, name: String, items: ArrayList<*>?, data: ByteArray) {
        kind = 28
        first = name
        second = if (items == null) Collections.EMPTY_LIST else Collections.unmodifiableList(items)
        third = data
    }

    constructor(transform: J.K_2, processor: T.f_2) {
        kind = 26
        second = transform
        first = processor
    }

    /**
     * Kind 7: the A.b_2(5, this) handler is set on the flutter/accessibility channel, and the
     * FlutterJNI is kept for the dispatch methods.
     */
    constructor(messenger: C3.n_2, flutterJNI: FlutterJNI) {
        kind = 7
        val handler = A.b_2(5, this)
        val channel = B6.x_2(messenger, "flutter/accessibility", C6.w_2.a, null)
        first = channel
        channel.Z(handler)
        second = flutterJNI
    }

    /**
     * Builds the audio chain: the given processors, then the silence skipper, then G2.K_2 with c
     * and d at 1.0, its formats unset and its buffers empty. For example, 2 processors give a
     * chain of 4, with the added ones at indices 2 and 3.
     */
    constructor(processors: Array<G2.i_2>) {
        kind = 13
        val silenceSkipper = G2.I_2()
        val sonic = G2.K_2()
        sonic.c = 1.0f
        sonic.d = 1.0f
        val notSet = G2.g_2.e
        sonic.e = notSet
        sonic.f = notSet
        sonic.g = notSet
        sonic.h = notSet
        val emptyBuffer = G2.i_2.a
        sonic.k = emptyBuffer
        sonic.l = emptyBuffer.asShortBuffer()
        sonic.m = emptyBuffer
        sonic.b = -1
        val chain = arrayOfNulls<G2.i_2>(processors.size + 2)
        first = chain
        System.arraycopy(processors, 0, chain, 0, processors.size)
        second = silenceSkipper
        third = sonic
        chain[processors.size] = silenceSkipper
        chain[processors.size + 1] = sonic
    }

    /**
     * Kind 16: both arguments are checked for null before use. first holds a rewinder over the
     * model's stream that uses the array pool.
     */
    constructor(model: U1.k, parsers: ArrayList<*>, arrayPool: B1.g_2) {
        kind = 16
        U1.f_2.c(arrayPool, "Argument must not be null")
        second = arrayPool
        U1.f_2.c(parsers, "Argument must not be null")
        third = parsers
        first = com.bumptech.glide.load.data.h_2(model, arrayPool)
    }

    /**
     * Kind 9: the sink reference starts empty, and q sets it on "listen".
     */
    constructor(channel: VideoCachePlugin, handler: C6.i_2) {
        kind = 9
        third = channel
        second = AtomicReference<Any?>(null)
        first = handler
    }

    constructor(scheduledFuture: M.d_2, handler: Handler, callable: Callable<*>) {
        kind = 23
        third = scheduledFuture
        first = handler
        second = callable
    }

    /**
     * Kind 17: both arguments are checked for null before use. third holds a rewinder over the
     * file descriptor.
     */
    constructor(descriptor: ParcelFileDescriptor, parsers: ArrayList<*>, arrayPool: B1.g_2) {
        kind = 17
        U1.f_2.c(arrayPool, "Argument must not be null")
        first = arrayPool
        U1.f_2.c(parsers, "Argument must not be null")
        second = parsers
        third = com.bumptech.glide.load.data.h_2(descriptor)
    }

    /**
     * Kind 18 registers itself as the shared_preferences backend on messenger. A failure is only
     * logged, and the instance is still constructed.
     */
    constructor(messenger: C6.f_2, context: Context, listEncoder: X3.v_2) {
        kind = 18
        first = messenger
        second = context
        third = listEncoder
        try {
            I6.e_2.b(messenger, this, "shared_preferences")
        } catch (e: Exception) {
            Log.e("SharedPreferencesPlugin", "Received exception while setting up SharedPreferencesBackend", e)
        }
    }

    constructor(engine: t_2, callback: Q1.i_2, job: w_2) {
        kind = 3
        third = engine
        second = callback
        first = job
    }

    /**
     * Kind 14: the calling thread must have a Looper, or the !! throws NullPointerException. The
     * handler posts to that looper.
     */
    constructor(provider: G2.B_2) {
        kind = 14
        third = provider
        first = Handler(Looper.myLooper()!!)
        second = G2.A_2(this)
    }
}
