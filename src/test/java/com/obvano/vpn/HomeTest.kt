package com.obvano.vpn

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HomeTest : AppTest() {

    private fun nextViewIntent(): Intent {
        var found: Intent? = null
        rule.waitUntil(10_000) {
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
                ?.also { found = it } != null
        }
        return found!!
    }

    @Test fun firstLaunchInitsThenNextLaunchTakesTheFastPath() {
        launchMain().use {
            rule.onNodeWithText("Загрузка…").assertExists()
            waitForHome()
            rule.onNodeWithText("🇩🇪 Германия").assertExists()
            rule.onNodeWithText("Доступна версия", substring = true).assertDoesNotExist()
        }
        val prefs = app.getSharedPreferences("obvano_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("servers_initialized", false))
        assertNotNull("device registered", runBlocking { ReferralManager.getStats(app) })

        launchMain().use {
            assertTrue(rule.onAllNodesWithText("Загрузка…").fetchSemanticsNodes().isEmpty())
            rule.onNodeWithText("🇩🇪 Германия").assertExists()
        }
    }

    @Test fun subscriptionLineFollowsTheHelper() {
        launchMain().use {
            waitForHome()
            waitForText("Подписка не активна · оплатите 110 ₽")
            helper.markPaid(deviceId, 30)
            rule.mainClock.advanceTimeBy(60_000)
            waitForText("Подписка активна · осталось 30 дн.")
        }
    }

    @Test fun payOpensThePaymentPage() {
        launchMain().use {
            waitForHome()
            rule.onNodeWithText("Оплатить").performClick()
            assertEquals(Uri.parse("${helper.url}/pay?device_id=$deviceId"), nextViewIntent().data)
        }
    }

    @Test fun paymentOrDownloadThatFailsIsToldToTheUser() {
        helper.offerVersion(2, "1.1", "new apk".toByteArray())
        launchMain().use {
            waitForHome()
            waitForText("Доступна версия 1.1")
            app.getSharedPreferences("obvano_prefs", Context.MODE_PRIVATE).edit().putString("helper_url", "http://127.0.0.1:1").commit()
            rule.onNodeWithText("Оплатить").performClick()
            rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Не удалось открыть оплату. Попробуйте позже." }

            helper.close()
            rule.onNodeWithText("Обновить").performClick()
            rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Не удалось скачать обновление" }
            assertEquals(null, generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW })
        }
    }

    @Test fun tapOnDeviceIdCopiesIt() {
        launchMain().use {
            waitForHome()
            val shown = DeviceIdManager.getFormattedId(app)
            rule.onNodeWithText("ID: $shown").performClick()
            val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
            assertEquals(shown, clip.getItemAt(0).text)
            assertEquals("ID скопирован", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test fun newerVersionIsDownloadedAndOpenedInTheInstaller() {
        val apk = "new apk".toByteArray()
        helper.offerVersion(2, "1.1", apk)
        launchMain().use {
            waitForHome()
            waitForText("Доступна версия 1.1")
            rule.onNodeWithText("Обновить").performClick()
            val install = nextViewIntent()
            val file = File(app.cacheDir, "updates/update.apk")
            assertEquals(FileProvider.getUriForFile(app, "com.obvano.vpn.fileprovider", file), install.data)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertArrayEquals(apk, file.readBytes())
        }
    }
}
