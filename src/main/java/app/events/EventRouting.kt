package app.events

/** Where an IM event is addressed: its "target" entry, or "" for the page's own channel. */
object EventRouting {
    @JvmStatic
    fun targetOf(data: Map<String, Any?>): String = data["target"]?.toString().orEmpty()
}
