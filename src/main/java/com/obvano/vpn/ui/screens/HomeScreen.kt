/*
 * Draws the main VPN screen in Jetpack Compose: a connect button, the chosen server profile,
 * connection and subscription status, corner buttons for payment, invitations, promo codes and the
 * device ID, and an update banner when one is found. HomeScreen gets the VPN state, error and
 * selected profile from its caller and reports taps back through callbacks. It reads subscription
 * status itself, from PaymentManager's status flow and stored values. LaunchedEffect blocks run
 * the side work: a per-second connection timer keyed on the connected state, a one-off promo
 * eligibility lookup, and an update check followed by a status refresh every 60 seconds that stops
 * the VPN once the subscription is not activated. The private composables below only render what
 * they are given, and formatElapsed turns the timer's seconds into clock text.
 */
package com.obvano.vpn.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvano.vpn.DeviceIdManager
import com.obvano.vpn.PaymentManager
import com.obvano.vpn.R
import com.obvano.vpn.ReferralManager
import com.obvano.vpn.UpdateChecker
import com.obvano.vpn.VpnManager
import com.obvano.vpn.data.models.ServerProfile
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The caller owns vpnState, vpnError and the selected profile, and recomposes this screen when
 * they change. onSelectedProfile is a value, not a callback. onConnect and onDisconnect are
 * reached only through onConnectClick, which first checks the subscription and the profile
 * selection.
 */
@Composable
fun HomeScreen(
    onServersClick: () -> Unit,
    onReferralClick: () -> Unit = {},
    onEnterPromoClick: () -> Unit = {},
    onSelectedProfile: ServerProfile? = null,
    vpnState: VpnManager.State = VpnManager.State.IDLE,
    vpnError: String? = null,
    onConnect: () -> Unit = {},
    onDisconnect: () -> Unit = {}
) {
    // Only CONNECTED and CONNECTING are told apart. Every other State value, IDLE included, counts
    // as neither and is shown as disconnected unless vpnError is set.
    val isConnected = vpnState == VpnManager.State.CONNECTED
    val isConnecting = vpnState == VpnManager.State.CONNECTING
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Computed once through remember, so the ID shown and the ID copied stay the same while the
    // screen is in the composition.
    val deviceIdFormatted = remember { DeviceIdManager.getFormattedId(context) }

    // ✅ Таймер времени подключения
    var elapsedSeconds by remember { mutableLongStateOf(0L) }
    // Keyed on isConnected, so the effect restarts on each change. Leaving CONNECTED cancels the
    // loop and resets to zero; entering it starts a fresh count. The loop measures from a fixed
    // start time instead of adding one per tick, so a late tick does not make it drift: after 65
    // seconds connected, elapsedSeconds is 65.
    LaunchedEffect(isConnected) {
        if (!isConnected) {
            elapsedSeconds = 0L
        } else {
            val start = System.currentTimeMillis()
            while (true) {
                // Integer division truncates, so 1999 ms gives 1 and 999 ms gives 0. ConnectButton
                // hides the timer at zero, so the text appears only after the first full second.
                elapsedSeconds = (System.currentTimeMillis() - start) / 1000
                delay(1000)
            }
        }
    }

    // ✅ Live статус подписки
    val status by PaymentManager.statusFlow.collectAsState()
    // The flow value wins when present. While the flow still holds null, the stored activation
    // flag and day count from PaymentManager are used instead.
    val isActive = status?.active ?: PaymentManager.isActivated(context)
    val daysLeft = status?.daysLeft ?: PaymentManager.getDaysLeft(context)
    // paying disables the payment button while startPayment runs, so repeated taps cannot launch
    // overlapping calls.
    var paying by remember { mutableStateOf(false) }
    var canEnterPromo by remember { mutableStateOf(false) }

    // Runs once each time the screen enters the composition. Any failure, or a null stats result,
    // leaves canEnterPromo false, so the promo button stays hidden.
    LaunchedEffect(Unit) {
        try {
            val stats = ReferralManager.getStats(context)
            canEnterPromo = stats?.canApplyPromo ?: false
        } catch (_: Throwable) { }
    }

    var updateInfo by remember { mutableStateOf<UpdateChecker.VersionInfo?>(null) }
    var downloading by remember { mutableStateOf(false) }

    // ✅ При открытии экрана — проверка обновления и полный статус подписки
    LaunchedEffect(Unit) {
        // A failed update check is swallowed so it cannot skip the status refresh and the expiry
        // loop below. updateInfo then stays null and no banner is shown.
        try {
            updateInfo = UpdateChecker.checkForUpdate(context)
        } catch (_: Exception) {}
        PaymentManager.checkStatus(context)

        // Каждые 60 секунд обновляем статус — чтобы ловить просроченную подписку
        while (true) {
            // Checked before each wait, so the first check follows the initial checkStatus at once
            // and later ones lag each refresh by up to 60 seconds. It reads VpnManager.state
            // directly rather than the vpnState parameter, because this effect is keyed on Unit
            // and would only see the value captured at launch.
            if (!PaymentManager.isActivated(context) && VpnManager.state.value == VpnManager.State.CONNECTED) {
                VpnManager.stop(context)
            }
            delay(60_000)
            PaymentManager.checkStatus(context)
        }
    }

    // Keyed on the error text, so each new non-null message shows one snackbar and null shows
    // nothing. The same message repeated does not retrigger. A different error cancels the effect,
    // and the snackbar being shown with it.
    LaunchedEffect(vpnError) {
        vpnError?.let { error ->
            snackbarHostState.showSnackbar("❌ $error")
        }
    }

    // ✅ Обработчик нажатия кнопки подключения
    val onConnectClick: () -> Unit = {
        if (!isActive) {
            // Order of checks: an inactive subscription stops every action here, disconnecting
            // included. Otherwise a tap while idle connects only when a profile is chosen, and any
            // other state goes to onDisconnect. CONNECTING would also reach onDisconnect, but
            // ConnectButton disables clicks while connecting.
            scope.launch { snackbarHostState.showSnackbar("Подписка не активна") }
        } else if (!isConnected && !isConnecting) {
            if (onSelectedProfile == null) {
                scope.launch { snackbarHostState.showSnackbar("Выберите профиль") }
            } else {
                onConnect()
            }
        } else {
            onDisconnect()
        }
    }

    // The gradient Box is the root so the transparent Scaffold shows it through. The buttons and
    // banner after Scaffold are later siblings, so they draw above its content and are placed with
    // align inside this Box.
    Box(
        modifier = Modifier.fillMaxSize().background(
            brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                colors = listOf(
                    com.obvano.vpn.ui.theme.backgroundDarkTop,
                    com.obvano.vpn.ui.theme.backgroundDarkMid,
                    com.obvano.vpn.ui.theme.backgroundDarkBottom
                )
            )
        )
    ) {
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = androidx.compose.ui.graphics.Color.Transparent
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Заголовок
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "Amnezia VPN Plus",
                    style = MaterialTheme.typography.headlineLarge.copy(
                        brush = androidx.compose.ui.graphics.Brush.horizontalGradient(
                            colors = listOf(
                                com.obvano.vpn.ui.theme.accentBlue,
                                com.obvano.vpn.ui.theme.accentIndigo
                            )
                        )
                    ),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (-0.5).sp
                )

                Spacer(modifier = Modifier.height(20.dp))

                // Карточка профиля
                ProfileCard(
                    selectedProfile = onSelectedProfile,
                    onClick = onServersClick
                )

                Spacer(modifier = Modifier.height(40.dp))

                // ✅ Главная кнопка подключения
                ConnectButton(
                    isConnected = isConnected,
                    isConnecting = isConnecting,
                    isActive = isActive,
                    elapsedSeconds = elapsedSeconds,
                    onClick = onConnectClick
                )

                Spacer(modifier = Modifier.height(20.dp))

                StatusIndicator(
                    isConnected = isConnected,
                    isConnecting = isConnecting,
                    error = vpnError
                )

                Spacer(modifier = Modifier.height(16.dp))

                // Статус подписки
                SubscriptionStatus(isActive = isActive, daysLeft = daysLeft)
            }
        }

        // ── Кнопка "Оплатить" — слева сверху ──
        Button(
            onClick = {
                scope.launch {
                    // Set inside the coroutine and reset in finally, so the button comes back even
                    // when startPayment throws or the coroutine is cancelled as the screen leaves.
                    paying = true
                    try {
                        PaymentManager.startPayment(context)
                    } finally {
                        paying = false
                    }
                }
            },
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 12.dp, top = 24.dp),
            enabled = !paying,
            shape = RoundedCornerShape(20.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = com.obvano.vpn.ui.theme.accentBlue
            ),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
        ) {
            // Shows an ellipsis while paying, the same flag that disables the button.
            Text(
                text = if (paying) "..." else "Оплатить",
                color = androidx.compose.ui.graphics.Color.White,
                fontSize = 13.sp
            )
        }

        // A top padding of 76 dp stacks this button below the payment button, which sits at 24 dp.
        Button(
            onClick = onReferralClick,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 12.dp, top = 76.dp),
            shape = RoundedCornerShape(20.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = androidx.compose.ui.graphics.Color(0xFF4ADE80),
                contentColor = androidx.compose.ui.graphics.Color.White
            ),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
        ) {
            Text(text = "Пригласить", fontSize = 13.sp)
        }

        // ── Device ID (копирование по тапу) ──
        Text(
            text = "ID: ${deviceIdFormatted}",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 24.dp, end = 16.dp)
                .clickable {
                    // Copies the formatted ID exactly as displayed, under the clip label
                    // device_id, then confirms with a short toast.
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("device_id", deviceIdFormatted))
                    Toast.makeText(context, "ID скопирован", Toast.LENGTH_SHORT).show()
                },
            color = com.obvano.vpn.ui.theme.textMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )

        // Shown only after the referral lookup reports canApplyPromo. The 48 dp top padding puts
        // it under the device ID text in the same corner.
        if (canEnterPromo) {
            Button(
                onClick = onEnterPromoClick,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 48.dp, end = 12.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = androidx.compose.ui.graphics.Color(0xFF4ADE80),
                    contentColor = androidx.compose.ui.graphics.Color.White
                ),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
            ) {
                Text(text = "Промокод", fontSize = 12.sp)
            }
        }

        // Баннер обновления
        updateInfo?.let { info ->
            UpdateBanner(
                info = info,
                downloading = downloading,
                onClick = {
                    scope.launch {
                        // Same pattern as paying: downloading disables the banner button until
                        // downloadAndInstall returns or fails. updateInfo is read again inside the
                        // coroutine, so nothing starts if it has become null.
                        downloading = true
                        try {
                            updateInfo?.let { UpdateChecker.downloadAndInstall(context, it) }
                        } finally {
                            downloading = false
                        }
                    }
                },
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp)
            )
        }
    }
}

/**
 * Chooses text and color from isActive alone. daysLeft appears only when the subscription is
 * active, so an active status with 0 days reads as zero days left.
 */
@Composable
private fun SubscriptionStatus(isActive: Boolean, daysLeft: Int) {
    val text = if (isActive) "✅ Подписка активна · осталось $daysLeft дн." else "❌ Подписка не активна · оплатите 110 ₽"
    Text(
        text = text,
        color = if (isActive) com.obvano.vpn.ui.theme.accentGreen else com.obvano.vpn.ui.theme.accentRed,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium
    )
}

/**
 * Shows the selected profile's flag and display name, falling back to a globe and a not-selected
 * label when selectedProfile is null. The whole row is the click target. shadow comes before clip
 * so the shadow is drawn outside the rounded clip instead of being cut off by it.
 */
@Composable
private fun ProfileCard(
    selectedProfile: ServerProfile?,
    onClick: () -> Unit
) {
    val profileName = selectedProfile?.displayName ?: "Профиль не выбран"
    val profileFlag = selectedProfile?.flag ?: "🌐"

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 6.dp, shape = RoundedCornerShape(12.dp), spotColor = Color.Black, ambientColor = Color.Black)
            .clip(RoundedCornerShape(12.dp))
            .background(
                brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                    listOf(
                        Color(0xFF1E3A8A).copy(alpha = 0.5f),
                        Color(0xFF0F172A).copy(alpha = 0.5f)
                    )
                )
            )
            .clickable(onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color(0xFF1E3A8A).copy(alpha = 0.7f)),
            contentAlignment = Alignment.Center
        ) {
            Text(text = profileFlag, fontSize = 24.sp)
        }

        Spacer(modifier = Modifier.size(14.dp))

        // weight(1f) gives the name all leftover width, which keeps the chevron at the right edge
        // however long the name is.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = profileName,
                color = com.obvano.vpn.ui.theme.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        Text(
            text = "›",
            color = com.obvano.vpn.ui.theme.textSecondary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Light
        )
    }
}

// ✅ Кнопка подключения — PNG-кнопки
// с градиентным кольцом вокруг + таймер времени
@Composable
private fun ConnectButton(
    isConnected: Boolean,
    isConnecting: Boolean,
    isActive: Boolean,
    elapsedSeconds: Long,
    onClick: () -> Unit
) {
    // The sweep list ends with the color it starts with, so the ring shows no seam where the sweep
    // wraps around.
    val ringGradient = androidx.compose.ui.graphics.Brush.sweepGradient(
        colors = listOf(
            Color(0xFF3B82F6),
            Color(0xFF3B82F6),
            Color(0xFF6366F1),
            Color(0xFF8B5CF6),
            Color(0xFFEF4444),
            Color(0xFF8B5CF6),
            Color(0xFF6366F1),
            Color(0xFF3B82F6)
        )
    )

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // The 224 dp ring sits behind the 220 dp clickable circle. Its 1 dp border is drawn inside
        // the larger box, leaving a thin gap between ring and image.
        Box(
            modifier = Modifier
                .size(224.dp)
                .border(width = 1.dp, brush = ringGradient, shape = CircleShape)
        )

        // Clicks are disabled only while connecting, so onConnectClick never receives a tap
        // mid-connection. The clip makes both the ripple and the touch area round.
        Box(
            modifier = Modifier
                .size(220.dp)
                .clip(CircleShape)
                .clickable(enabled = !isConnecting, onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            // Only two images exist: the off image serves both idle and connecting, and only the
            // content description tells the connecting case apart.
            Image(
                painter = painterResource(
                    if (isConnected) R.drawable.ic_power_on else R.drawable.ic_power_off
                ),
                contentDescription = if (isConnected) "Disconnect" else if (isConnecting) "Connecting" else "Connect",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )

            // Hidden at zero. That covers both the reset after disconnecting and the first second
            // after connecting.
            if (isConnected && elapsedSeconds > 0) {
                Text(
                    text = formatElapsed(elapsedSeconds),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.5.sp,
                    modifier = Modifier.padding(top = 70.dp)
                )
            }
        }
    }
}

@Composable
private fun StatusIndicator(
    isConnected: Boolean,
    isConnecting: Boolean,
    error: String?
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An error outranks every state, so the unavailable label shows whenever the caller passes
        // a non-null error, whatever isConnected and isConnecting say. The chosen color is used
        // for both the dot and the text.
        val (color, text) = when {
            error != null -> com.obvano.vpn.ui.theme.accentRed to "Сервер недоступен"
            isConnecting -> com.obvano.vpn.ui.theme.textMuted to "Подключение…"
            isConnected -> com.obvano.vpn.ui.theme.accentGreen to "Подключено"
            else -> com.obvano.vpn.ui.theme.textSecondary to "Отключено"
        }

        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color)
        )

        Spacer(modifier = Modifier.size(8.dp))

        Text(
            text = text,
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Renders the version name from info and forwards the tap; the download itself runs in HomeScreen,
 * which passes downloading to disable the button meanwhile. The Card takes the caller's modifier
 * so HomeScreen can pin it to the bottom with padding.
 */
@Composable
private fun UpdateBanner(
    info: UpdateChecker.VersionInfo,
    downloading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = androidx.compose.ui.graphics.Color(0xFF1E3A8A)
        )
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("🎁", fontSize = 26.sp)
            Spacer(modifier = Modifier.size(10.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Доступна версия ${info.versionName}",
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    "Нажмите, чтобы обновить",
                    color = com.obvano.vpn.ui.theme.textSecondary,
                    fontSize = 12.sp
                )
            }
            Spacer(modifier = Modifier.size(8.dp))
            Button(
                onClick = onClick,
                enabled = !downloading,
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = com.obvano.vpn.ui.theme.accentBlue,
                    contentColor = androidx.compose.ui.graphics.Color.White
                ),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
            ) {
                Text(
                    if (downloading) "..." else "Обновить",
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 13.sp
                )
            }
        }
    }
}

/**
 * Splits seconds into zero-padded hours, minutes and seconds: 3725 gives 01:02:05. Hours do not
 * wrap at 24, so 90000 gives 25:00:00, and above 99 hours the field grows wider.
 */
private fun formatElapsed(seconds: Long): String {
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    return "%02d:%02d:%02d".format(h, m, s)
}
