package com.zb.live.sdk

/** The host tab the page asks to switch to, relative to the current one. */
enum class LiveTabDirection { NEXT, PREVIOUS }
