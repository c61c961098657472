/*
 * Builds a new OkHttp client on every call, with 15-second connect and 60-second read timeouts and
 * SecureDns resolution.
 */
package com.norletia.pro.livetv

import com.norletia.pro.net.SecureDns
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object LiveTvHttpClient : () -> okhttp3.OkHttpClient {
    override fun invoke() = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .dns(SecureDns.dns)
        .build()
}
