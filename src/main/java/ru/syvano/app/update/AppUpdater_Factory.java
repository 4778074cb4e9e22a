/*
 * Builds AppUpdater objects from three providers, for a Context, a MilanaApi and an OkHttpClient.
 * Each get() queries all three providers in that order and hands the results to newInstance, which
 * passes them to the AppUpdater constructor in the same positions. create() only wraps the
 * providers, while newInstance lets callers that already hold the three objects bypass providers
 * entirely.
 */
package ru.syvano.app.update;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import ru.syvano.app.data.api.MilanaApi;

public final class AppUpdater_Factory implements Factory<AppUpdater> {
  private final Provider<Context> contextProvider;

  private final Provider<MilanaApi> apiProvider;

  private final Provider<OkHttpClient> clientProvider;

  public AppUpdater_Factory(Provider<Context> contextProvider, Provider<MilanaApi> apiProvider,
      Provider<OkHttpClient> clientProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public AppUpdater get() {
    return newInstance(contextProvider.get(), apiProvider.get(), clientProvider.get());
  }

  public static AppUpdater_Factory create(Provider<Context> contextProvider,
      Provider<MilanaApi> apiProvider, Provider<OkHttpClient> clientProvider) {
    return new AppUpdater_Factory(contextProvider, apiProvider, clientProvider);
  }

  public static AppUpdater newInstance(Context context, MilanaApi api, OkHttpClient client) {
    return new AppUpdater(context, api, client);
  }
}
