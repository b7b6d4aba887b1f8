/*
 * Wraps the contract-creation GraphQL operations in RxJava streams, so callers never handle Apollo
 * callbacks directly. Queries for payment methods, rate options and the bank account are read
 * network-first. The payment-medium check skips the HTTP cache and is marked not to be stored.
 * Most mutations go through Rx2Apollo as Observables, but post-paid and SEPA contracts use
 * hand-built Singles that report GraphQL errors as a value instead of an error. Companion helpers
 * map the generated fragments to the app's model types and fill missing optional strings with
 * empty text.
 */
package com.renmedex.networking.services

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.cache.http.HttpCachePolicy
import com.apollographql.apollo.cache.ApolloCacheHeaders
import com.apollographql.apollo.cache.CacheHeaders
import com.apollographql.apollo.exception.ApolloException
import com.apollographql.apollo.fetcher.ApolloResponseFetchers
import com.apollographql.apollo.rx2.Rx2Apollo
import com.renmedex.model.misc.DirectPaymentResponse
import com.renmedex.model.misc.PaymentMethod
import com.renmedex.model.misc.RateOption
import com.renmedex.networking.queries.graphql.AuthenticationMediaContractMutation
import com.renmedex.networking.queries.graphql.ContractRatesQuery
import com.renmedex.networking.queries.graphql.CreatePostPaidContractMutation
import com.renmedex.networking.queries.graphql.CreateSepaContractMutation
import com.renmedex.networking.queries.graphql.HasPaymentMediumQuery
import com.renmedex.networking.queries.graphql.PaymentMethodsQuery
import com.renmedex.networking.queries.graphql.RegisterPaymentMethodMutation
import com.renmedex.networking.queries.graphql.SepaContractQuery
import com.renmedex.networking.queries.graphql.fragment.BasePaymentMethod
import com.renmedex.networking.queries.graphql.fragment.BaseRateOption
import com.renmedex.networking.queries.graphql.type.AuthenticationMediaContract
import com.renmedex.networking.queries.graphql.type.CreatingPostpaidContract
import com.renmedex.networking.queries.graphql.type.CreatingSepaContract
import io.reactivex.Observable
import io.reactivex.Single
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Injected as a singleton around the shared ApolloClient and keeps no other state, so every call
 * builds a fresh query or mutation.
 */
@Singleton
class CreateContractApi @Inject constructor(
    private val apolloClient: ApolloClient
) {

    // region Payment Methods

    fun loadPaymentMethods(): Observable<List<PaymentMethod>> {
        val query = PaymentMethodsQuery.builder().build()
        // NETWORK_FIRST tries the server and falls back to the normalized cache only if the
        // request fails. A response with null data ends the stream with IllegalStateException from
        // the transform.
        return Rx2Apollo.from(apolloClient.query(query).responseFetcher(ApolloResponseFetchers.NETWORK_FIRST))
            .map(::transformPaymentMethodResponse)
    }

    // endregion

    // region Contract Rates

    fun loadContractRateOptions(): Observable<List<RateOption>> {
        val query = ContractRatesQuery.builder().build()
        // Same fetch strategy and error path as loadPaymentMethods, but reads rate options through
        // their fragment.
        return Rx2Apollo.from(apolloClient.query(query).responseFetcher(ApolloResponseFetchers.NETWORK_FIRST))
            .map(::transformContractRatesResponse)
    }

    // endregion

    // region Create Contract

    fun createPostPaid(paymentID: String, rateID: String, reference: String): Single<Boolean> {
        // The payment method ID goes into the input's id field, and all three arguments are passed
        // to the mutation unchanged.
        val creatingPostpaidContract = CreatingPostpaidContract.builder()
            .id(paymentID)
            .rateId(rateID)
            .customerReference(reference)
            .build()
        val mutation = CreatePostPaidContractMutation.builder().args(creatingPostpaidContract).build()
        // Single.create bridges the enqueue callback. A response with GraphQL errors still
        // succeeds and emits false, so only transport failures from onFailure reach onError.
        return Single.create<Boolean> { emitter ->
            apolloClient.mutate(mutation).enqueue(
                object : ApolloCall.Callback<CreatePostPaidContractMutation.Data>() {
                    override fun onResponse(response: Response<CreatePostPaidContractMutation.Data>) {
                        // If the server rejects, say, the rate ID, this emits false and drops the
                        // error text.
                        emitter.onSuccess(!response.hasErrors())
                    }

                    override fun onFailure(e: ApolloException) {
                        emitter.onError(e)
                    }
                }
            )
        }
    }

    fun createSepaContract(
        rate: String,
        payment: String,
        reference: String,
        accountHolder: String,
        bank: String,
        iban: String,
        bic: String
    ): Single<CreateContractResult> {
        // Every SEPA contract has debitType fixed to "B2C" and useParent set to false. Note that
        // the second argument, payment, is what fills id.
        val creatingSepaContract = CreatingSepaContract.builder()
            .rateId(rate)
            .id(payment)
            .customerReference(reference)
            .accountHolder(accountHolder)
            .bank(bank)
            .iban(iban)
            .bic(bic)
            .debitType("B2C")
            .useParent(false)
            .build()
        val mutation = CreateSepaContractMutation.builder().args(creatingSepaContract).build()
        return Single.create<CreateContractResult> { emitter ->
            apolloClient.mutate(mutation).enqueue(
                object : ApolloCall.Callback<CreateSepaContractMutation.Data>() {
                    override fun onResponse(response: Response<CreateSepaContractMutation.Data>) {
                        // Unlike createPostPaid, this keeps the first GraphQL error's message. A
                        // clean response has an empty error list, which gives isSuccess true and a
                        // null message.
                        emitter.onSuccess(
                            CreateContractResult(
                                !response.hasErrors(),
                                response.errors().firstOrNull()?.message()
                            )
                        )
                    }

                    override fun onFailure(e: ApolloException) {
                        emitter.onError(e)
                    }
                }
            )
        }
    }


    /**
     * Returns the createAuthenticationMedia payload. If data or that field is null, the map throws
     * NoSuchElementException, which Rx delivers as onError.
     */
    fun createContractWithExistingPaymentMethod(
        rateId: String,
        reference: String
    ): Observable<AuthenticationMediaContractMutation.CreateAuthenticationMedia> {
        val mutation = AuthenticationMediaContractMutation.builder()
            .mediaContract(
                AuthenticationMediaContract.builder()
                    .customerReference(reference)
                    .rateId(rateId)
                    .build()
            )
            .build()

        return Rx2Apollo.from(apolloClient.mutate(mutation))
            .map { it.data()?.createAuthenticationMedia() ?: throw NoSuchElementException() }
    }

    // endregion

    // region Sepa Contract

    fun loadBankAccount(): Observable<SepaContractQuery.ContractBankAccount> {
        val query = SepaContractQuery.builder().build()
        return Rx2Apollo.from(apolloClient.query(query).responseFetcher(ApolloResponseFetchers.NETWORK_FIRST))
            .map {
                // Missing data or a missing bank account ends the stream with
                // NoSuchElementException and does not emit a null.
                it.data()?.contractBankAccount()
                    ?: throw NoSuchElementException()
            }
    }

    // endregion

    // region Has Payment Medium

    fun hasPaymentMediumQuery(): Observable<Boolean> {
        // NETWORK_ONLY together with the DO_NOT_STORE header means the answer is neither read from
        // nor written to a cache, so each call reflects the server's current state.
        val query = HasPaymentMediumQuery.builder().build()
        return Rx2Apollo.from(
            apolloClient.query(query)
                .httpCachePolicy(HttpCachePolicy.NETWORK_ONLY)
                .cacheHeaders(DO_NOT_CACHE_HEADER)
        )
            .map { it.data()?.hasPaymentMediumForContract() ?: throw NoSuchElementException() }
    }

    // endregion

    // region Register Payment Method

    fun registerPaymentMethod(rateId: String, customerReferenceId: String): Observable<DirectPaymentResponse> {
        val mutation = RegisterPaymentMethodMutation.builder().rateId(rateId).customerReference(customerReferenceId).build()
        // transform yields null when id or link is missing, and that null becomes a
        // NoSuchElementException here.
        return Rx2Apollo.from(apolloClient.mutate(mutation))
            .map { it.data()?.registerPaymentMethod()?.transform() ?: throw NoSuchElementException() }
    }

    // endregion

    // region Helpers

    companion object {

        /**
         * Built lazily on first access and shared through the companion by every caller.
         */
        val DO_NOT_CACHE_HEADER: CacheHeaders by lazy {
            CacheHeaders.builder().addHeader(ApolloCacheHeaders.DO_NOT_STORE, "true").build()
        }

        // region Payment Method

        fun transformPaymentMethodResponse(response: Response<PaymentMethodsQuery.Data>): List<PaymentMethod> {
            // If data or the list is null, the first GraphQL error's message becomes the exception
            // text, and that message is null when there are no errors.
            return response.data()?.contractPaymentMethods()
                ?.map { it.fragments().basePaymentMethod() }
                ?.map { it.transform() }
                ?: throw IllegalStateException(response.errors().firstOrNull()?.message())
        }

        /**
         * The uuid has trailing whitespace trimmed, nullable text fields default to "", and the
         * timestamps are passed through unchanged.
         */
        fun BasePaymentMethod.transform(): PaymentMethod {
            return PaymentMethod(
                id = uuid().trimEnd(),
                applicationId = applicationId() ?: "",
                paymentType = paymentType() ?: "",
                paymentName = paymentName() ?: "",
                directPaymentMethod = directPaymentMethod() ?: "",
                cardCreateMode = cardCreateMode() ?: "",
                emp = emp() ?: "",
                termsOfServiceUrl = termsOfServiceUrl() ?: "",
                termsOfUseUrl = termsOfUseUrl() ?: "",
                createdAt = createdAt(),
                updatedAt = updatedAt()
            )
        }

        // endregion

        // region Register Payment Method

        fun RegisterPaymentMethodMutation.RegisterPaymentMethod.transform(): DirectPaymentResponse? {
            // The return inside each argument exits the whole function. For example, id "42" with
            // a null link returns null instead of a partly filled response.
            return DirectPaymentResponse(
                id = id() ?: return null,
                link = link() ?: return null
            )
        }

        // endregion

        // region Contract Rates

        fun transformContractRatesResponse(response: Response<ContractRatesQuery.Data>): List<RateOption> {
            return response.data()?.contractRateOptions()
                ?.map { it.fragments().baseRateOption() }
                ?.map { it.transform() }
                ?: throw IllegalStateException(response.errors().firstOrNull()?.message())
        }


        /**
         * The id is copied as is, and each nullable text field falls back to "".
         */
        fun BaseRateOption.transform(): RateOption {
            return RateOption(
                id = id(),
                name = name() ?: "",
                description = description() ?: "",
                shortDescription = shortDescription() ?: ""
            )
        }

        // endregion
    }


    /**
     * Outcome of a SEPA creation: isSuccess is false when the response carried GraphQL errors, and
     * errorMessage then holds the first error's text.
     */
    data class CreateContractResult(
        val isSuccess: Boolean,
        val errorMessage: String? = null
    )
    // endregion
}
