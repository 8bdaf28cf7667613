package app.net

import okhttp3.OkHttpClient

/** Holds the OkHttp client that the H5 package store downloads with. */
class NetworkPackage(@JvmField val httpClient: OkHttpClient)
