package com.obvano.vpn

import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {

    @Test fun splashShowsLogoThenOpensMainAndFinishes() {
        ActivityScenario.launch(SplashActivity::class.java).use { scenario ->
            rule.onNodeWithContentDescription(app.getString(R.string.app_name)).assertIsDisplayed()
            scenario.onActivity { activity -> assertNull(shadowOf(activity).nextStartedActivity) }
            rule.mainClock.advanceTimeBy(2_000)
            scenario.onActivity { activity ->
                assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
                assertTrue(activity.isFinishing)
            }
        }
    }

    @Test fun batteryExemptionAskedOnceThenHomeShows() {
        launchMain().use { first ->
            first.onActivity { activity ->
                assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
            }
        }
        launchMain().use { second ->
            second.onActivity { activity -> assertNull(shadowOf(activity).nextStartedActivity) }
            waitForHome()
            assertTrue(File(app.filesDir, "app.log").readText().contains("PaymentManager"))
        }
    }
}
