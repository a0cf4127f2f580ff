/*
 * Stores the subscription URL in private SharedPreferences and downloads the subscription with
 * OkHttp, passing the body to XraySubscriptionParser and wrapping the outcome in a Result. init
 * must run first: until it does, the getter returns DEFAULT_URL and the setter does nothing. Each
 * fetch builds a new client that goes through the local Xray SOCKS port while XrayManager reports
 * it running, and connects directly otherwise.
 */
package com.obvano.vpn.data

import android.content.Context
import android.content.SharedPreferences

import com.obvano.vpn.AppLog
import com.obvano.vpn.XrayManager
import com.obvano.vpn.data.models.ServerProfile

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

object SubscriptionRepository {

    private const val PREFS_NAME = "obvano_prefs"
    private const val KEY_URL = "subscription_url"
    private const val DEFAULT_URL = "https://subscription.example/sub/PLACEHOLDER_TOKEN"
    private const val XRAY_SOCKS_PORT = 10808
    private const val TAG = "SubRepo"

    // Если системный DNS не отвечает, используется 1.1.1.1
    private val dns = object : Dns {
        // Any exception from the system resolver is caught and one fixed address is returned
        // instead, so OkHttp never sees a lookup failure from this resolver.
        override fun lookup(hostname: String): List<InetAddress> {
            return try { InetAddress.getAllByName(hostname).toList() }
            catch (e: Exception) { listOf(InetAddress.getByName("1.1.1.1")) }
        }
    }

    private var prefs: SharedPreferences? = null

    /**
     * The default is written only when the key is absent, so calling init again keeps a URL
     * already saved through setSubscriptionUrl.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs!!.contains(KEY_URL))
            prefs!!.edit().putString(KEY_URL, DEFAULT_URL).apply()
    }

    fun getSubscriptionUrl(): String = prefs?.getString(KEY_URL, DEFAULT_URL) ?: DEFAULT_URL
    fun setSubscriptionUrl(url: String) { prefs?.edit()?.putString(KEY_URL, url)?.apply() }

    /**
     * A new client is built for each fetch so the proxy choice follows the Xray state at that
     * moment; callTimeout limits the whole call to 45 s.
     */
    private fun buildClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .dns(dns)

        if (XrayManager.isRunning()) {
            AppLog.i(TAG, "Xray работает → SOCKS 127.0.0.1:$XRAY_SOCKS_PORT")
            builder.proxy(Proxy(Proxy.Type.SOCKS,
                InetSocketAddress("127.0.0.1", XRAY_SOCKS_PORT)))
        } else {
            AppLog.i(TAG, "Xray не запущен → напрямую")
        }
        return builder.build()
    }

    /**
     * The blocking execute runs on Dispatchers.IO, and use closes the response on every path. A
     * missing body becomes an empty string, which produces the "no profiles" failure; network and
     * URL errors are caught and returned as failures instead of being thrown.
     */
    suspend fun fetchSubscription(url: String): Result<List<ServerProfile>> =
        withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder().url(url)
                    .header("User-Agent", "ObvaNo/1.0")
                    .header("Accept", "application/json, text/plain, */*")
                    .build()

                buildClient().newCall(req).execute().use { resp ->
                    AppLog.i(TAG, "HTTP ${resp.code}")
                    if (!resp.isSuccessful) return@use Result.failure(Exception("HTTP ${resp.code}"))

                    val body = resp.body?.string() ?: ""
                    AppLog.i(TAG, "тело ${body.length} байт")

                    val profiles = XraySubscriptionParser.parseProfiles(body)
                    if (profiles.isEmpty()) Result.failure(Exception("Профили не найдены"))
                    else Result.success(profiles)
                }
            } catch (e: Exception) {
                AppLog.e(TAG, "fetch failed: ${e.message}", e)
                Result.failure(e)
            }
        }

    suspend fun refreshServers(
        context: Context,
        url: String
    ): Result<List<ServerProfile>> = fetchSubscription(url)
}
