/*
 * Provides an MRGS module that reports a fixed name, version and build, and whose init requests
 * diagnostic info and creates a base instance before reporting success.
 */
package games.my.mrgs.weldedor.internal

import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.internal.MRGSModule
import games.my.mrgs.internal.MRGSModules
import games.my.mrgs.internal.integration.MRGSIntegrationCheck

internal class MRGSX3MAdsModule : MRGSModule {

    override fun getName(): String = MRGSModules.WELDEDOR.moduleName

    override fun getVersion(): String = "6.29.1"

    override fun getBuild(): String = "11425"

    /**
     * Repeats the values of getVersion and getBuild joined by a colon, so all three need updating
     * together.
     */
    override fun getVersionString(): String = "6.29.1:11425"

    override fun init(
        service: MRGService?,
        params: MRGServiceParams?,
        options: Map<*, *>?,
        extraOptions: Map<*, *>?
    ): Boolean {
        // The returned diagnostic info is discarded.
        MRGSIntegrationCheck.getDiagnosticInfo(WeldeDorDiagnosticInfo::class.java)

        // The base instance is created but not kept.
        X3mAddBaseModel()

        // Init always reports success, and none of its parameters are read.
        return true
    }
}
