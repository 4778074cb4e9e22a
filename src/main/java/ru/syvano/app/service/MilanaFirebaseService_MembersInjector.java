/*
 * Injects the prefs and api fields of an existing MilanaFirebaseService. injectMembers resolves
 * PrefsManager first and assigns it, then resolves and assigns MilanaApi; the static injectPrefs
 * and injectApi let callers set each field on its own.
 */
package ru.syvano.app.service;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.syvano.app.data.api.MilanaApi;
import ru.syvano.app.util.PrefsManager;

public final class MilanaFirebaseService_MembersInjector implements MembersInjector<MilanaFirebaseService> {
  private final Provider<PrefsManager> prefsProvider;

  private final Provider<MilanaApi> apiProvider;

  public MilanaFirebaseService_MembersInjector(Provider<PrefsManager> prefsProvider,
      Provider<MilanaApi> apiProvider) {
    this.prefsProvider = prefsProvider;
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<MilanaFirebaseService> create(Provider<PrefsManager> prefsProvider,
      Provider<MilanaApi> apiProvider) {
    return new MilanaFirebaseService_MembersInjector(prefsProvider, apiProvider);
  }

  @Override
  public void injectMembers(MilanaFirebaseService instance) {
    // If the api provider throws, prefs has already been set, which leaves the instance partly
    // injected.
    injectPrefs(instance, prefsProvider.get());
    injectApi(instance, apiProvider.get());
  }

  public static void injectPrefs(MilanaFirebaseService instance, PrefsManager prefs) {
    // Both fields are assigned directly, so neither may be private in MilanaFirebaseService.
    instance.prefs = prefs;
  }

  public static void injectApi(MilanaFirebaseService instance, MilanaApi api) {
    instance.api = api;
  }
}
