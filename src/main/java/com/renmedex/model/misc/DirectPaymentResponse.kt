/*
 * Holds a registered payment method's id and the link to its payment page.
 */
package com.renmedex.model.misc

data class DirectPaymentResponse(
    val id: String,
    val link: String
)
