// The app's part: builds the ApolloClient and Retrofit, creates the services as the app's Dagger
// graph would, and calls every job once against the backend whose base URL is the argument.
package com.renmedex.example

import com.apollographql.apollo.ApolloClient
import com.renmedex.networking.services.CreateContractApi
import com.renmedex.networking.services.CreditCardDataRepo_Factory
import com.renmedex.networking.services.PaymentMethodsApi_Factory
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import kotlin.system.exitProcess

/**
 * Both clients share one base URL. Apollo posts to baseUrl + "graphql", so the URL must end with a
 * slash, as the default does. Retrofit's builder also rejects a base URL without a trailing slash.
 */
class AppGraph(baseUrl: String) {
    val apolloClient: ApolloClient = ApolloClient.builder().serverUrl(baseUrl + "graphql").build()
    val retrofit: Retrofit = Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build()
    val creditCardDataRepo = CreditCardDataRepo_Factory.create { retrofit }.get()
    /**
     * Declared after creditCardDataRepo. Properties initialise top-down, so the provider lambda
     * already sees the built repo even if get() calls it at once.
     */
    val paymentMethodsApi = PaymentMethodsApi_Factory.create({ apolloClient }, { creditCardDataRepo }).get()
    val createContractApi = CreateContractApi(apolloClient)
}

fun main(args: Array<String>) {
    // The first argument, if given, replaces the local default backend URL.
    val graph = AppGraph(args.getOrElse(0) { "http://127.0.0.1:8080/" })
    val contracts = graph.createContractApi
    val payments = graph.paymentMethodsApi
    // blockingFirst waits for the first emission and rethrows any error. It throws
    // NoSuchElementException if the stream completes empty.
    val methods = contracts.loadPaymentMethods().blockingFirst()
    println("Payment methods: $methods")
    val rates = contracts.loadContractRateOptions().blockingFirst()
    println("Rate options: $rates")
    // Uses the first rate and method the backend returned. An empty list makes first() throw
    // before any job runs.
    val (rate, method, customer) = Triple(rates.first().id, methods.first().id, "customer-42")
    println("Has payment medium for contract: ${contracts.hasPaymentMediumQuery().blockingFirst()}")
    println("Has payment: ${payments.hasPayment().blockingFirst()}")
    println("Registered payment method: ${contracts.registerPaymentMethod(rate, customer).blockingFirst()}")
    // The unknown rate shows the failure path. The tests expect plain false here rather than an
    // error.
    println("Post-paid contract at an unknown rate: ${contracts.createPostPaid(method, "rate-none", customer).blockingGet()}")
    println("Post-paid contract: ${contracts.createPostPaid(method, rate, customer).blockingGet()}")
    println("Bank type: ${payments.loadPaymentBankType().blockingFirst()}")
    // The empty IBAN should give an unsuccessful result carrying the backend's first error
    // message, not a thrown error.
    println("SEPA contract with no IBAN: ${contracts.createSepaContract(rate, method, customer, "Erika Mustermann", "Testbank", "", "TESTDEFFXXX").blockingGet()}")
    println("SEPA contract: ${contracts.createSepaContract(rate, method, customer, "Erika Mustermann", "Testbank", "DE02100100100006820101", "TESTDEFFXXX").blockingGet()}")
    // Read again after the SEPA contract so the change from POSTPAID to SEPA shows.
    println("Bank type: ${payments.loadPaymentBankType().blockingFirst()}")
    println("Bank account: ${contracts.loadBankAccount().blockingFirst()}")
    println("Contract with the existing payment method: ${contracts.createContractWithExistingPaymentMethod(rate, customer).blockingFirst()}")
    println("Has credit card: ${payments.hasCreditCardPayment().blockingFirst()}")
    println("Credit card: ${payments.loadCreditCardDetails().blockingFirst()}")
    exitProcess(0)
}
