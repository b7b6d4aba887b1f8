/*
 * Runs every job of CreateContractApi, PaymentMethodsApi and CreditCardDataRepo over HTTP against
 * an in-process Backend, and calls the companion transforms directly. JUnit 5 makes a new instance
 * per test, so each test gets its own server from the default seed and a fresh AppGraph, and
 * @AfterEach stops that server. State such as contracts or a SEPA account therefore never leaks
 * between tests. restart replaces the server with one seeded from given JSON and rebuilds the
 * graph, because the clients keep the base URL they were built with.
 */
package com.renmedex.networking.services

import com.apollographql.apollo.api.Error
import com.apollographql.apollo.api.Response
import com.renmedex.example.AppGraph
import com.renmedex.model.misc.PaymentMethod
import com.renmedex.model.misc.RateOption
import com.renmedex.networking.model.CreditCardData
import com.renmedex.networking.model.CreditCardFullData
import com.renmedex.networking.model.PaymentBankType
import com.renmedex.networking.queries.graphql.PaymentMethodsQuery
import com.renmedex.networking.queries.graphql.RegisterPaymentMethodMutation
import com.renmedex.networking.queries.graphql.fragment.BasePaymentMethod
import com.renmedex.networking.services.CreateContractApi.Companion.transform
import com.renmedex.networking.services.CreateContractApi.Companion.transformPaymentMethodResponse
import com.renmedex.networking.services.CreateContractApi.CreateContractResult
import com.renmedex.stubs.Backend
import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ServicesTest {
    /**
     * Backend's port defaults to 0, so every instance binds a free port and servers never collide.
     */
    private var backend = Backend().start()
    private var graph = AppGraph(backend.baseUrl)
    /**
     * These are getters, not stored values, so after restart they read the rebuilt graph.
     */
    private val contracts get() = graph.createContractApi
    private val payments get() = graph.paymentMethodsApi

    @AfterEach
    fun stop() = backend.stop()

    private fun restart(seed: String) {
        backend.stop()
        // The old server is stopped first. The seed file is deleted when the JVM exits.
        backend = Backend(File.createTempFile("seed", ".json").apply { writeText(seed); deleteOnExit() }).start()
        graph = AppGraph(backend.baseUrl)
    }

    /**
     * The default IBAN passes the backend's rule, and an empty one triggers the error path.
     */
    private fun sepa(iban: String = "DE02100100100006820101") = contracts
        .createSepaContract("rate-basic", "pm-sepa", "c1", "Erika", "Testbank", iban, "TESTDEFFXXX").blockingGet()

    // region One test a job

    @Test
    fun `loads payment methods`() {
        val methods = contracts.loadPaymentMethods().blockingFirst()
        // The order and names follow the default seed.
        assertEquals(listOf("pm-card" to "Credit card", "pm-sepa" to "Direct debit"), methods.map { it.id to it.paymentName })
    }

    @Test
    fun `loads contract rate options`() {
        val rates = contracts.loadContractRateOptions().blockingFirst()
        // Checks the second seeded rate as a whole value through data-class equality.
        assertEquals(RateOption("rate-flat", "Flat", "Monthly flat rate", ""), rates[1])
    }

    @Test
    fun `creates a post-paid contract`() = assertTrue(contracts.createPostPaid("pm-card", "rate-basic", "c1").blockingGet())

    @Test
    fun `creates a SEPA contract`() = assertEquals(CreateContractResult(true, null), sepa())

    @Test
    fun `creates a contract with the existing payment method`() {
        val medium = contracts.createContractWithExistingPaymentMethod("rate-flat", "c1").blockingFirst()
        // The backend echoes the mediaContract arguments and adds an id, so the rate and customer
        // come back unchanged.
        assertEquals("rate-flat" to "c1", medium.rateId() to medium.customerReference())
    }

    @Test
    fun `loads the bank account of the SEPA contract`() {
        // A bank account exists only after a SEPA contract is created.
        sepa()
        val account = contracts.loadBankAccount().blockingFirst()
        assertEquals(
            listOf("Erika", "Testbank", "DE02100100100006820101", "TESTDEFFXXX"),
            listOf(account.accountHolder(), account.bank(), account.iban(), account.bic())
        )
    }

    @Test
    fun `has a payment medium once a contract exists`() {
        // A fresh backend has no contracts, so the answer is false until one is created.
        assertFalse(contracts.hasPaymentMediumQuery().blockingFirst())
        contracts.createPostPaid("pm-card", "rate-basic", "c1").blockingGet()
        assertTrue(contracts.hasPaymentMediumQuery().blockingFirst())
    }

    @Test
    fun `registers a payment method`() {
        val response = contracts.registerPaymentMethod("rate-basic", "c1").blockingFirst()
        // The link is the base URL plus pay/ and the id that came back.
        assertEquals("${backend.baseUrl}pay/${response.id}", response.link)
    }

    @Test
    fun `loads credit-card details`() {
        val details = payments.loadCreditCardDetails().blockingFirst()
        // Expects the first seeded card's data as served from its cards/ URL.
        assertEquals(CreditCardData("Erika Mustermann", "************1111", "12", "2028"), details.data)
        // The edit link is the hosted-session page named by the session id.
        assertEquals("${backend.baseUrl}pay/${details.sessionId}", details.editLink)
    }

    @Test
    fun `has a credit-card payment`() = assertTrue(payments.hasCreditCardPayment().blockingFirst())

    @Test
    fun `loads the payment bank type, POSTPAID until a SEPA contract exists`() {
        assertEquals(PaymentBankType.POSTPAID, payments.loadPaymentBankType().blockingFirst())
        sepa()
        assertEquals(PaymentBankType.SEPA, payments.loadPaymentBankType().blockingFirst())
    }

    @Test
    fun `has a payment with a registered card`() = assertTrue(payments.hasPayment().blockingFirst())

    @Test
    fun `loads card data from a URL`() {
        // The session id and edit link pass through unchanged, while the data comes from the given
        // URL.
        val full = graph.creditCardDataRepo.load("s1", "${backend.baseUrl}cards/card-1", "edit").blockingFirst()
        assertEquals(Triple("s1", "Erika Mustermann", "edit"), Triple(full.sessionId, full.data?.holderName, full.editLink))
    }

    // endregion

    // region Rules and error paths

    @Test
    fun `GraphQL errors give false or the first message, not an error signal`() {
        // The unknown rate makes the backend answer with a GraphQL error, which createPostPaid
        // turns into false.
        assertFalse(contracts.createPostPaid("pm-card", "rate-none", "c1").blockingGet())
        // A failed SEPA contract carries the backend's first error message in the result.
        assertEquals(CreateContractResult(false, "IBAN must not be empty"), sepa(iban = ""))
    }

    @Test
    fun `payment method transform trims the id and turns missing text into empty text`() {
        val method = BasePaymentMethod("PaymentMethod", "pm-1  ", null, null, null, null, null, null, null, null, "2026-01-01", null)
        // Only the id is trimmed and null text becomes "". The timestamps pass through, so a null
        // updatedAt stays null.
        assertEquals(PaymentMethod("pm-1", "", "", "", "", "", "", "", "", "2026-01-01", null), method.transform())
    }

    @Test
    fun `a payment methods response with no data throws the first error's message`() {
        // A response with no data and a single error.
        val response = Response.builder<PaymentMethodsQuery.Data>(PaymentMethodsQuery.builder().build())
            .errors(listOf(Error("not allowed", emptyList(), emptyMap()))).build()
        // With no data, the transform throws IllegalStateException whose message is the first
        // error's message.
        assertEquals("not allowed", assertThrows<IllegalStateException> { transformPaymentMethodResponse(response) }.message)
    }

    @Test
    fun `register transform gives null when id or link is missing`() {
        // Either a missing id or a missing link alone is enough for null.
        assertNull(RegisterPaymentMethodMutation.RegisterPaymentMethod("DirectPayment", null, "link").transform())
        assertNull(RegisterPaymentMethodMutation.RegisterPaymentMethod("DirectPayment", "id", null).transform())
    }

    @Test
    fun `no SEPA contract, no bank account`() {
        // Without a SEPA contract the stream completes with no item, so blockingFirst throws
        // NoSuchElementException.
        assertThrows<NoSuchElementException> { contracts.loadBankAccount().blockingFirst() }
    }

    @Test
    fun `card data without a URL has no data, a failed response is an error`() {
        val repo = graph.creditCardDataRepo
        // A null URL gives null data and an empty edit link, not the one passed in.
        assertEquals(CreditCardFullData("s1", null, ""), repo.load("s1", null, "edit").blockingFirst())
        // The backend answers 404 for an unknown card id, and the repo signals that as an error
        // with a fixed message.
        repo.load("s1", "${backend.baseUrl}cards/unknown", "edit").test().assertErrorMessage("Failed to load creditcard data")
    }

    @Test
    fun `credit-card details with no registered card have no card data`() {
        // An empty seed means no cards, methods, rates or contracts.
        restart("""{"paymentMethods": [], "rateOptions": [], "cards": []}""")
        // With no registered card, the details still arrive but their data is null.
        assertNull(payments.loadCreditCardDetails().blockingFirst().data)
    }

    // endregion
}
