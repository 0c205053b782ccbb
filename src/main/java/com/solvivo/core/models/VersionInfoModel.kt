/*
 * App package plus SDK version and type, sent with the boot request.
 */
package com.solvivo.core.models

data class VersionInfoModel(
    val packageName: String,
    val sdkVersion: String,
    val sdkType: String
)
