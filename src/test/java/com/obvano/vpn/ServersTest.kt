package com.obvano.vpn

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obvano.vpn.ui.viewmodel.ServersViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ServersTest : AppTest() {

    private fun openServers(current: String) {
        rule.onNodeWithText(current).performClick()
        rule.onNodeWithText("Профили").assertExists()
    }

    @Test fun listRefreshSelectAndBack() {
        launchMain().use { scenario ->
            waitForHome()
            ServersViewModel(app).let { restarted ->
                val restored = restarted.selectedProfile.value!!
                assertTrue(restored.servers.isNotEmpty())
                assertEquals(restarted.getProfiles().single { it.remarks == restored.remarks }.servers, restored.servers)
            }
            openServers("🇩🇪 Германия")
            listOf("Германия", "Нидерланды", "Финляндия").forEach { rule.onNodeWithText(it).assertExists() }
            rule.onNode(hasText("Германия") and hasContentDescription("Selected")).assertExists()

            rule.onNodeWithContentDescription("Refresh").performClick()
            waitForText("✅ Обновлено: 3 профилей")
            rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Refresh").fetchSemanticsNodes().isNotEmpty() }
            app.getSharedPreferences("obvano_prefs", 0).edit().putString("subscription_url", "${helper.url}/missing").commit()
            rule.onNodeWithContentDescription("Refresh").performClick()
            waitForText("❌ Не удалось обновить: HTTP 404")
            rule.onNodeWithText("Финляндия").assertExists()

            rule.onNodeWithText("Нидерланды").performClick()
            rule.onNodeWithText("🇳🇱 Нидерланды").assertExists()

            openServers("🇳🇱 Нидерланды")
            rule.onNodeWithContentDescription("Back").performClick()
            rule.onNodeWithText("Оплатить").assertExists()

            openServers("🇳🇱 Нидерланды")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText("Оплатить").assertExists()
        }
        launchMain().use {
            rule.onNodeWithText("🇳🇱 Нидерланды").assertExists()
        }
    }

    @Test fun pingMeasuresEveryProfile() {
        launchMain().use {
            waitForHome()
            openServers("🇩🇪 Германия")
            rule.onNodeWithText("Пинг").performClick()
            rule.waitUntil(10_000) {
                rule.onAllNodesWithText(" ms", substring = true).fetchSemanticsNodes().size == 2 &&
                    rule.onAllNodesWithText("…").fetchSemanticsNodes().isEmpty()
            }
            rule.onNode(hasText("Германия") and hasText(" ms", substring = true)).assertExists()
            rule.onNode(hasText("Нидерланды") and hasText(" ms", substring = true)).assertExists()
            rule.onNode(hasText("Финляндия") and hasText("—")).assertExists()
        }
    }
}
