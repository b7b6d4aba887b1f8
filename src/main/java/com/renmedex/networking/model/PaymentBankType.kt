/*
 * The bank type reads POSTPAID until a SEPA contract exists, then SEPA.
 */
package com.renmedex.networking.model

enum class PaymentBankType { SEPA, POSTPAID }
