/*
 * Pairs an ErrorCode with a message; ErrorHandler falls back to the code's name.
 */
package com.solvivo.core.models

import com.solvivo.core.constants.ErrorCode

data class ErrorMessage(
    val code: ErrorCode,
    val message: String
)
