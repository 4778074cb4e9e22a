/*
 * Builds ProfileViewModel objects for injection from five stored providers: preferences, the
 * profile and auth repositories, a WebSocket client and a sync engine. Each get call reads every
 * provider once and hands the results to newInstance, which calls the constructor with them in
 * that same order.
 */
package ru.syvano.app.ui.profile;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.syvano.app.data.repository.AuthRepository;
import ru.syvano.app.data.repository.ProfileRepository;
import ru.syvano.app.data.repository.SyncEngine;
import ru.syvano.app.data.ws.WebSocketClient;
import ru.syvano.app.util.PrefsManager;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<PrefsManager> prefsProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<WebSocketClient> wsClientProvider;

  private final Provider<SyncEngine> syncEngineProvider;

  /**
   * Provider order here must match the parameter order of create and of newInstance, since all
   * three pass values by position.
   */
  public ProfileViewModel_Factory(Provider<PrefsManager> prefsProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<WebSocketClient> wsClientProvider,
      Provider<SyncEngine> syncEngineProvider) {
    this.prefsProvider = prefsProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.wsClientProvider = wsClientProvider;
    this.syncEngineProvider = syncEngineProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Every call returns a fresh ProfileViewModel; whether its dependencies are shared depends on
    // the scope of each provider.
    return newInstance(prefsProvider.get(), profileRepositoryProvider.get(),
        authRepositoryProvider.get(), wsClientProvider.get(), syncEngineProvider.get());
  }

  /**
   * Static entry point that only wraps the five providers; no dependency is fetched until get
   * runs.
   */
  public static ProfileViewModel_Factory create(Provider<PrefsManager> prefsProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<WebSocketClient> wsClientProvider,
      Provider<SyncEngine> syncEngineProvider) {
    return new ProfileViewModel_Factory(prefsProvider, profileRepositoryProvider, authRepositoryProvider, wsClientProvider, syncEngineProvider);
  }

  /**
   * Direct construction path for code that already holds all five dependencies.
   */
  public static ProfileViewModel newInstance(PrefsManager prefs,
      ProfileRepository profileRepository, AuthRepository authRepository,
      WebSocketClient wsClient, SyncEngine syncEngine) {
    return new ProfileViewModel(prefs, profileRepository, authRepository, wsClient, syncEngine);
  }
}
