/*
 * Fills the api field of an already-created CallActionReceiver: injectMembers resolves a MilanaApi
 * from its provider and assigns it through the static injectApi.
 */
package ru.syvano.app.service;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.syvano.app.data.api.MilanaApi;

public final class CallActionReceiver_MembersInjector implements MembersInjector<CallActionReceiver> {
  private final Provider<MilanaApi> apiProvider;

  public CallActionReceiver_MembersInjector(Provider<MilanaApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<CallActionReceiver> create(Provider<MilanaApi> apiProvider) {
    return new CallActionReceiver_MembersInjector(apiProvider);
  }

  @Override
  public void injectMembers(CallActionReceiver instance) {
    injectApi(instance, apiProvider.get());
  }

  public static void injectApi(CallActionReceiver instance, MilanaApi api) {
    // Direct field assignment requires api to be non-private and visible within this package, and
    // it overwrites any earlier value.
    instance.api = api;
  }
}
