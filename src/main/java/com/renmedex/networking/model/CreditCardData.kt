package com.renmedex.networking.model

/** The JSON body that a registered card's data URL returns. */
data class CreditCardData(
    val holderName: String?,
    val maskedNumber: String?,
    val expiryMonth: String?,
    val expiryYear: String?
)
