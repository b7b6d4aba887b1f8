/*
 * Supplies PaymentMethodsApi instances to Dagger by combining an ApolloClient with a
 * CreditCardDataRepo. Both come from providers stored at construction, and neither provider is
 * read until get runs.
 */
package com.renmedex.networking.services;

import com.apollographql.apollo.ApolloClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PaymentMethodsApi_Factory implements Factory<PaymentMethodsApi> {
  private final Provider<ApolloClient> apolloClientProvider;

  private final Provider<CreditCardDataRepo> creditCardDataRepoProvider;

  public PaymentMethodsApi_Factory(Provider<ApolloClient> apolloClientProvider,
      Provider<CreditCardDataRepo> creditCardDataRepoProvider) {
    this.apolloClientProvider = apolloClientProvider;
    this.creditCardDataRepoProvider = creditCardDataRepoProvider;
  }

  @Override
  public PaymentMethodsApi get() {
    // Each call queries the Apollo client provider first and the repo provider second, then builds
    // a new PaymentMethodsApi from the two results.
    return newInstance(apolloClientProvider.get(), creditCardDataRepoProvider.get());
  }

  public static PaymentMethodsApi_Factory create(Provider<ApolloClient> apolloClientProvider,
      Provider<CreditCardDataRepo> creditCardDataRepoProvider) {
    return new PaymentMethodsApi_Factory(apolloClientProvider, creditCardDataRepoProvider);
  }

  /**
   * Bypasses the providers, so callers that already hold both dependencies can construct the API
   * directly.
   */
  public static PaymentMethodsApi newInstance(ApolloClient apolloClient,
      CreditCardDataRepo creditCardDataRepo) {
    return new PaymentMethodsApi(apolloClient, creditCardDataRepo);
  }
}
