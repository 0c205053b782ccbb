/*
 * Device details; the boot query sends its guid, model, manufacturer and screen.
 */
package com.solvivo.core.models

data class DeviceInfoModel(
    val player_guid: String,
    val model: String,
    val manufacturer: String,
    val platform: String,
    val osVersion: String,
    val screen: ScreenInfoModel
)
