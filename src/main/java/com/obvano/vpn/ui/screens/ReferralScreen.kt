/*
 * Shows the referral screen. The device ID from DeviceIdManager is displayed as the user's promo
 * code, and a button copies a share message containing that ID to the clipboard. Referral
 * statistics from ReferralManager appear once they have loaded. The ID is read once per
 * composition, while stats and loading are Compose state that refreshStats updates from a
 * coroutine started by the initial LaunchedEffect. Leaving the screen is handled entirely by the
 * caller's onBack.
 */
package com.obvano.vpn.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvano.vpn.DeviceIdManager
import com.obvano.vpn.ReferralManager
import com.obvano.vpn.ReferralStats
import kotlinx.coroutines.launch

@Composable
fun ReferralScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // This is remembered without keys, so the ID is read once when the screen enters composition
    // and reused on every recomposition. The same value is both displayed and embedded in the
    // copied share text.
    val deviceId = remember { DeviceIdManager.getDeviceId(context) }
    // This stays null until the first fetch finishes. The stats card substitutes 0 for each field
    // while it is null, so a null result from getStats shows zeros rather than failing.
    var stats by remember { mutableStateOf<ReferralStats?>(null) }
    // This starts as true so the first frame already shows the spinner, before the effect has
    // launched the fetch.
    var loading by remember { mutableStateOf(true) }

    // The coroutine runs in the composition-bound scope, so leaving the screen cancels a pending
    // fetch. Setting loading before and after getStats is what switches the screen between spinner
    // and stats card.
    fun refreshStats() {
        scope.launch {
            loading = true
            stats = ReferralManager.getStats(context)
            loading = false
        }
    }

    // The Unit key makes this run once when the screen enters composition, not on recomposition.
    // This is the only place in the file that calls refreshStats.
    LaunchedEffect(Unit) { refreshStats() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0E1A)),
        contentAlignment = Alignment.TopStart
    ) {
        // verticalScroll comes before padding, so the 24dp padding sits inside the scrolled
        // content and moves with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(Modifier.height(32.dp))

            // Title
            Text(
                "🎁 Пригласить друга",
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Друг получает +3 дня, вы +5 дней",
                color = Color(0xFF7A8BA8),
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(32.dp))

            // Referral code
            Text("Ваш промокод", color = Color(0xFF7A8BA8), fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))

            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF15202B))
            ) {
                // The device ID is shown unformatted, so the promo code the user reads is exactly
                // the string inserted into the share message.
                Text(
                    text = deviceId,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                    color = Color(0xFF4A9EFF),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // The copy button below builds a multi-line message with deviceId embedded. It sets
            // that message as the primary clip, in plain text labelled "referral", which replaces
            // any previous clipboard content. It then shows a long toast confirming the copy.
            Spacer(Modifier.height(20.dp))

            // Copy button
            Button(
                onClick = {
                    val shareText = "Рекомендую Amnezia VPN Plus,\n" +
                        "📲 https://vpn-app.example\n" +
                        "🔑 Промокод: $deviceId\n" +
                        "Введи его в приложении после установки и получи +3 дня бесплатно!"
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText("referral", shareText)
                    )
                    Toast.makeText(context, "Скопировано! Отправьте другу", Toast.LENGTH_LONG).show()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4A9EFF))
            ) {
                Text("Скопировать", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }

            // While loading is true, only the spinner is rendered. After the fetch, the card shows
            // each stat or 0 when stats is null; for example, a null result reads as "Приглашено:
            // 0".
            Spacer(Modifier.height(32.dp))

            // Stats
            if (loading) {
                CircularProgressIndicator(color = Color(0xFF4A9EFF))
            } else {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF15202B))
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text("📊 Статистика", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        // referralCount and bonusDaysTotal are interpolated as they are, with no
                        // formatting. The second value is labelled in days.
                        Text(
                            "👥 Приглашено: ${stats?.referralCount ?: 0}",
                            color = Color(0xFFB0BEC5),
                            fontSize = 14.sp
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "🎁 Получено бонусов: ${stats?.bonusDaysTotal ?: 0} дней",
                            color = Color(0xFFB0BEC5),
                            fontSize = 14.sp
                        )
                    }
                }
            }

            // The back button only invokes onBack; this screen performs no navigation of its own.
            Spacer(Modifier.height(32.dp))

            // Back button
            TextButton(
                onClick = onBack,
                content = { Text("Назад", color = Color(0xFF90A4AE), fontSize = 14.sp) }
            )

            // The trailing spacer keeps the back button from sitting flush against the bottom of
            // the scrollable content.
            Spacer(Modifier.height(16.dp))
        }
    }
}
