// The start (see README, "Start"): Robolectric stands in for the Android host. This class plays the host's
// part and no more: it runs the helper stand-in, points the app at it, launches the app from SplashActivity and
// saves a screenshot of each screen it reaches under target/. It never marks the device paid.
package com.obvano.vpn.stubs

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.pm.PackageInfoCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obvano.vpn.MainActivity
import com.obvano.vpn.SplashActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun start() {
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        HelperServer(PackageInfoCompat.getLongVersionCode(info), info.versionName!!).use { helper ->
            helper.pointAppAt(app)
            println("helper stand-in at ${helper.url}")
            val main = ActivityScenario.launch(SplashActivity::class.java).use {
                rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
                shadowOf(app).nextStartedActivity
            }
            ActivityScenario.launch<MainActivity>(main).use { scenario ->
                showAndSave(scenario, "Оплатить", "home")
                rule.onNodeWithText("›", substring = true).performClick()
                showAndSave(scenario, "Профили", "servers")
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                rule.onNodeWithText("Пригласить").performClick()
                showAndSave(scenario, "Статистика", "referral")
                rule.onNodeWithText("Назад").performClick()
                rule.waitUntil(30_000) { rule.onAllNodesWithText("Промокод").fetchSemanticsNodes().isNotEmpty() }
                rule.onNodeWithText("Промокод").performClick()
                showAndSave(scenario, "Ввести промокод", "promo")
            }
        }
    }

    /** Waits until [text] shows with no loading overlay, then draws the window into target/start-[name].png. */
    private fun showAndSave(scenario: ActivityScenario<MainActivity>, text: String, name: String) {
        rule.waitUntil(30_000) {
            rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() &&
                rule.onAllNodesWithText("Загрузка…").fetchSemanticsNodes().isEmpty()
        }
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/start-$name.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved ${file.path}")
        }
    }
}
