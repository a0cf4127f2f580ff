package com.obvano.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Проверка доступности серверов.
 * Ping каждого сервера отдаётся по мере готовности — UI обновляется в реальном времени.
 *
 * Использует XrayManager.measurePing().
 */
object AvailabilityChecker {
    private const val TAG = "AvailCheck"
    private const val TEST_URL = "https://www.youtube.com/generate_204" // URL для real ping

    /**
     * Параллельно проверяет все серверы.
     * Каждый результат отдаётся через Flow ОТДЕЛЬНО — UI обновляется для каждой карточки.
     */
    fun checkStreaming(input: List<Pair<String, Pair<String, Int>>>): Flow<Pair<String, Int>> = channelFlow {
        // Each server gets its own IO coroutine, so results arrive in completion order, not input
        // order. The flow completes only after every launched child has sent.
        input.forEach { (url, _) ->
            launch(Dispatchers.IO) {
                val ping = try {
                    XrayManager.measurePing(url, TEST_URL)
                } catch (e: Throwable) {
                    // A failed measurement becomes -1 for that url instead of cancelling the other
                    // checks.
                    AppLog.e(TAG, "measurePing failed: ${e.message}")
                    -1
                }
                AppLog.i(TAG, "stream result: ping=$ping")
                send(url to ping)
            }
        }
    }

}
