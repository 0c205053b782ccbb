/*
 * Converts a Google Play Billing ProductDetails into the generic Product form: a product type plus
 * a JSON snapshot of the product and its offers. The JSON is built top-down, with each billing
 * type having its own private toJson extension and the toJsonArray helper turning the library's
 * lists into JSONArrays. Optional fields go through putOpt, so a null value leaves its key out
 * rather than writing an explicit null.
 */
package games.my.mrgs.internal.payautotracker.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import games.my.mrgs.internal.payautotracker.Product
import games.my.mrgs.internal.payautotracker.ProductType
import org.json.JSONArray
import org.json.JSONObject

internal class GoogleProduct(private val product: ProductDetails) : Product {
    /**
     * Only INAPP and SUBS are mapped; any other type string makes the getter throw
     * IllegalStateException through error(), so callers reading productType for an unexpected
     * product get an exception instead of a default.
     */
    override val productType: ProductType
        get() = when(product.productType) {
            BillingClient.ProductType.INAPP -> ProductType.INAPP
            BillingClient.ProductType.SUBS -> ProductType.SUBS
            else -> error("Unknown product type: ${product.productType}")
        }

    /**
     * The raw productType string is written as the library gives it, not the mapped ProductType.
     * An in-app product usually has no subscription offers, so subscriptionOfferDetails is null
     * and its key is left out of the JSON.
     */
    override fun toJson(): JSONObject = JSONObject().apply {
        put("productId", product.productId)
        put("productType", product.productType)
        put("title", product.title)
        put("name", product.name)
        put("description", product.description)
        // Inside the lambda, it.toJson() resolves to the OneTimePurchaseOfferDetails extension
        // below, chosen by the element's type.
        putOpt("oneTimePurchaseOfferDetails", product.oneTimePurchaseOfferDetailsList?.toJsonArray {
            it.toJson()
        })
        putOpt("subscriptionOfferDetails", product.subscriptionOfferDetails?.toJsonArray {
            it.toJson()
        })
    }

    private fun ProductDetails.toJson(): JSONObject = JSONObject().apply {
        put("productId", productId)
        put("productType", productType)
        put("title", title)
        put("name", name)
        put("description", description)
        putOpt("oneTimePurchaseOfferDetails", oneTimePurchaseOfferDetailsList?.toJsonArray {
            it.toJson()
        })
        putOpt("subscriptionOfferDetails", subscriptionOfferDetails?.toJsonArray {
            it.toJson()
        })
    }

    private fun ProductDetails.OneTimePurchaseOfferDetails.toJson(): JSONObject = JSONObject().apply {
        put("formattedPrice", formattedPrice)
        // Amounts are in micros (millionths of the currency unit), so 1990000 with
        // priceCurrencyCode USD means 1.99 USD; formattedPrice keeps the display string alongside.
        put("priceAmountMicros", priceAmountMicros)
        put("priceCurrencyCode", priceCurrencyCode)
        putOpt("offerId", offerId)
        putOpt("purchaseOptionId", purchaseOptionId)
        putOpt("fullPriceMicros", fullPriceMicros)
        // Tags are plain strings, so the identity block stores each one directly in the array.
        putOpt("offerTags", offerTags?.toJsonArray { it })
        putOpt("discountDisplayInfo", discountDisplayInfo?.toJson())
        putOpt("limitedQuantityInfo", limitedQuantityInfo?.toJson())
        putOpt("preorderDetails", preorderDetails?.toJson())
        putOpt("rentalDetails", rentalDetails?.toJson())
        putOpt("validTimeWindow", validTimeWindow?.toJson())
    }

    /**
     * Either field may be null, so a discount can appear as an empty object when neither is set.
     */
    private fun ProductDetails.OneTimePurchaseOfferDetails.DiscountDisplayInfo.toJson(): JSONObject = JSONObject().apply {
        putOpt("discountAmount", discountAmount?.toJson())
        putOpt("percentageDiscount", percentageDiscount)
    }

    private fun ProductDetails.OneTimePurchaseOfferDetails.DiscountDisplayInfo.DiscountAmount.toJson(): JSONObject = JSONObject().apply {
        put("discountAmountMicros", discountAmountMicros)
        put("discountAmountCurrencyCode", discountAmountCurrencyCode)
        put("formattedDiscountAmount", formattedDiscountAmount)
    }

    private fun ProductDetails.OneTimePurchaseOfferDetails.LimitedQuantityInfo.toJson(): JSONObject = JSONObject().apply {
        put("maximumQuantity", maximumQuantity)
        put("remainingQuantity", remainingQuantity)
    }

    private fun ProductDetails.OneTimePurchaseOfferDetails.PreorderDetails.toJson(): JSONObject = JSONObject().apply {
        put("preorderPresaleEndTimeMillis", preorderPresaleEndTimeMillis)
        put("preorderReleaseTimeMillis", preorderReleaseTimeMillis)
    }

    private fun ProductDetails.OneTimePurchaseOfferDetails.RentalDetails.toJson(): JSONObject = JSONObject().apply {
        put("rentalExpirationPeriod", rentalExpirationPeriod)
        put("rentalPeriod", rentalPeriod)
    }

    private fun ProductDetails.OneTimePurchaseOfferDetails.ValidTimeWindow.toJson(): JSONObject = JSONObject().apply {
        // Each bound is written only when present, so an open-ended window shows just one of the
        // keys.
        putOpt("startTimeMillis", startTimeMillis)
        putOpt("endTimeMillis", endTimeMillis)
    }

    private fun ProductDetails.SubscriptionOfferDetails.toJson(): JSONObject = JSONObject().apply {
        put("basePlanId", basePlanId)
        // pricingPhases is always written, as an object wrapping pricingPhaseList rather than a
        // bare array.
        put("pricingPhases", pricingPhases.toJson())
        putOpt("offerId", offerId)
        putOpt("offerTags", offerTags?.toJsonArray { it })
        putOpt("installmentPlanDetails", installmentPlanDetails?.toJson())
    }

    private fun ProductDetails.InstallmentPlanDetails.toJson(): JSONObject = JSONObject().apply {
        put("installmentPlanCommitmentPaymentsCount", installmentPlanCommitmentPaymentsCount)
        put("subsequentInstallmentPlanCommitmentPaymentsCount", subsequentInstallmentPlanCommitmentPaymentsCount)
    }

    private fun ProductDetails.PricingPhases.toJson(): JSONObject = JSONObject().apply {
        put("pricingPhaseList", pricingPhaseList.toJsonArray { it.toJson() })
    }

    /**
     * Each phase of a subscription plan, such as a trial followed by a recurring price, becomes
     * one entry, in the library's order.
     */
    private fun ProductDetails.PricingPhase.toJson(): JSONObject = JSONObject().apply {
        put("formattedPrice", formattedPrice)
        put("priceAmountMicros", priceAmountMicros)
        put("priceCurrencyCode", priceCurrencyCode)
        put("billingPeriod", billingPeriod)
        put("billingCycleCount", billingCycleCount)
        put("recurrenceMode", recurrenceMode)
    }

    /**
     * Array order follows list order, and block decides what each element becomes, whether a
     * nested JSONObject or the element itself.
     */
    private fun <T : Any?> List<T>.toJsonArray(block: (T) -> Any?): JSONArray = JSONArray().apply {
        this@toJsonArray.forEach { put(block(it)) }
    }
}
