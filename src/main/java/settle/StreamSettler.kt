package settle

import live.player.LivePlayerController

/** The feed's settle step holds the player it promotes, binds and starts streams on. */
class StreamSettler(@JvmField val player: LivePlayerController)
