/*
 * Supplies CreditCardDataRepo instances to Dagger, building each one from the Retrofit client
 * returned by the provider held since construction.
 */
package com.renmedex.networking.services;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class CreditCardDataRepo_Factory implements Factory<CreditCardDataRepo> {
  private final Provider<Retrofit> retrofitProvider;

  public CreditCardDataRepo_Factory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public CreditCardDataRepo get() {
    // Builds a new repo on every call, and asks the provider for Retrofit only at that moment.
    return newInstance(retrofitProvider.get());
  }

  public static CreditCardDataRepo_Factory create(Provider<Retrofit> retrofitProvider) {
    return new CreditCardDataRepo_Factory(retrofitProvider);
  }

  public static CreditCardDataRepo newInstance(Retrofit retrofit) {
    return new CreditCardDataRepo(retrofit);
  }
}
