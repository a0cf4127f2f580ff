package com.obvano.vpn

import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obvano.vpn.stubs.HelperServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A fresh helper stand-in for each test, the app pointed at it, and the app's singletons left at rest after. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule: ComposeTestRule = createEmptyComposeRule()

    val app: Application get() = ApplicationProvider.getApplicationContext()
    val deviceId: String get() = DeviceIdManager.getDeviceId(app)
    lateinit var helper: HelperServer

    @Before fun startHelper() {
        // AndroidViewModelFactory keeps the first Application it saw; each test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        helper = HelperServer(PackageInfoCompat.getLongVersionCode(info), info.versionName!!)
        helper.pointAppAt(app)
    }

    @After fun stopAll() {
        XrayManager.stop()
        VpnManager.stop(app)
        helper.markPaid(deviceId, 0)
        runBlocking { PaymentManager.checkStatus(app) }
        helper.close()
    }

    fun launchMain(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Waits frame by frame, so that a snackbar is seen before its few seconds run out. */
    fun waitForText(text: String, timeoutMs: Long = 15_000) {
        rule.mainClock.autoAdvance = false
        try {
            rule.waitUntil(timeoutMs) {
                rule.mainClock.advanceTimeByFrame()
                rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
            }
        } finally {
            rule.mainClock.autoAdvance = true
        }
    }

    /** Waits until the first-launch overlay is gone. */
    fun waitForHome() = rule.waitUntil(20_000) {
        rule.onAllNodesWithText("Загрузка…").fetchSemanticsNodes().isEmpty() &&
            rule.onAllNodesWithText("Оплатить").fetchSemanticsNodes().isNotEmpty()
    }
}
