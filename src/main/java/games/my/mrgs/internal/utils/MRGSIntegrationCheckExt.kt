/*
 * Reified shortcuts that look up a DiagnosticInfo by its type in MRGSIntegrationCheck;
 * withDiagnostic runs a block with that object as its receiver.
 */
package games.my.mrgs.internal.utils

import games.my.mrgs.internal.integration.DiagnosticInfo
import games.my.mrgs.internal.integration.MRGSIntegrationCheck

internal inline fun <reified T : DiagnosticInfo> getDiagnosticInfo(): T =
    MRGSIntegrationCheck.getDiagnosticInfo(T::class.java)

internal inline fun <reified T : DiagnosticInfo> withDiagnostic(block: T.() -> Unit) =
    MRGSIntegrationCheck.getDiagnosticInfo(T::class.java).block()
