package app.bridge

/** The bridge dispatcher is [BridgeHost]; Kotlin callers name it BridgeDispatcher. */
typealias BridgeDispatcher = BridgeHost
