/*
 * Card data, which may be null, with its session id and edit link.
 */
package com.renmedex.networking.model

data class CreditCardFullData(
    val sessionId: String,
    val data: CreditCardData?,
    val editLink: String
)
