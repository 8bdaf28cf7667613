package com.zb.live.sdk

import app.bridge.DomainPoolEnvironments
import app.live.capture.AssertionSource

/**
 * 直播嵌入 SDK 的配置。
 *
 * 只有 [appId] / [hostUid] 两个必填参数；[debuggable] 为 true 时走测试环境接口与资源地址。
 */
data class LiveConfig(
    /** 应用 ID（必填）。 */
    val appId: String,
    /** 宿主侧用户 ID（必填）。 */
    val hostUid: String,
    /** 接口密钥，默认为空。 */
    val appSecret: String = "",
    /** 是否为调试构建；true 走测试环境接口，默认 false。 */
    val debuggable: Boolean = false,
    /** 种子域名，可为空。 */
    val seedDomain: String? = null,
    /** 登录断言提供者，可为空。 */
    val loginAssertionProvider: AssertionSource? = null,
    /** 登录来源地址。 */
    val loginOrigin: String = "https://h5-sdk.example",
) {
    /**
     * 接口域名：仅当 [debuggable]=true 时返回测试环境接口，否则留空。
     */
    val apiBaseUrl: String
        get() = if (debuggable) DomainPoolEnvironments.testApiBaseUrl else ""

    /**
     * 固定资源地址：仅当 [debuggable]=true 时返回测试资源地址，否则为 null。
     */
    internal val fixedResourceBaseUrl: String?
        get() = if (debuggable) DomainPoolEnvironments.testResourceBaseUrl else null

    /** Feed 播放器 engine 跨 pager 复用开关，固定开启。 */
    val feedPagerEngineReuse: Boolean
        get() = DEFAULT_FEED_PAGER_ENGINE_REUSE

    /** Feed pager 空闲预加载时长（毫秒），固定 200ms。 */
    val feedPagerIdlePreloadMs: Long
        get() = DEFAULT_FEED_PAGER_IDLE_PRELOAD_MS

    /** Feed 进房无缝切换开关，固定开启。 */
    val seamlessEnter: Boolean
        get() = DEFAULT_SEAMLESS_ENTER

    /**
     * The feed getters return these constants directly, so no constructor argument can change
     * them. Data class equals, hashCode and copy only use primary-constructor properties, so they
     * ignore every value derived here.
     */
    companion object {
        /** 测试环境接口域名（仅 [LiveConfig.debuggable]=true 时使用）。 */
        const val TEST_API_BASE_URL = "https://api-test.example"

        /** 测试环境资源地址（仅 [LiveConfig.debuggable]=true 时使用）。 */
        const val TEST_RESOURCE_BASE_URL = "https://cdn.example"

        /** Feed pager 空闲预加载时长默认值（毫秒）。 */
        const val DEFAULT_FEED_PAGER_IDLE_PRELOAD_MS = 200L

        /** Feed Pager engine 跨 pager 复用默认开。 */
        const val DEFAULT_FEED_PAGER_ENGINE_REUSE = true

        /** Feed 进房无缝切换默认开。 */
        const val DEFAULT_SEAMLESS_ENTER = true
    }
}
