package com.obvano.vpn

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Журнал приложения: пишет в logcat и, после [init], в файл filesDir/app.log.
 */
object AppLog {

    private const val FILE_NAME = "app.log"

    private var file: File? = null
    private val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(context: Context) {
        file = File(context.filesDir, FILE_NAME)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        write("I", tag, msg)
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        write("D", tag, msg)
    }

    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
        write("E", tag, if (throwable == null) msg else msg + "\n" + Log.getStackTraceString(throwable))
    }

    // Сбой записи в файл не должен ломать вызывающий код: строка остаётся только в logcat.
    @Synchronized
    private fun write(level: String, tag: String, msg: String) {
        try {
            file?.appendText("${time.format(Date())} $level/$tag: $msg\n")
        } catch (_: Throwable) {}
    }
}
