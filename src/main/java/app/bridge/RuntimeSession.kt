package app.bridge

/** SdkRuntime's name for the session of one runtime generation. */
typealias RuntimeSession = ImRuntimeSession
