package com.drabenex.android.xmediator.unityproxy.executors

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Runs tasks one after another on a single background thread.
 */
object BackgroundThreadExecutor : Executor by Executors.newSingleThreadExecutor({ task ->
    Thread(task, "unityproxy-background").apply { isDaemon = true }
})
