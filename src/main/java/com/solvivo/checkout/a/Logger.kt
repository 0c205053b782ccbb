package com.solvivo.checkout.a

import android.util.Log
import com.solvivo.core.config.ConfigManager

/**
 * Levels run 1 fatal, 2 error, 3 warn, 4 info, 5 debug; a message is written when its level is at
 * or below the severity of the boot logger settings.
 */
object Logger {
    private val levels = listOf("fatal", "error", "warn", "info", "debug")

    @Volatile
    private var severity = 4

    /**
     * Takes the severity of the current logger settings, which the boot response replaces.
     */
    fun prepare() {
        val level = levels.indexOf(ConfigManager.bootLoggerModel.severity)
        if (level >= 0) severity = level + 1
    }

    fun log(level: Int, tag: String, message: String) {
        if (level > severity) return
        val priority = when (level) {
            1, 2 -> Log.ERROR
            3 -> Log.WARN
            4 -> Log.INFO
            else -> Log.DEBUG
        }
        Log.println(priority, tag, message)
    }
}
