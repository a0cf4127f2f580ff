package com.obvano.vpn

import android.content.ClipboardManager
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ReferralTest : AppTest() {

    private fun actAs(androidId: String): String {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        return deviceId
    }

    @Test fun referralScreenShowsCodeCopiesShareTextAndStats() {
        val referrer = actAs("device-a")
        runBlocking { PaymentManager.register(app) }
        actAs("device-b")
        runBlocking {
            PaymentManager.register(app)
            assertTrue(ReferralManager.applyPromo(app, referrer).isSuccess)
        }
        actAs("device-a")
        launchMain().use {
            waitForHome()
            rule.onNodeWithText("Пригласить").performClick()
            rule.onNodeWithText(referrer).assertExists()
            waitForText("Приглашено: 1")
            rule.onNodeWithText("🎁 Получено бонусов: 5 дней").assertExists()
            rule.onNodeWithText("Скопировать").performClick()
            val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
            assertTrue(clip.getItemAt(0).text.contains("🔑 Промокод: $referrer"))
            assertEquals("Скопировано! Отправьте другу", ShadowToast.getTextOfLatestToast())
            rule.onNodeWithText("Назад").performScrollTo().performClick()
            rule.onNodeWithText("Оплатить").assertExists()
        }
    }

    @Test fun promoFromASecondDeviceIsAppliedAndErrorsAreShown() {
        val referrer = actAs("device-a")
        runBlocking { PaymentManager.register(app) }
        val friend = actAs("device-b")
        launchMain().use {
            waitForHome()
            waitForText("Промокод")
            rule.onNodeWithText("Промокод").performClick()
            val field = rule.onNode(hasSetTextAction())
            rule.onNodeWithText("✅ Активировать").assertIsNotEnabled()
            field.performTextInput("12ab3")
            field.assertTextEquals("Промокод", "123")
            field.performTextReplacement("1234567890123456789")
            field.assertTextEquals("Промокод", "123456789012345")

            field.performTextReplacement(friend)
            rule.onNodeWithText("✅ Активировать").performClick()
            rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "❌ Нельзя ввести свой промокод" }

            field.performTextReplacement(referrer)
            rule.onNodeWithText("✅ Активировать").performClick()
            rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "✅ Промокод активирован! +3 дней" }
            rule.onNodeWithText("Оплатить").assertExists()
        }
        assertEquals(false, runBlocking { ReferralManager.getStats(app) }!!.canApplyPromo)
    }
}
