/*
 * Hosts the whole app UI. The activity does its one-time setup (battery-optimization prompt,
 * logging, subscription repository, Xray manager) before calling setContent. ObvaNoApp switches
 * between four screens using a local state value. On launch it either takes a fast path, when
 * prefs mark the servers as initialized and cached profiles exist, or it runs registration retries
 * and a subscription refresh in parallel under a loading overlay. The profile selected in
 * ServersViewModel drives the connection: connecting first obtains VpnService consent, and a
 * profile change while connected restarts VpnManager with the new JSON.
 */
package com.obvano.vpn

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import com.obvano.vpn.data.SubscriptionRepository
import android.app.Activity
import android.net.VpnService
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obvano.vpn.ui.screens.EnterPromoScreen
import com.obvano.vpn.ui.screens.HomeScreen
import com.obvano.vpn.ui.screens.ReferralScreen
import com.obvano.vpn.ui.screens.ServersScreen
import com.obvano.vpn.ui.viewmodel.ServersViewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Один раз при первом запуске просим пользователя отключить battery optimization
        // для приложения.
        requestIgnoreBatteryOptimizations()

        // AppLog, SubscriptionRepository and XrayManager are initialized before setContent, so
        // they are set up before ObvaNoApp first composes; the getDeviceId result is discarded
        // here.
        AppLog.init(applicationContext)
        DeviceIdManager.getDeviceId(applicationContext)

        SubscriptionRepository.init(applicationContext)

        XrayManager.init(applicationContext)

        setContent {
            ObvaNoApp()
        }
    }

    /** Показывает системный диалог «Разрешить приложению работать в фоне без ограничений».
     *  Вызывается один раз — дальнейший запрос не покажется после ответа. */
    private fun requestIgnoreBatteryOptimizations() {
        // The whole body is wrapped in a try, so a failing system call or a failed startActivity
        // only logs a warning and onCreate carries on.
        try {
            val prefs = getSharedPreferences("obvano_prefs", MODE_PRIVATE)
            // The flag gets set on every path (already granted, dialog shown, or failure), so the
            // prompt is tried at most once until the prefs are cleared.
            if (prefs.getBoolean("battery_opt_requested", false)) {
                Log.i("MainActivity", "battery opt already requested, skip")
                return
            }
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                prefs.edit().putBoolean("battery_opt_requested", true).apply()
                Log.i("MainActivity", "battery opt already granted")
                return
            }
            // The flag is saved before startActivity, so a user who dismisses the dialog without
            // answering is not asked again.
            prefs.edit().putBoolean("battery_opt_requested", true).apply()
            val intent = Intent().apply {
                action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
            Log.i("MainActivity", "battery opt dialog shown")
        } catch (t: Throwable) {
            // Если показать экран не удалось — просто логируем
            Log.w("MainActivity", "battery opt request failed: ${t.message}")
            // В любом случае помечаем что спросили, чтобы не беспокоить в следующий раз
            try {
                // A second failure here is swallowed on purpose, so this method can never throw
                // out of onCreate.
                getSharedPreferences("obvano_prefs", MODE_PRIVATE)
                    .edit().putBoolean("battery_opt_requested", true).apply()
            } catch (_: Throwable) {}
        }
    }
}

@Composable
fun ObvaNoApp() {
    // viewModel() scopes ServersViewModel to the activity, so it survives recomposition and
    // configuration changes, and the same instance is passed to ServersScreen below.
    val viewModel: ServersViewModel = viewModel()
    val context = LocalContext.current
    var currentScreen by remember { mutableStateOf<Screen>(Screen.Home) }
    // Экран загрузки показываем, пока серверы ещё ни разу не были инициализированы,
    // а в LaunchedEffect читаем prefs и решаем
    val initialPrefs = context.getSharedPreferences("obvano_prefs", android.content.Context.MODE_PRIVATE)
    // Seeded once from the prefs flag: when initialization already happened, the overlay starts
    // hidden; otherwise it shows until the launch effect sets this to false.
    var isInitializing by remember {
        mutableStateOf(!initialPrefs.getBoolean("servers_initialized", false))
    }
    val selectedProfile by viewModel.selectedProfile.collectAsState()
    val vpnState by VpnManager.state.collectAsState()

    // Ошибки VPN — берём напрямую из VpnManager (например, ошибка запуска сервиса)
    val vpnLastError by VpnManager.lastError.collectAsState()

    // Параллельная инициализация: register и загрузка серверов — одновременно
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once for as long as ObvaNoApp stays in composition; prefs
        // are read again here instead of reusing initialPrefs.
        val prefs = context.getSharedPreferences("obvano_prefs", android.content.Context.MODE_PRIVATE)
        val alreadyInitialized = prefs.getBoolean("servers_initialized", false)

        // === БЫСТРЫЙ СТАРТ: уже инициализировано + профили в кэше ===
        // Только register + checkStatus (без загрузки серверов)
        val hasCachedProfiles = viewModel.getProfiles().isNotEmpty()
        // The fast path needs both the flag and a non-empty cache. If the flag is set but the
        // cache is empty, the full path below runs while the overlay stays hidden, because
        // isInitializing was seeded from the flag alone.
        if (alreadyInitialized && hasCachedProfiles) {
            android.util.Log.i("ObvaNoApp", "fast start: only register + checkStatus")

            // Фоновый register
            launch {
                // Registration runs as a child of the effect's scope and nothing waits for it, so
                // its result is ignored and the screen is released right away.
                PaymentManager.register(context)
            }

            // checkStatus
            try { PaymentManager.checkStatus(context) } catch (t: Throwable) {}

            // Auto-select первого профиля (только если не выбран)
            try {
                val profiles = viewModel.getProfiles()
                // A profile is auto-selected only when none is selected, so a choice the view
                // model already holds is kept.
                if (viewModel.selectedProfile.value == null && profiles.isNotEmpty()) {
                    viewModel.selectProfile(profiles.first())
                }
            } catch (t: Throwable) {}

            // Готово — ЭКРАН СРАЗУ!
            isInitializing = false
            android.util.Log.i("ObvaNoApp", "fast start complete")
            // Returning here means the full initialization below never runs on a fast start.
            return@LaunchedEffect
        }

        // === ПОЛНАЯ ИНИЦИАЛИЗАЦИЯ (первый запуск) ===
        android.util.Log.i("ObvaNoApp", "slow start: full init")
        // coroutineScope suspends until both child jobs finish, so the auto-select code after it
        // runs only once registration and refresh have succeeded or given up.
        kotlinx.coroutines.coroutineScope {
            // 1) Фоновый register
            val registerJob = launch {
                var ok = false
                var tries = 0
                // At most 12 attempts, with a 3 s pause after each failure except the last. The
                // worst case is about 11 × 3 = 33 s plus call time before the overlay can clear,
                // because the scope waits for this job.
                while (!ok && tries < 12) {
                    tries++
                    ok = PaymentManager.register(context)
                    if (!ok) kotlinx.coroutines.delay(3_000)
                }
                android.util.Log.i("ObvaNoApp", "register done: $ok (attempts=$tries)")
            }

            // 2) Фоновый refresh серверов (если ещё не инициализировано)
            val refreshJob = launch {
                try {
                    // The flag is written only after refreshSubscription returns normally. If it
                    // throws, the catch below only logs, and the next launch takes the full path
                    // again.
                    if (!alreadyInitialized || !hasCachedProfiles) {
                        android.util.Log.i("ObvaNoApp", "refresh servers (first time)")
                        viewModel.refreshSubscription()
                        prefs.edit().putBoolean("servers_initialized", true).apply()
                    } else {
                        android.util.Log.i("ObvaNoApp", "skip refresh: cache=${viewModel.getProfiles().size}")
                    }
                } catch (t: Throwable) {
                    android.util.Log.e("ObvaNoApp", "refreshSubscription failed: ${t.message}", t)
                }
            }

            // Both jobs already run at the same time; these joins only wait for both to finish
            // before the scope exits.
            registerJob.join()
            refreshJob.join()

        }

        android.util.Log.i("ObvaNoApp", "stopping ByeDPI")

        // Auto-select первого профиля — даже если refreshSubscription упал
        try {
            // This runs even if the refresh failed, so any profiles that are already cached still
            // get a default selection.
            val profiles = viewModel.getProfiles()
            if (viewModel.selectedProfile.value == null && profiles.isNotEmpty()) {
                viewModel.selectProfile(profiles.first())
                android.util.Log.i("ObvaNoApp", "auto-selected: ${profiles.first().remarks}")
            }
        } catch (t: Throwable) {
            android.util.Log.e("ObvaNoApp", "auto-select failed: ${t.message}", t)
        }
        // A 500 ms pause keeps the overlay up briefly after the work is done, before
        // isInitializing turns false.
        kotlinx.coroutines.delay(500)

        // Инициализация завершена
        isInitializing = false
        android.util.Log.i("ObvaNoApp", "initialization complete")
    }

    // При смене профиля: если VPN подключен — переподключиться к новому серверу
    LaunchedEffect(selectedProfile) {
        // Keyed on selectedProfile, so this runs again on every selection change, including the
        // first value set by auto-select. A null profile does nothing.
        val prof = selectedProfile ?: return@LaunchedEffect
        // A reconnect happens only from CONNECTED. Any other state just logs and leaves VpnManager
        // alone, so the next connect uses the new profile.
        if (VpnManager.state.value == VpnManager.State.CONNECTED) {
            android.util.Log.i("ObvaNoApp", "profile changed → reconnecting to ${prof.remarks}")
            VpnManager.stop(context)
            // The 1 s delay separates stop from start. If the profile changes again during the
            // delay, Compose cancels this effect and starts it over with the newer profile.
            kotlinx.coroutines.delay(1000)
            VpnManager.start(context, prof.rawJson)
        } else {
            android.util.Log.i("ObvaNoApp", "profile selected: ${prof.remarks} (VPN not connected)")
        }
    }

    // Back is intercepted only away from Home and returns there; on Home the system handles Back
    // as usual.
    BackHandler(enabled = currentScreen != Screen.Home) {
        currentScreen = Screen.Home
    }

    // Launcher для запроса VPN-разрешения
    val vpnPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The callback prefers the view model's current value over the one captured at
            // composition, and falls back to the captured value if that is null. A non-OK result
            // does nothing.
            val prof = viewModel.selectedProfile.value ?: selectedProfile
            prof?.rawJson?.let { json ->
                VpnManager.start(context, json)
            }
        }
    }

    fun requestConnect() {
        val prof = viewModel.selectedProfile.value ?: selectedProfile
        // With no profile selected, nothing starts; the problem is reported through
        // VpnManager.onServiceError instead.
        if (prof == null) {
            android.util.Log.w("ObvaNoApp", "requestConnect: профиль не выбран")
            VpnManager.onServiceError("Профиль не выбран")
            return
        }
        android.util.Log.i("ObvaNoApp", "requestConnect: профиль=${prof.remarks}, json=${prof.rawJson.length}")
        // VpnService.prepare returns null once the app holds VPN consent. Otherwise its intent is
        // launched, and start happens in the launcher callback only on RESULT_OK.
        val prep = VpnService.prepare(context)
        if (prep != null) {
            vpnPermissionLauncher.launch(prep)
        } else {
            prof.rawJson.let { json -> VpnManager.start(context, json) }
        }
    }

    fun requestDisconnect() {
        VpnManager.stop(context)
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Each non-Home screen returns to Home through onBack. Picking a server in ServersScreen
        // also selects it in the view model, which fires the reconnect effect above.
        when (currentScreen) {
            is Screen.Home -> HomeScreen(
                onServersClick = { currentScreen = Screen.Servers },
                onReferralClick = { currentScreen = Screen.Referral },
                onEnterPromoClick = { currentScreen = Screen.EnterPromo },
                onSelectedProfile = selectedProfile,
                vpnState = vpnState,
                vpnError = vpnLastError,
                onConnect = { requestConnect() },
                onDisconnect = { requestDisconnect() }
            )
            is Screen.Servers -> ServersScreen(
                onBack = { currentScreen = Screen.Home },
                onProfileSelected = { profile ->
                    viewModel.selectProfile(profile)
                    currentScreen = Screen.Home
                },
                viewModel = viewModel
            )
            is Screen.Referral -> ReferralScreen(
                onBack = { currentScreen = Screen.Home }
            )
            is Screen.EnterPromo -> EnterPromoScreen(
                onBack = { currentScreen = Screen.Home }
            )
        }

        // ЭКРАН ЗАГРУЗКИ ПОВЕРХ ВСЕГО ИНТЕРФЕЙСА
        if (isInitializing) {
            // Drawn after the screen in the same Box, so it sits on top; the background with alpha
            // 0xEE dims the UI beneath.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xEE0A0E1A)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(64.dp),
                        color = Color(0xFF4A9EFF),
                        strokeWidth = 4.dp
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Text(
                        "Загрузка…",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "Подключаемся к серверу\nи загружаем список",
                        color = Color(0xFF7A8BA8),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
