package com.solvivo.core.constants

/**
 * What failed, as handed to ICheckoutPurchase inside an ErrorMessage.
 */
enum class ErrorCode {
    BOOT_INITIALIZATION,
    HTTP_PRICE_POINTS_REQUEST,
    HTTP_NONE_AWARDED_REQUEST,
    HTTP_AWARD_REQUEST,
    HTTP_ORDER_STATUS_REQUEST,
    ORDER_NOT_PAID,
    PURCHASE_FAILED,
    MANAGE_SUBSCRIPTION,
    BROWSER_TOGGLE_FAILED,
    BROWSER_DISABLED_OR_NOT_AVAILABLE,
    BROWSER_COULD_NOT_BE_OPENED
}
