/*
 * One payment method as the app uses it: the transform turns missing text into empty strings, and
 * only the timestamps stay nullable.
 */
package com.renmedex.model.misc

data class PaymentMethod(
    val id: String,
    val applicationId: String,
    val paymentType: String,
    val paymentName: String,
    val directPaymentMethod: String,
    val cardCreateMode: String,
    val emp: String,
    val termsOfServiceUrl: String,
    val termsOfUseUrl: String,
    val createdAt: String?,
    val updatedAt: String?
)
