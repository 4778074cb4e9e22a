/*
 * Builds RegisterViewModel instances for Dagger from a MilanaApi provider and a PrefsManager
 * provider, both held from construction. Each get() draws one value from each provider and passes
 * them to newInstance in that order, so every call yields a fresh view model.
 */
package ru.syvano.app.ui.auth;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.syvano.app.data.api.MilanaApi;
import ru.syvano.app.util.PrefsManager;

public final class RegisterViewModel_Factory implements Factory<RegisterViewModel> {
  private final Provider<MilanaApi> apiProvider;

  private final Provider<PrefsManager> prefsProvider;

  public RegisterViewModel_Factory(Provider<MilanaApi> apiProvider,
      Provider<PrefsManager> prefsProvider) {
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public RegisterViewModel get() {
    return newInstance(apiProvider.get(), prefsProvider.get());
  }

  public static RegisterViewModel_Factory create(Provider<MilanaApi> apiProvider,
      Provider<PrefsManager> prefsProvider) {
    return new RegisterViewModel_Factory(apiProvider, prefsProvider);
  }

  /**
   * Usable without a factory when both dependencies are already at hand.
   */
  public static RegisterViewModel newInstance(MilanaApi api, PrefsManager prefs) {
    return new RegisterViewModel(api, prefs);
  }
}
