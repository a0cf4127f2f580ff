/*
 * Keeps the server-list screen's state: the cached subscription profiles, the user's selected
 * profile, and flags and messages for refreshes and availability checks, each exposed as a
 * read-only StateFlow. On construction it reloads the profile list and the selected profile from
 * shared preferences, so the UI has data before any network call. refreshSubscription fetches
 * through SubscriptionRepository, persists non-empty results and falls back to the cache on
 * timeout or failure. checkAllAvailability marks every row, then streams per-profile ping results
 * from AvailabilityChecker into the current list, matching rows by their rawJson string.
 */
package com.obvano.vpn.ui.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obvano.vpn.AvailabilityChecker
import com.obvano.vpn.data.SubscriptionRepository
import com.obvano.vpn.data.models.ServerConfig
import com.obvano.vpn.data.models.ServerProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

 class ServersViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Ping values of zero or more are measured results; checkAllAvailability treats any ping >= 0
     * as available.
     */
    companion object {
        /** Sentinel ping value: server is unreachable. */
        const val PING_UNAVAILABLE = -1
        /** Sentinel ping value: check in progress for this row. */
        const val PING_CHECKING = -2
    }

    /**
     * Two keys live in this file: "profiles_cache" for the whole list and "selected_profile_json"
     * for the chosen profile.
     */
    private val prefs = app.getSharedPreferences("obvano_prefs", Context.MODE_PRIVATE)

    private val _uiState = MutableStateFlow<ServersUiState>(ServersUiState.Idle)
    val uiState: StateFlow<ServersUiState> = _uiState.asStateFlow()

    private val _selectedProfile = MutableStateFlow<ServerProfile?>(null)
    val selectedProfile: StateFlow<ServerProfile?> = _selectedProfile.asStateFlow()

    // True while a refresh request is in-flight.
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    // One-shot feedback message after manual refresh (Snackbar-like).
    private val _refreshMessage = MutableStateFlow<String?>(null)
    val refreshMessage: StateFlow<String?> = _refreshMessage.asStateFlow()

    // True while availability check is running.
    private val _isChecking = MutableStateFlow(false)
    val isChecking: StateFlow<Boolean> = _isChecking.asStateFlow()



    init {
        // Restore profiles from disk immediately so VPN connects even offline.
        val cached = loadProfilesFromPrefs()
        // An empty or unreadable cache leaves the state Idle, so getProfiles returns an empty list
        // until a refresh succeeds.
        if (cached.isNotEmpty()) {
            _uiState.value = ServersUiState.Success(cached)
        }
        // Restore last selected profile so VPN tab works offline with no reload needed.
        val saved = loadSelectedProfileFromPrefs()
        if (saved != null) {
            Log.i("ServersVM", "restored selected profile: ${saved.remarks}")
            _selectedProfile.value = saved
        }
    }

    /**
     * Fetches fresh configs from the subscription endpoint.
     *
     * Suspends for the entire duration of the refresh. After completion a
     * transient feedback message is emitted so the caller can show a
     * Toast/Snackbar.
     */
    suspend fun refreshSubscription() {
        val url = SubscriptionRepository.getSubscriptionUrl()
        // The blank-URL check runs before the in-flight guard, so this message is set even while
        // another refresh is running.
        if (url.isBlank()) {
            _refreshMessage.value = "URL подписки не задан"
            return
        }

        // A second call that arrives while the flag is true returns at once without touching the
        // message.
        if (_isRefreshing.value) return  // guard against double-tap race
        _isRefreshing.value = true
        // Clears any earlier message so the UI does not show a result from a previous refresh
        // while this one runs.
        _refreshMessage.value = null

        try {
            // Hard timeout: 90s safety net.
            val resultOrNull = withTimeoutOrNull(90_000L) {
                SubscriptionRepository.refreshServers(getApplication(), url)
            }
            // withTimeoutOrNull returns null only when the 90-second limit is hit; a finished call
            // yields a Result handled in the else branch.
            if (resultOrNull == null) {
                // Refresh call itself hung — show cached profiles so app stays usable offline.
                val cached = loadProfilesFromPrefs()
                // If the cache is empty the current state is left as it was rather than reset.
                if (cached.isNotEmpty()) {
                    _uiState.value = ServersUiState.Success(cached)
                }
                _refreshMessage.value = "❌ Таймаут: сайт не отвечает"
            } else {
                resultOrNull.fold(
                    onSuccess = { profiles ->
                        if (profiles.isNotEmpty()) {
                            // Saving happens only for a non-empty result, so an empty reply from
                            // the server never overwrites a usable cache.
                            saveProfilesToPrefs(profiles)
                            // This replaces the list outright, so ping and availability values
                            // from an earlier check are not carried over to the new profiles.
                            _uiState.value = ServersUiState.Success(profiles)
                            _refreshMessage.value = "✅ Обновлено: ${profiles.size} профилей"
                            // Auto-select first profile if nothing is selected yet
                            if (_selectedProfile.value == null) {
                                // An existing selection is kept even if the new list no longer
                                // contains an equal profile.
                                selectProfile(profiles.first())
                            }
                        } else {
                            // The UI state is deliberately left unchanged here, keeping whatever
                            // list was shown.
                            _refreshMessage.value = "⚠️ Сайт вернул пустой список"
                        }
                    },
                    onFailure = { e ->
                        // KEEP existing profiles — never wipe them on network failure.
                        val cached = loadProfilesFromPrefs()
                        if (cached.isNotEmpty()) {
                            _uiState.value = ServersUiState.Success(cached)
                        }
                        _refreshMessage.value =
                            "❌ Не удалось обновить: ${e.message ?: "ошибка"}"
                    },
                )
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown so coroutine cancellation still propagates; without this the Throwable
            // branch below would swallow it and report it as an error.
            throw e
        } catch (e: Throwable) {
            _refreshMessage.value = "❌ Ошибка: ${e.message ?: "неизвестно"}"
        } finally {
            // ALWAYS reset — no matter what failed.
            _isRefreshing.value = false
        }
    }

    /** Clear the one-shot feedback message after the UI consumed it. */
    fun clearRefreshMessage() {
        _refreshMessage.value = null
    }

    /** Select (or change) the active profile and persist it. */
    fun selectProfile(profile: ServerProfile) {
        // Updates the in-memory flow first, then persists; a failed save is silently ignored, so
        // the selection still applies for this session.
        _selectedProfile.value = profile
        saveSelectedProfileToPrefs(profile)
    }

    fun getProfiles(): List<ServerProfile> {
        // Any state other than Success, such as Idle, gives an empty list, which makes
        // checkAllAvailability a no-op.
        return (_uiState.value as? ServersUiState.Success)?.profiles ?: emptyList()
    }

    /**
     * Запустить проверку доступности ВСЕХ профилей.
     *
     * Сценарий:
     *   1. Берём профили (нет профилей → no-op).
     *   2. Сразу же map'им их в PING_CHECKING (показываем "…" на всех строках).
     *   3. Для каждого профиля берём host:port из его rawJson.
     *   4. Результаты собираем из потока — они появляются на UI
     *      ПО ОДНОМУ, по мере поступления.
     *
     * Пока проверка идёт, повторный запуск игнорируется (isChecking = true).
     */
    fun checkAllAvailability() {
        // The flag is only read and set on the calling thread before launch, so repeated taps
        // while a check streams are ignored.
        if (_isChecking.value) {
            android.util.Log.i("ServersVM", "already checking, skip")
            return
        }
        val profiles = getProfiles()
        if (profiles.isEmpty()) return

        _isChecking.value = true
        android.util.Log.i("ServersVM", "checkAllAvailability: ${profiles.size} profiles (streaming)")

        // 1) Сразу помечаем все строки как «проверяем»; a row with no host:port to check is
        // marked unavailable at once.
        val marked = profiles.map {
            // The same parseTarget used below decides the mark, so every row left at PING_CHECKING
            // has a matching target in the streaming list.
            if (parseTarget(it.rawJson) != null) it.copy(ping = PING_CHECKING) else it.copy(available = false, ping = PING_UNAVAILABLE)
        }
        _uiState.value = ServersUiState.Success(marked)

        // 2) rawJson → HOST ИЗ ПРОФИЛЯ (не localhost!) + порт
        val targets = profiles.mapNotNull { profile ->
            val target = parseTarget(profile.rawJson)
            if (target == null) android.util.Log.w("ServersVM", "no target for ${profile.remarks}")
            // Pairs each target with the profile's rawJson, which serves as the key for matching
            // results back to rows.
            target?.let { profile.rawJson to it }
        }

        // 3) Запускаем STREAMING чек — результат по одному
        viewModelScope.launch {
            try {
                AvailabilityChecker.checkStreaming(targets).collect { (rawJson, ping) ->
                    val current = _uiState.value as? ServersUiState.Success ?: return@collect
                    val updated = current.profiles.map { p ->
                        if (p.rawJson == rawJson) {
                            // For example, ping 120 gives available = true, ping 120;
                            // PING_UNAVAILABLE (-1) gives available = false.
                            p.copy(available = ping >= 0, ping = ping)
                        } else {
                            p
                        }
                    }
                    _uiState.value = ServersUiState.Success(updated)
                }
                android.util.Log.i("ServersVM", "checkAllAvailability: done")
            } catch (t: Throwable) {
                // Errors from the stream are only logged; rows not yet reached keep the
                // PING_CHECKING marker.
                android.util.Log.e("ServersVM", "checkAllAvailability failed: ${t.message}", t)
            } finally {
                // Reset in finally so a failed or completed stream always allows the next check.
                _isChecking.value = false
            }
        }
    }

    /**
     * Парсит host:port из Xray JSON: outbounds[0].settings.vnext[0] (vless/vmess)
     * или outbounds[0].settings.servers[0] (trojan/shadowsocks).
     * Возвращает null если не получилось.
     */
    private fun parseTarget(rawJson: String): Pair<String, Int>? {
        return try {
            val obj = org.json.JSONObject(rawJson)
            // Only the first outbound is examined; later outbounds are ignored even if they carry
            // an address.
            val out = obj.optJSONArray("outbounds") ?: return null
            if (out.length() == 0) return null
            val first = out.getJSONObject(0)
            val protocol = first.optString("protocol", "")
            // vless/vmess: settings.vnext[0].address/port
            if (protocol == "vless" || protocol == "vmess") {
                val vnext = first.optJSONObject("settings")?.optJSONArray("vnext")
                // Example:
                // {"outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"host1","port":8443}]}}]}
                // yields ("host1", 8443); with no port key it yields ("host1", 443).
                val v0 = vnext?.optJSONObject(0) ?: return null
                val addr = v0.optString("address", "")
                val port = v0.optInt("port", 443)
                if (addr.isBlank()) return null
                return addr to port
            }
            // trojan/ss: settings.servers[0].address/port
            if (protocol == "trojan" || protocol == "shadowsocks") {
                val server = first.optJSONObject("settings")?.optJSONArray("servers")?.optJSONObject(0) ?: return null
                val addr = server.optString("address", "")
                val port = server.optInt("port", 443)
                if (addr.isBlank()) return null
                return addr to port
            }
            // Any other protocol, or a missing protocol field, has no known address location and
            // gives null.
            null
        } catch (t: Throwable) {
            android.util.Log.e("ServersVM", "parseTarget failed: ${t.message}")
            null
        }
    }

    // ── persistence (selected profile) ─────────────────────────────────────────

    private fun saveSelectedProfileToPrefs(profile: ServerProfile) {
        try {
            // Ping and availability are not stored, so a restored selection gets whatever defaults
            // ServerProfile's constructor supplies.
            val obj = org.json.JSONObject().apply {
                put("remarks", profile.remarks)
                put("flag", profile.flag)
                put("label", profile.label)
                put("rawJson", profile.rawJson)
                put("servers", com.obvano.vpn.data.ProfileCache.serversToJson(profile.servers))
            }
            // apply() queues the write in the background; a process kill right after could lose
            // it.
            prefs.edit().putString("selected_profile_json", obj.toString()).apply()
        } catch (_: Throwable) {}
    }

    private fun loadSelectedProfileFromPrefs(): ServerProfile? {
        return try {
            // No saved selection returns null, leaving the selection empty until a refresh
            // auto-selects one.
            val raw = prefs.getString("selected_profile_json", null) ?: return null
            val o = org.json.JSONObject(raw)
            // A missing or non-array "servers" value yields a profile with an empty server list
            // instead of failing.
            val sa = o.optJSONArray("servers") ?: org.json.JSONArray()
            val servers = mutableListOf<ServerConfig>()
            for (j in 0 until sa.length()) {
                val s = sa.getJSONObject(j)
                servers.add(ServerConfig(
                    remarks = s.optString("remarks"),
                    id = s.optString("id"),
                    address = s.optString("address"),
                    port = s.optInt("port"),
                    protocol = s.optString("protocol"),
                    network = s.optString("network"),
                    security = s.optString("security"),
                    sni = s.optString("sni"),
                    publicKey = s.optString("publicKey"),
                    shortId = s.optString("shortId"),
                    fingerprint = s.optString("fingerprint"),
                    path = s.optString("path"),
                    mode = s.optString("mode"),
                ))
            }
            ServerProfile(
                remarks = o.optString("remarks"),
                flag = o.optString("flag"),
                label = o.optString("label"),
                servers = servers,
                rawJson = o.optString("rawJson"),
            )
        } catch (e: Exception) {
            android.util.Log.e("ServersVM", "loadSelectedProfile: ${e.message}")
            null
        }
    }

    // ── persistence ────────────────────────────────────────────────────────────

    private fun saveProfilesToPrefs(profiles: List<ServerProfile>) {
        try {
            // Writes the same field names that loadProfilesFromPrefs reads back, so renaming a key
            // here needs the matching change there.
            val arr = org.json.JSONArray()
            for (p in profiles) {
                val obj = org.json.JSONObject()
                obj.put("remarks", p.remarks)
                obj.put("flag", p.flag)
                obj.put("label", p.label)
                obj.put("rawJson", p.rawJson)
                val sa = org.json.JSONArray()
                for (s in p.servers) {
                    val so = org.json.JSONObject()
                    so.put("remarks", s.remarks)
                    so.put("id", s.id)
                    so.put("address", s.address)
                    so.put("port", s.port)
                    so.put("protocol", s.protocol)
                    so.put("network", s.network)
                    so.put("security", s.security)
                    so.put("sni", s.sni)
                    so.put("publicKey", s.publicKey)
                    so.put("shortId", s.shortId)
                    so.put("fingerprint", s.fingerprint)
                    so.put("path", s.path)
                    so.put("mode", s.mode)
                    sa.put(so)
                }
                obj.put("servers", sa)
                arr.put(obj)
            }
            // The whole list is written as one JSON string, replacing the previous cache entirely.
            prefs.edit().putString("profiles_cache", arr.toString()).apply()
        } catch (_: Throwable) {}
    }

    private fun loadProfilesFromPrefs(): List<ServerProfile> {
        return try {
            // No cache key means an empty list, which callers treat as "nothing cached".
            val raw = prefs.getString("profiles_cache", null) ?: return emptyList()
            val arr = org.json.JSONArray(raw)
            val result = mutableListOf<ServerProfile>()
            for (i in 0 until arr.length()) {
                // getJSONObject throws on a non-object entry, which sends the whole load to the
                // catch below.
                val o = arr.getJSONObject(i)
                val sa = o.optJSONArray("servers") ?: org.json.JSONArray()
                val servers = mutableListOf<ServerConfig>()
                for (j in 0 until sa.length()) {
                    val s = sa.getJSONObject(j)
                    servers.add(ServerConfig(
                        remarks = s.optString("remarks"),
                        id = s.optString("id"),
                        address = s.optString("address"),
                        port = s.optInt("port"),
                        protocol = s.optString("protocol"),
                        network = s.optString("network"),
                        security = s.optString("security"),
                        sni = s.optString("sni"),
                        publicKey = s.optString("publicKey"),
                        shortId = s.optString("shortId"),
                        fingerprint = s.optString("fingerprint"),
                        path = s.optString("path"),
                        mode = s.optString("mode"),
                    ))
                }
                result.add(ServerProfile(
                    remarks = o.optString("remarks"),
                    flag = o.optString("flag"),
                    label = o.optString("label"),
                    servers = servers,
                    rawJson = o.optString("rawJson"),
                ))
            }
            result
        } catch (_: Throwable) {
            // Any error discards the entire cache rather than returning the profiles parsed so
            // far.
            emptyList()
        }
    }
}
