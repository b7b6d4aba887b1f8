/*
 * Fetches the user's payment-method state from a GraphQL server through Apollo and hands each
 * result to callers as an Rx Observable. Every method builds its query, forces a network fetch and
 * maps the response. The credit-card loader then chains into the card-data repository, while the
 * other methods reduce one field to a flag or a bank type. No state is kept between calls.
 */
package com.renmedex.networking.services

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.fetcher.ApolloResponseFetchers
import com.apollographql.apollo.rx2.Rx2Apollo
import com.renmedex.networking.model.CreditCardFullData
import com.renmedex.networking.model.PaymentBankType
import com.renmedex.networking.queries.graphql.CreditcardQuery
import com.renmedex.networking.queries.graphql.HasPaymentMediumQuery
import com.renmedex.networking.queries.graphql.SepaContractQuery
import io.reactivex.Observable
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PaymentMethodsApi @Inject constructor(
    private val apolloClient: ApolloClient,
    private val creditCardDataRepo: CreditCardDataRepo
) {
    /**
     * Emissions come from creditCardDataRepo.load, one inner stream per query response, so the
     * repository decides what and how many values subscribers receive.
     */
    fun loadCreditCardDetails(): Observable<CreditCardFullData> {
        val query = CreditcardQuery.builder().build()

        // NETWORK_ONLY skips the Apollo cache, so each call asks the server. A missing session id
        // or hosted link makes `!!` throw inside map, which reaches subscribers as onError. An
        // empty or null registered-methods list, or a null self link, passes null on.
        return Rx2Apollo.from(
            apolloClient.query(query).responseFetcher(ApolloResponseFetchers.NETWORK_ONLY)
        )
            .map {
                // session id, link of the first registered payment method, hosted session link
                Triple(
                    it.data()?.paymentMethods()?.nativeSession()?.sessionId()!!,
                    it.data()?.paymentMethods()?.nativeSession()?.registeredPaymentsMethods()?.firstOrNull()?.links()?.self(),
                    it.data()?.paymentMethods()?.hostedSession()?.fragments()?.hostedSessionFragment()?.link()!!
                )
            }.flatMap { (sessionId, selfLink, editLink) ->
                creditCardDataRepo.load(sessionId, selfLink, editLink)
            }
    }

    /**
     * This uses the same query as loadCreditCardDetails.
     */
    fun hasCreditCardPayment(): Observable<Boolean> {
        val query = CreditcardQuery.builder().build()

        return Rx2Apollo.from(
            apolloClient.query(query)
                .responseFetcher(ApolloResponseFetchers.NETWORK_ONLY)
        ).map {
            // The result is true whenever the list is non-null, even if it is empty. In that empty
            // case loadCreditCardDetails would pass a null self link.
            it.data()?.paymentMethods()?.nativeSession()?.registeredPaymentsMethods() != null
        }
    }

    fun loadPaymentBankType(): Observable<PaymentBankType> {
        val query = SepaContractQuery.builder().build()
        return Rx2Apollo.from(
            apolloClient.query(query)
                .responseFetcher(ApolloResponseFetchers.NETWORK_ONLY)
        ).map {
            // Any non-null sepaContract gives SEPA. Missing data or a null contract falls back to
            // POSTPAID, so this map never fails on absent data.
            if (it.data()?.sepaContract() != null) PaymentBankType.SEPA else PaymentBankType.POSTPAID
        }
    }

    fun hasPayment(): Observable<Boolean> {
        val query = HasPaymentMediumQuery.builder().build()
        return Rx2Apollo.from(
            apolloClient.query(query)
                .responseFetcher(ApolloResponseFetchers.NETWORK_ONLY)
        ).map {
            // A null anywhere along the chain, including absent data, yields false rather than an
            // error.
            it.data()?.paymentMethods()?.hasPaymentMedium() ?: false
        }
    }
}
