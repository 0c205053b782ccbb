/*
 * Serializable customer identity whose id and email can both be reassigned.
 */
package com.solvivo.core.models

import kotlinx.serialization.Serializable

@Serializable
data class CustomerModel(
    var id: String,
    var email: String
)
