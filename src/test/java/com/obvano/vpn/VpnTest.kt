package com.obvano.vpn

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

class VpnTest : AppTest() {

    private val prefs get() = app.getSharedPreferences("obvano_prefs", Context.MODE_PRIVATE)
    private val profiles get() = com.obvano.vpn.data.XraySubscriptionParser.parseProfiles(
        java.io.File(com.obvano.vpn.stubs.HelperServer.PROFILES).readText().replace("HELPER_PORT", helper.url.substringAfterLast(':'))
    )

    /** The host's part: runs the service for the next intent the app started. */
    private fun runService(): ObvaNoService =
        Robolectric.buildService(ObvaNoService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()

    private fun paidHome(): ActivityScenario<MainActivity> {
        helper.markPaid(deviceId, 30)
        return launchMain().also { waitForHome(); waitForText("Подписка активна") }
    }

    /** Home's connect button, the consent answered as the user would, then the service run as the host would. */
    private fun connectFromHome(scenario: ActivityScenario<MainActivity>): ObvaNoService {
        rule.onNodeWithContentDescription("Connect").performClick()
        scenario.onActivity { a ->
            val consent = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null)
        }
        val service = runService()
        rule.waitUntil(10_000) { VpnManager.state.value == VpnManager.State.CONNECTED }
        return service
    }

    /** The service as the system starts it for a CONNECT intent, once the app knows the device is paid. */
    private fun connectedService(): ObvaNoService {
        runBlocking { PaymentManager.register(app) }
        val connect = Intent(app, ObvaNoService::class.java).setAction(ObvaNoService.ACTION_CONNECT)
            .putExtra(ObvaNoService.EXTRA_JSON, profiles.first().rawJson)
        return Robolectric.buildService(ObvaNoService::class.java, connect).create().startCommand(0, 1).get()
            .also { rule.waitUntil(10_000) { VpnManager.state.value == VpnManager.State.CONNECTED } }
    }

    @Test fun connectFromHomeThenDisconnect() {
        paidHome().use { scenario ->
            val service = connectFromHome(scenario)
            rule.onNodeWithText("Подключено").assertExists()
            assertTrue(XrayManager.isRunning())
            assertTrue(prefs.getBoolean("vpn_was_connected", false))
            rule.mainClock.advanceTimeBy(1_500)
            Thread.sleep(1_100)
            rule.mainClock.advanceTimeBy(1_500)
            waitForText("00:00:0")

            rule.onNodeWithContentDescription("Disconnect").performClick()
            service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
            waitForText("Отключено")
            assertFalse(XrayManager.isRunning())
            assertFalse(prefs.getBoolean("vpn_was_connected", true))
        }
    }

    @Test fun notificationDisconnectActionStopsTheVpn() {
        paidHome().use { scenario ->
            val service = connectFromHome(scenario)
            val nm = app.getSystemService(NotificationManager::class.java)
            val action = shadowOf(nm).allNotifications.single().actions.single { it.title == "Отключить" }
            service.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 2)
            assertFalse(XrayManager.isRunning())
            assertFalse(prefs.getBoolean("vpn_was_connected", true))
            assertTrue(shadowOf(service).isStoppedBySelf)
            waitForText("Отключено")
            rule.onNodeWithContentDescription("Connect").assertExists()
            connectFromHome(scenario)
            rule.onNodeWithText("Подключено").assertExists()
        }
    }

    @Test fun unpaidConnectIsRefusedOnHomeAndByTheService() {
        launchMain().use {
            waitForHome()
            rule.onNodeWithContentDescription("Connect").performClick()
            waitForText("Подписка не активна")
            assertEquals(null, shadowOf(app).peekNextStartedService())
        }
        VpnManager.start(app, profiles.first().rawJson)
        val service = runService()
        assertEquals("Подписка не активна. Оплатите 110 ₽.", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(XrayManager.isRunning())
    }

    @Test fun withoutProfileConnectAsksToChooseOne() {
        prefs.edit().putString("subscription_url", "${helper.url}/missing").commit()
        paidHome().use {
            rule.onNodeWithContentDescription("Connect").performClick()
            waitForText("Выберите профиль")
        }
    }

    @Test fun configsThatCannotRunEndInErrorOnHomeSnackbar() {
        paidHome().use {
            VpnManager.start(app, " ")
            assertEquals(VpnManager.State.ERROR, VpnManager.state.value)
            waitForText("❌ Пустой конфиг профиля")
            assertEquals(null, shadowOf(app).peekNextStartedService())

            VpnManager.start(app, """{"remarks": "broken", "outbounds": []}""")
            runService()
            rule.waitUntil(10_000) { VpnManager.state.value == VpnManager.State.ERROR }
            waitForText("❌ Сервер недоступен. Выберите другой профиль.")
            assertFalse(XrayManager.isRunning())
        }
    }

    @Test fun expiredSubscriptionOnHomeStopsTheVpn() {
        paidHome().use { scenario ->
            connectFromHome(scenario)
            helper.markPaid(deviceId, 0)
            rule.mainClock.advanceTimeBy(60_000)
            rule.waitUntil(10_000) { VpnManager.state.value == VpnManager.State.IDLE }
            assertEquals(ObvaNoService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)
            waitForText("Подписка не активна · оплатите 110 ₽")
        }
    }

    @Test fun profileChangeWhileConnectedReconnects() {
        paidHome().use { scenario ->
            val service = connectFromHome(scenario)
            rule.onNodeWithText("🇩🇪 Германия").performClick()
            rule.onNodeWithText("Нидерланды").performClick()
            rule.waitUntil(5_000) { shadowOf(app).peekNextStartedService() != null }
            val disconnect = shadowOf(app).nextStartedService
            assertEquals(ObvaNoService.ACTION_DISCONNECT, disconnect.action)
            service.onStartCommand(disconnect, 0, 2)
            rule.mainClock.advanceTimeBy(1_100)
            rule.waitUntil(5_000) { shadowOf(app).peekNextStartedService() != null }
            val reconnect = shadowOf(app).peekNextStartedService()
            assertEquals(profiles[1].rawJson, reconnect.getStringExtra(ObvaNoService.EXTRA_JSON))
            runService()
            rule.waitUntil(10_000) { VpnManager.state.value == VpnManager.State.CONNECTED }
            assertTrue(XrayManager.isRunning())
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test fun expiryCheckEveryMinuteStopsTheVpn() {
        helper.markPaid(deviceId, 30)
        runBlocking { PaymentManager.register(app) }
        val dispatcher = StandardTestDispatcher()
        VpnManager.start(app, profiles.first().rawJson)
        val controller = Robolectric.buildService(ObvaNoService::class.java, shadowOf(app).nextStartedService).create()
        ObvaNoService::class.java.getDeclaredField("scope").apply { isAccessible = true }.set(controller.get(), CoroutineScope(dispatcher))
        controller.startCommand(0, 1)
        dispatcher.scheduler.runCurrent()
        assertTrue(XrayManager.isRunning())
        assertEquals(VpnManager.State.CONNECTED, VpnManager.state.value)

        dispatcher.scheduler.advanceTimeBy(60_001)
        assertTrue("still paid: keeps running", XrayManager.isRunning())
        helper.markPaid(deviceId, 0)
        runBlocking { PaymentManager.checkStatus(app) }
        dispatcher.scheduler.advanceTimeBy(60_000)
        assertFalse(XrayManager.isRunning())
        assertEquals("Подписка истекла. VPN отключён.", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertEquals(VpnManager.State.IDLE, VpnManager.state.value)
    }

    @Test fun revokeAndDestroyStopXrayCloseTheTunAndReleaseTheWakeLock() {
        helper.markPaid(deviceId, 30)
        val service = connectedService()
        val tunField = ObvaNoService::class.java.getDeclaredField("tunFd").apply { isAccessible = true }
        val tun = tunField.get(service) as ParcelFileDescriptor
        service.onRevoke()
        assertEquals(VpnManager.State.IDLE, VpnManager.state.value)
        assertFalse(XrayManager.isRunning())
        assertFalse(tun.fileDescriptor.valid())

        val second = connectedService()
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        second.onDestroy()
        assertFalse(XrayManager.isRunning())
        assertFalse(wakeLock.isHeld)
        val scope = ObvaNoService::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(second) as CoroutineScope
        assertFalse("the minute expiry loop ends with the service", scope.isActive)
    }
}
