/*
 * Supplies MilanaApi to Dagger by resolving a Retrofit instance and delegating to
 * NetworkModule.INSTANCE.provideMilanaApi; the Retrofit instance is fetched from its provider on
 * every get call.
 */
package ru.syvano.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import ru.syvano.app.data.api.MilanaApi;

public final class NetworkModule_ProvideMilanaApiFactory implements Factory<MilanaApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideMilanaApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public MilanaApi get() {
    return provideMilanaApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideMilanaApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideMilanaApiFactory(retrofitProvider);
  }

  public static MilanaApi provideMilanaApi(Retrofit retrofit) {
    // A null result from the module method becomes a NullPointerException here instead of being
    // handed on.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideMilanaApi(retrofit));
  }
}
