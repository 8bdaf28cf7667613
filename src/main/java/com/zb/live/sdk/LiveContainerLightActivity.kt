package com.zb.live.sdk

/** The container activity for [LiveTheme.LIGHT]; it differs only in its window theme (manifest). */
class LiveContainerLightActivity : LiveContainerActivity()
