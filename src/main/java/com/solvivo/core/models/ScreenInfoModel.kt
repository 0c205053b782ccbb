/*
 * Screen metrics; the boot request formats width and height as WIDTHxHEIGHT.
 */
package com.solvivo.core.models

data class ScreenInfoModel(
    val width: Int,
    val height: Int,
    val density: Int,
    val orientation: String
)
