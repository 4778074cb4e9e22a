/*
 * Sets MilanaApp's prefs and api fields from two Dagger providers. The constructor or create
 * stores the providers. injectMembers reads one value from each, PrefsManager first, and passes it
 * to the matching static setter.
 */
package ru.syvano.app;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.syvano.app.data.api.MilanaApi;
import ru.syvano.app.util.PrefsManager;

@SuppressWarnings({
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class MilanaApp_MembersInjector implements MembersInjector<MilanaApp> {
  private final Provider<PrefsManager> prefsProvider;

  private final Provider<MilanaApi> apiProvider;

  public MilanaApp_MembersInjector(Provider<PrefsManager> prefsProvider,
      Provider<MilanaApi> apiProvider) {
    this.prefsProvider = prefsProvider;
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<MilanaApp> create(Provider<PrefsManager> prefsProvider,
      Provider<MilanaApi> apiProvider) {
    return new MilanaApp_MembersInjector(prefsProvider, apiProvider);
  }

  // Asks the providers again on every call, so a second injection assigns whatever they return at
  // that time.
  @Override
  public void injectMembers(MilanaApp instance) {
    injectPrefs(instance, prefsProvider.get());
    injectApi(instance, apiProvider.get());
  }

  public static void injectPrefs(MilanaApp instance, PrefsManager prefs) {
    instance.prefs = prefs;
  }

  public static void injectApi(MilanaApp instance, MilanaApi api) {
    instance.api = api;
  }
}
