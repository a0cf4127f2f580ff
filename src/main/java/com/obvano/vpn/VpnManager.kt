/*
 * Keeps the VPN connection state as observable flows and drives ObvaNoService by sending it
 * CONNECT and DISCONNECT intents. start and stop set the state right away, to CONNECTING or IDLE.
 * The service later reports back through onServiceStarted, onServiceStopped and onServiceError,
 * which move the state to CONNECTED, IDLE or ERROR. Subscription fetch results are held in their
 * own flow until they are cleared. Because this is a singleton object, every collector sees the
 * same state.
 */
package com.obvano.vpn

import android.content.Context
import android.content.Intent
import android.util.Log

import com.obvano.vpn.data.models.ServerProfile

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Координатор VPN: управляет ObvaNoService и хранит состояние подключения.
 */
object VpnManager {

    private const val TAG = "VpnManager"

    enum class State { IDLE, CONNECTING, CONNECTED, ERROR }

    /**
     * Only this object writes the state. Outside code gets the read-only view below.
     */
    private val _state = MutableStateFlow(State.IDLE)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    // ── Результат загрузки подписки ───────────────────────────────────────
    sealed class SubscriptionResult {
        data class Success(val profiles: List<ServerProfile>) : SubscriptionResult()
        data class Failure(val message: String) : SubscriptionResult()
    }

    /**
     * null means no fetch result is pending. StateFlow replays its latest value to new collectors,
     * so a result stays visible until clearSubscriptionResult resets it.
     */
    private val _subscriptionResult = MutableStateFlow<SubscriptionResult?>(null)
    val subscriptionResult: StateFlow<SubscriptionResult?> = _subscriptionResult.asStateFlow()

    /** Сохраняет результат загрузки подписки. */
    internal fun onSubscriptionFetched(result: SubscriptionResult) {
        _subscriptionResult.value = result
    }

    /** Сбрасывает результат подписки. */
    fun clearSubscriptionResult() { _subscriptionResult.value = null }

    /**
     * Запускает VPN через ObvaNoService.
     * rawJson — raw Xray JSON конфиг.
     */
    fun start(context: Context, rawJson: String) {
        // Repeated start calls are ignored while a connection is being set up or is up, so this
        // method sends no second CONNECT intent in that window.
        if (_state.value == State.CONNECTED || _state.value == State.CONNECTING) return
        // A config shorter than 10 characters, such as "{}", is rejected without touching the
        // service.
        if (rawJson.isBlank() || rawJson.length < 10) {
            _state.value = State.ERROR
            _lastError.value = "Пустой конфиг профиля"
            return
        }

        _state.value = State.CONNECTING
        _lastError.value = null

        val intent = Intent(context, ObvaNoService::class.java).apply {
            action = "com.obvano.vpn.CONNECT"
            putExtra("json", rawJson)
        }
        try {
            // Success here only means the intent was delivered. CONNECTED is set later, by
            // onServiceStarted.
            context.startService(intent)
        } catch (t: Throwable) {
            Log.e(TAG, "startService failed", t)
            _state.value = State.ERROR
            _lastError.value = "startService: ${t.message}"
        }
    }

    fun stop(context: Context) {
        try {
            val i = Intent(context, ObvaNoService::class.java).apply {
                action = "com.obvano.vpn.DISCONNECT"
            }
            context.startService(i)
        } catch (t: Throwable) {
            Log.e(TAG, "stop", t)
        }
        // State goes back to IDLE even when sending the DISCONNECT intent failed.
        _state.value = State.IDLE
        _lastError.value = null
    }

    internal fun onServiceStarted() {
        _state.value = State.CONNECTED
        Log.i(TAG, "VPN CONNECTED")
    }

    /** The service has stopped the VPN on its own (notification, revoke, expiry). */
    internal fun onServiceStopped() {
        _state.value = State.IDLE
        Log.i(TAG, "VPN STOPPED")
    }

    internal fun onServiceError(msg: String) {
        _state.value = State.ERROR
        _lastError.value = msg
    }
}
