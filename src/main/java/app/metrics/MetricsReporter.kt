package app.metrics

import android.content.Context
import app.logging.BridgeLogger
import com.zb.live.sdk.LiveConfig
import java.util.UUID

/**
 * The SDK's event reporter: keeps the identity (user and merchant ids) and a stable device id,
 * and records tracked events with that identity. The most recent [MAX_EVENTS] events are kept.
 */
class MetricsReporter(context: Context, @JvmField val config: LiveConfig) {
    @Volatile @JvmField var userId: String = config.hostUid
    @Volatile @JvmField var merchantId: String = config.appId

    /** Random id made on first use and kept in the app's preferences. */
    @JvmField val deviceId: String = loadDeviceId(context.applicationContext)

    class Event(val name: String, val properties: Map<String, Any?>, val userId: String, val merchantId: String, val timeMs: Long)

    private val events = ArrayDeque<Event>()

    fun track(name: String, properties: Map<String, Any?>?) {
        val event = Event(name, properties.orEmpty().toMap(), userId, merchantId, System.currentTimeMillis())
        synchronized(events) {
            if (events.size == MAX_EVENTS) events.removeFirst()
            events.addLast(event)
        }
        BridgeLogger.debug("Metrics", "track $name user_id=${event.userId} props=${event.properties}")
    }

    fun recentEvents(): List<Event> = synchronized(events) { events.toList() }

    private companion object {
        const val MAX_EVENTS = 200

        fun loadDeviceId(context: Context): String {
            val prefs = context.getSharedPreferences("live_sdk_metrics", Context.MODE_PRIVATE)
            prefs.getString("device_id", null)?.let { return it }
            val id = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", id).apply()
            return id
        }
    }
}
