/*
 * Shows SplashScreen, then opens MainActivity once its completion callback fires.
 */
package com.obvano.vpn

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Экран загрузки: по завершении SplashScreen открывает MainActivity и закрывается.
 */
class SplashActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SplashScreen {
                startActivity(Intent(this, MainActivity::class.java))
                // finish removes the splash from the back stack, so Back from MainActivity does
                // not return here.
                finish()
            }
        }
    }
}
