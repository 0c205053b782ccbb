/*
 * Keeps process-wide checkout settings in companion-object state that initialize fills in.
 * initialize stores the caller's config and ids, opens a local store, reads version info, reuses
 * or creates a per-install player GUID in shared preferences, and takes a snapshot of device and
 * screen details. It then touches the loader singleton and starts the boot step on a background
 * coroutine without waiting for it. The lateinit fields throw if they are read before initialize
 * runs.
 */
package com.solvivo.core.config

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.solvivo.checkout.a.Logger
import com.solvivo.checkout.e.ConfigBootstrap
import com.solvivo.checkout.e.ConfigLoader
import com.solvivo.checkout.e.LocalStore
import com.solvivo.checkout.e.VersionInfoProvider
import com.solvivo.core.models.BootLoggerModel
import com.solvivo.core.models.BootResponse
import com.solvivo.core.models.ConfigModel
import com.solvivo.core.models.DeviceInfoModel
import com.solvivo.core.models.ScreenInfoModel
import com.solvivo.core.models.VersionInfoModel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ConfigManager private constructor() {
    companion object {
        val instance: ConfigManager = ConfigManager()

        var bootResponse: BootResponse? = null
        var useExternalBrowser: Boolean = false

        /**
         * Default logger settings. The events URL starts empty, and the var can be replaced later.
         */
        var bootLoggerModel: BootLoggerModel = BootLoggerModel(
            "examplepay",
            "https://logs.example/dev/src/app.ts",
            "",
            "info"
        )

        /**
         * All six lateinit fields are set only by initialize. Reading any of them earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var configModel: ConfigModel
        lateinit var versionInfoModel: VersionInfoModel
        lateinit var deviceInfoModel: DeviceInfoModel
        lateinit var dataStore: LocalStore
        lateinit var customerId: String
        lateinit var platformIntegrationVersion: String

        fun initialize(
            context: Context,
            config: ConfigModel,
            customerId: String,
            platformIntegrationVersion: String
        ) {
            configModel = config
            dataStore = LocalStore(context)
            versionInfoModel = VersionInfoProvider.get(context)

            // Load or create stable player GUID
            val appPrefs = context.getSharedPreferences("ac_app_prefs", Context.MODE_PRIVATE)
            var playerGuid = appPrefs.getString("ac_player_guid", null)
            // An empty stored value counts as missing, so a new GUID is generated. Otherwise the
            // same GUID is reused on every launch until app data is cleared.
            if (playerGuid.isNullOrEmpty()) {
                playerGuid = UUID.randomUUID().toString()
                appPrefs.edit().putString("ac_player_guid", playerGuid).apply()
            }

            // Screen values are read once, at initialize. Any orientation other than portrait,
            // including undefined, is recorded as "landscape".
            deviceInfoModel = DeviceInfoModel(
                player_guid = playerGuid,
                model = Build.MODEL,
                manufacturer = Build.MANUFACTURER,
                platform = "android",
                osVersion = Build.VERSION.SDK_INT.toString(),
                screen = ScreenInfoModel(
                    width = context.resources.displayMetrics.widthPixels,
                    height = context.resources.displayMetrics.heightPixels,
                    density = context.resources.displayMetrics.densityDpi,
                    orientation = if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) "portrait" else "landscape"
                )
            )

            // The this qualifier is needed because the parameters shadow the companion properties
            // of the same names.
            this.customerId = customerId
            this.platformIntegrationVersion = platformIntegrationVersion

            // Initialize loader
            ConfigLoader.instance

            // Run the boot configuration in the background
            CoroutineScope(Dispatchers.Default).launch {
                // The launched job is not stored, so initialize returns and logs before the boot
                // step finishes.
                ConfigBootstrap()
            }

            Logger.log(4, "ConfigManager.initialize", "Configuration Initialized")
        }
    }
}
