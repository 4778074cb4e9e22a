/*
 * Builds SettingsViewModel objects for injection from an AppUpdater provider and a PrefsManager
 * provider, reading both at each get call and passing them to the constructor through newInstance.
 */
package ru.syvano.app.ui.profile;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.syvano.app.update.AppUpdater;
import ru.syvano.app.util.PrefsManager;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<AppUpdater> appUpdaterProvider;

  private final Provider<PrefsManager> prefsProvider;

  public SettingsViewModel_Factory(Provider<AppUpdater> appUpdaterProvider,
      Provider<PrefsManager> prefsProvider) {
    this.appUpdaterProvider = appUpdaterProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public SettingsViewModel get() {
    // The updater goes first to match the constructor's parameter order; each call makes a fresh
    // view model.
    return newInstance(appUpdaterProvider.get(), prefsProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<AppUpdater> appUpdaterProvider,
      Provider<PrefsManager> prefsProvider) {
    return new SettingsViewModel_Factory(appUpdaterProvider, prefsProvider);
  }

  /**
   * Direct construction path for code that already holds both dependencies, with no providers
   * involved.
   */
  public static SettingsViewModel newInstance(AppUpdater appUpdater, PrefsManager prefs) {
    return new SettingsViewModel(appUpdater, prefs);
  }
}
