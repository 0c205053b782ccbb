/*
 * Public key and environment name that the caller passes to ConfigManager.initialize.
 */
package com.solvivo.core.models

data class ConfigModel(
    val checkoutPublicKey: String,
    val environment: String,
);
