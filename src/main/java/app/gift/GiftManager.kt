/*
 * Queues gift animations and plays them one after another over a weakly held container view, with
 * each animation file fetched into a hashed cache before it can start. Queue, view and download
 * bookkeeping is changed from tasks posted to the main-looper handler; downloads run on an IO
 * coroutine scope and switch back to the main thread to report. A play goes from the posted task
 * into the queue and then to pump. Pump either starts the player at once or parks the item under
 * its source in pendingPlays until onDownloaded resumes it. A container must be attached before
 * anything starts, and reset or detach bump epoch so older items are dropped.
 */
package app.gift

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.bridge.TaskCallback
import app.dispatch.DispatchTask
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.tencent.qgame.animplayer.AnimView
import com.tencent.qgame.animplayer.inter.IAnimListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Plays gift animations one at a time in the room's container: `play` queues an item (on the
 * handler thread), `pump` starts the next one with the SVGA player or VAP (by file type), and
 * each finish or failure moves the queue on. Files are fetched into the cache first; `preload`
 * fetches ahead by priority, at most [MAX_DOWNLOADS] at a time. Stale callbacks are told apart by
 * `epoch` (bumped by every reset) and by identity of the current item and views.
 */
class GiftManager(context: Context) {
    /**
     * Views and the SVGA parser are built on the application context; the given context is used
     * only when that is null.
     */
    private val appContext: Context = context.applicationContext ?: context

    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Compared with each queued item's own epoch in pump; a mismatch means the item predates the
     * last reset.
     */
    @JvmField var epoch = 0
    @JvmField var current: GiftPlayItem? = null
    /**
     * True from the moment pump takes an item until failItem or retryFromNetwork clears it, and it
     * stops pump from taking another.
     */
    @JvmField var busy = false
    @JvmField var stopped = false
    @JvmField var view: SVGAImageView? = null
    @JvmField var animView: AnimView? = null
    /**
     * Held weakly, so a container gone from memory reads as null and pump drops items with a log.
     */
    @JvmField var containerRef: WeakReference<ViewGroup>? = null
    @JvmField val queue = java.util.ArrayDeque<GiftPlayItem>()

    /** Downloads in flight: their sources and count. */
    @JvmField val pendingSources = LinkedHashSet<String>()
    /**
     * Raised once per download started in scheduleNext and compared against MAX_DOWNLOADS there.
     */
    @JvmField var pendingCount = 0

    /** Items (by source) waiting for their file; running download jobs; sources refetched once. */
    @JvmField val pendingPlays = HashMap<String, MutableList<GiftPlayItem>>()
    @JvmField val activeItems = HashMap<String, Job>()
    @JvmField val retryItems = LinkedHashSet<String>()
    @JvmField val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Preload queues by priority; sources that failed recently; sources already in the cache. */
    @JvmField val backgroundQueue = java.util.ArrayDeque<String>()
    @JvmField val visibleQueue = java.util.ArrayDeque<String>()
    @JvmField val eventQueue = java.util.ArrayDeque<String>()
    @JvmField val blocked = FailedSources()
    /**
     * Filled when a download succeeds or a file is found already cached; retryFromNetwork removes
     * its source again.
     */
    @JvmField val handled = LinkedHashSet<String>()

    /** Closed by [clear] when a room is entered, opened by the room's first video frame. */
    private var frameGateOpen = true

    /**
     * Both methods synchronize on the instance, so the map is never read and written at the same
     * time from two threads.
     */
    class FailedSources {
        private val failedAt = HashMap<String, Long>()

        /**
         * Example: a failure stored at t=1000 is still blocked at t=30000, but at t=61000 the
         * 60000 ms window has passed, so the entry is removed and false returned.
         */
        @Synchronized fun isBlocked(url: String): Boolean {
            val at = failedAt[url] ?: return false
            if (System.currentTimeMillis() - at < BLOCK_MILLIS) return true
            failedAt.remove(url)
            return false
        }

        @Synchronized fun block(url: String) {
            failedAt[url] = System.currentTimeMillis()
        }
    }

    /** The view gifts are drawn over; without one, plays are refused. Call on the handler thread. */
    fun attach(container: ViewGroup) {
        // Compared by identity: only a different container runs cleanup kind 1 and replaces the
        // reference, while attaching the same one again just clears stopped and pumps.
        if (containerRef?.get() !== container) {
            GiftCleanupTask(this, 1).run()
            containerRef = WeakReference(container)
        }
        stopped = false
        pump()
    }

    fun detach() {
        // Stopped is set last, so nothing queued afterwards can start until the next attach.
        reset()
        GiftCleanupTask(this, 1).run()
        containerRef = null
        stopped = true
    }

    fun play(url: String, count: Int, fullScreen: Boolean, callback: TaskCallback) {
        // The epoch is read when this call is made, not when the posted task runs.
        handler.post(GiftPlayTask(epoch, this, url, callback, count, fullScreen))
    }

    fun preload(urls: List<String>, priority: GiftPriority) {
        // The list is copied, so later changes the caller makes to it do not reach the posted
        // task.
        handler.post(DispatchTask(ArrayList(urls), this, priority, 11))
    }

    /** Ends the current play and empties the queue; downloads go on and fill the cache. */
    fun reset() {
        epoch++
        queue.clear()
        // Dropping the waiting items means a download finishing later only fills the cache and
        // starts nothing.
        pendingPlays.clear()
        current = null
        busy = false
        view?.let {
            it.stopAnimation()
            it.clear()
            it.visibility = View.GONE
        }
        animView?.let {
            it.stopPlay()
            it.visibility = View.GONE
        }
    }

    fun clear() {
        reset()
        // Unlike reset, this also keeps pump idle until gateFrameReadyEvents(true) is called.
        frameGateOpen = false
    }

    fun gateFrameReadyEvents(open: Boolean) {
        frameGateOpen = open
        // Closing the gate leaves a running animation alone and only stops new ones from starting.
        if (open) pump()
    }

    /** Starts the next queued item unless one is playing. */
    fun pump() {
        // Each pass either skips an item or sets busy, which ends the loop; an empty queue
        // returns.
        while (!busy && !stopped && frameGateOpen) {
            val item = queue.pollFirst() ?: return
            if (item.epoch != epoch) continue
            val container = containerRef?.get()
            if (container == null) {
                Log.w(TAG, "play skipped — no container source=${item.source}")
                continue
            }
            current = item
            busy = true
            val file = cacheFile(item.source)
            // A nonempty file is complete, because download writes to a .part file and renames it
            // only at the end.
            if (file.length() > 0L) {
                start(item, file, container)
            } else {
                pendingPlays.getOrPut(item.source) { ArrayList() }.add(item)
                // A source already downloading just gains a waiter; otherwise it moves to the
                // front of the event queue (any earlier copy removed) so it is fetched before
                // preloads.
                if (item.source !in pendingSources) {
                    eventQueue.remove(item.source)
                    eventQueue.addFirst(item.source)
                    scheduleNext()
                }
            }
        }
    }

    /** Starts downloads from the preload queues, highest priority first. */
    fun scheduleNext() {
        while (pendingCount < MAX_DOWNLOADS) {
            // Event sources go before visible ones, and visible before background; with two
            // downloads running the loop starts nothing.
            val url = eventQueue.pollFirst() ?: visibleQueue.pollFirst() ?: backgroundQueue.pollFirst() ?: return
            if (url in pendingSources) continue
            if (cacheFile(url).length() > 0L) {
                handled.add(url)
                continue
            }
            pendingSources.add(url)
            pendingCount++
            val job = scope.launch {
                val ok = download(url)
                @Suppress("UNCHECKED_CAST")
                val done = RemoveSourceContinuation(this@GiftManager, url, null) as suspend CoroutineScope.() -> Unit
                // The source leaves the pending set first, so a refetch its result asks for can start.
                withContext(Dispatchers.Main, done)
                // This runs after the continuation above has finished on the main thread.
                withContext(Dispatchers.Main) { onDownloaded(url, ok) }
            }
            activeItems[url] = job
            // The identity check keeps an older job's completion from removing a newer job started
            // for the same source.
            job.invokeOnCompletion { handler.post { if (activeItems[url] === job) activeItems.remove(url) } }
        }
    }

    private fun onDownloaded(url: String, ok: Boolean) {
        if (ok) handled.add(url) else blocked.block(url)
        val waiting = pendingPlays.remove(url) ?: return
        val item = current
        // Only the current item is started; when it is not among the waiters, the result only
        // fills the cache.
        if (item == null || item !in waiting) return
        val container = containerRef?.get()
        if (!ok || container == null) {
            failItem(this, item, if (ok) "no_container" else "download")
        } else {
            start(item, cacheFile(url), container)
        }
    }

    /** Drops the cached file and plays the item again from a fresh download. */
    fun retryFromNetwork(item: GiftPlayItem) {
        // Deleting the file makes pump see length zero and fetch again; the copy keeps its epoch,
        // goes to the queue front and counts one more retry.
        cacheFile(item.source).delete()
        handled.remove(item.source)
        retryItems.add(item.source)
        current = null
        busy = false
        queue.addFirst(GiftPlayItem(item.source, item.loops, item.fullScreen, item.epoch, item.cacheRetryCount + 1))
        pump()
    }

    private fun start(item: GiftPlayItem, file: File, container: ViewGroup) {
        // The player is chosen from the file's bytes, not from its URL.
        val type = if (isMp4(file)) AnimType.VAP else AnimType.SVGA
        when (type) {
            AnimType.VAP -> {
                // Each player view is created once and reused for later items.
                val av = animView ?: AnimView(appContext).also { animView = it }
                place(av, container, item.fullScreen)
                av.setLoop(item.loops)
                av.setAnimListener(object : IAnimListener {
                    override fun onVideoStart() {
                        Log.i(TAG, "playing vap source=${item.source} loops=${item.loops}")
                    }

                    override fun onVideoComplete() {
                        // Completion is handed to the handler with the item and view that were
                        // playing.
                        handler.post(DispatchTask(item, this@GiftManager, av, 13))
                    }

                    override fun onVideoDestroy() {}

                    override fun onFailed(errorType: Int, errorMsg: String?) {
                        handler.post(GiftDeferredTask(item, this@GiftManager, av, errorType, errorMsg ?: ""))
                    }
                })
                av.startPlay(file)
            }
            AnimType.SVGA -> {
                val iv = view ?: SVGAImageView(appContext).also { view = it }
                place(iv, container, item.fullScreen)
                iv.setLoops(item.loops)
                iv.setCallback(SvgaFinishCallback(this, item, iv))
                try {
                    // The epoch given to the parse callback and the error task is the one current
                    // when parsing began.
                    SVGAParser(appContext).decodeFromInputStream(FileInputStream(file), item.source, SvgaParseCallback(this, iv, epoch, item, item.source), true)
                } catch (e: Exception) {
                    handler.post(app.tasks.ParseErrorTask(epoch, this, item, item.source))
                }
            }
        }
    }

    private fun place(child: View, container: ViewGroup, fullScreen: Boolean) {
        val params = if (fullScreen) {
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        } else {
            // A half-screen gift spans the full width and half the container height, centred; a
            // 1920 px container gives 960 px.
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, container.height / 2, Gravity.CENTER)
        }
        val parent = child.parent as? ViewGroup
        // The view is moved only when its parent differs; otherwise only its layout params change.
        if (parent !== container) {
            parent?.removeView(child)
            container.addView(child, params)
        } else {
            child.layoutParams = params
        }
        child.visibility = View.VISIBLE
        child.bringToFront()
    }

    private fun isMp4(file: File): Boolean {
        val head = ByteArray(8)
        val read = runCatching { FileInputStream(file).use { it.read(head) } }.getOrDefault(-1)
        // MP4-family files carry "ftyp" at bytes 4 to 7, so they go to VAP; anything else,
        // including files under eight bytes or unreadable ones, goes to SVGA.
        return read == 8 && String(head, 4, 4, Charsets.US_ASCII) == "ftyp"
    }

    fun cacheFile(url: String): File {
        // The 40-character hex SHA-1 name gives each URL one fixed file name whatever its length
        // or characters.
        val digest = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
        val name = digest.joinToString("") { "%02x".format(it) }
        return File(File(appContext.cacheDir, "gift_cache"), name)
    }

    private fun download(url: String): Boolean {
        val target = cacheFile(url)
        val temp = File(target.parentFile, target.name + ".part")
        return try {
            target.parentFile?.mkdirs()
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            try {
                // A non-2xx status returns false at once; the finally block still disconnects.
                if (connection.responseCode !in 200..299) return false
                connection.inputStream.use { input -> temp.outputStream().use { input.copyTo(it) } }
            } finally {
                connection.disconnect()
            }
            // An empty body returns false and renames nothing.
            temp.length() > 0L && temp.renameTo(target)
        } catch (e: Exception) {
            Log.w(TAG, "gift download failed source=$url", e)
            temp.delete()
            false
        }
    }

    companion object {
        private const val TAG = "GiftManager"
        const val MAX_DOWNLOADS = 2
        private const val BLOCK_MILLIS = 60_000L

        /** The item could not be played: log it and move the queue on. */
        @JvmStatic
        fun failItem(manager: GiftManager, item: GiftPlayItem, reason: String) {
            // A failure reported for an item that is no longer current is ignored, so a stale
            // callback cannot end a newer play.
            if (manager.current !== item) return
            Log.w(TAG, "gift failed reason=$reason source=${item.source}")
            manager.current = null
            manager.busy = false
            manager.view?.visibility = View.GONE
            manager.animView?.visibility = View.GONE
            // Both views are hidden first, then the next queued item is tried.
            manager.pump()
        }
    }
}
