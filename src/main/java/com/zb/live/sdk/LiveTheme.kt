package com.zb.live.sdk

/** The container's colour theme; LIGHT opens [LiveContainerLightActivity]. */
enum class LiveTheme { LIGHT, DARK }
