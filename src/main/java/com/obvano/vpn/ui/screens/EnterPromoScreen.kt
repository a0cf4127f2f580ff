/*
 * Shows a screen where the user types a friend's promo code and redeems it. Input is kept as
 * digits only in remembered state. Pressing the button launches a coroutine that calls
 * ReferralManager.applyPromo, with the applying flag set around the call. A success result shows a
 * toast with the granted days and navigates back through onBack. A failure shows the exception
 * message in a toast and leaves the screen open.
 */
package com.obvano.vpn.ui.screens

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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import kotlinx.coroutines.launch

@Composable
fun EnterPromoScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // This scope is tied to the composition, so a launched apply request is cancelled if the
    // screen leaves composition before it finishes.
    val scope = rememberCoroutineScope()
    val deviceId = remember { DeviceIdManager.getDeviceId(context) }

    // Example of the filter below: typing or pasting "12a3" stores "123", and a pasted run of 20
    // digits keeps only the first 15.
    var promoInput by remember { mutableStateOf("") }
    // True only while an apply request is running. It disables the button and swaps its label, so
    // a second tap cannot start a parallel request.
    var applying by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().background(Color(0xFF0A0E1A)), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(Modifier.height(64.dp))

            Text("🔑 Ввести промокод", color = androidx.compose.ui.graphics.Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Text(
                "Введите промокод друга и получите +3 дня бесплатно",
                color = androidx.compose.ui.graphics.Color(0xFF7A8BA8), fontSize = 14.sp, textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(32.dp))

            OutlinedTextField(
                value = promoInput,
                // Only digits are accepted, at most 15 of them
                onValueChange = { promoInput = it.filter { c -> c.isDigit() }.take(15) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Промокод") },
                placeholder = { Text("123456789") },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = androidx.compose.ui.graphics.Color.White,
                    unfocusedTextColor = androidx.compose.ui.graphics.Color.White,
                    focusedBorderColor = androidx.compose.ui.graphics.Color(0xFF4A9EFF),
                    unfocusedBorderColor = androidx.compose.ui.graphics.Color(0xFF2A3441),
                    focusedLabelColor = androidx.compose.ui.graphics.Color(0xFF4A9EFF),
                    unfocusedLabelColor = androidx.compose.ui.graphics.Color(0xFF7A8BA8)
                ),
                singleLine = true
            )

            Spacer(Modifier.height(20.dp))

            // The blank check in onClick repeats the enabled condition, so it shows its toast only
            // if a click somehow reaches a disabled button. It then returns without launching
            // anything.
            Button(
                onClick = {
                    if (promoInput.isBlank()) { Toast.makeText(context, "Введите промокод", Toast.LENGTH_SHORT).show(); return@Button }
                    scope.launch {
                        // Setting this before the call triggers a recomposition that disables the
                        // button and shows the checking label.
                        applying = true
                        val result = ReferralManager.applyPromo(context, promoInput)
                        // The flag is reset before the result is handled, so after a failure the
                        // button becomes usable again for a corrected code.
                        applying = false
                        // The success value is the number of days granted. For example, 3 is shown
                        // as "+3 дней".
                        result.onSuccess { days ->
                            Toast.makeText(context, "✅ Промокод активирован! +$days дней", Toast.LENGTH_LONG).show()
                            // Navigation happens only on success. A failed attempt keeps the user
                            // here with their input intact.
                            onBack()
                        }
                        // The error text comes straight from the exception's message, so
                        // applyPromo controls what the user reads.
                        result.onFailure { e ->
                            Toast.makeText(context, "❌ ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !applying && promoInput.isNotBlank(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = androidx.compose.ui.graphics.Color(0xFF4ADE80), disabledContainerColor = androidx.compose.ui.graphics.Color(0xFF2A3441))
            ) {
                Text(if (applying) "Проверка..." else "✅ Активировать", color = androidx.compose.ui.graphics.Color.White, fontSize = 16.sp)
            }

            Spacer(Modifier.height(16.dp))

            // This hint only informs the user. This screen does not check the one-time rule or the
            // seven-day window itself.
            Text(
                "💡 Ввести промокод можно только один раз, в течение 7 дней после установки",
                color = androidx.compose.ui.graphics.Color(0xFF4A5568), fontSize = 12.sp, textAlign = TextAlign.Center
            )

            Spacer(Modifier.weight(1f))

            // Going back here leaves without applying anything and keeps no typed input.
            TextButton(onClick = onBack) {
                Text("← Назад", color = androidx.compose.ui.graphics.Color(0xFF7A8BA8))
            }

            Spacer(Modifier.height(16.dp))
        }
    }
}
