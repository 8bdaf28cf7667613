package app.net

import android.net.Network

/** The current default network; the holder itself is the lock for reading and writing it. */
class NetworkHolder(@JvmField @Volatile var network: Network?)
