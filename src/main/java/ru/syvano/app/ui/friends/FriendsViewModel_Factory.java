/*
 * Builds FriendsViewModel for Dagger from providers of the profile repository, preferences and
 * socket client. get pulls one value from each provider on every call and passes the values to
 * newInstance, which invokes the constructor directly and so returns a new view model each time.
 */
package ru.syvano.app.ui.friends;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.syvano.app.data.repository.ProfileRepository;
import ru.syvano.app.data.ws.WebSocketClient;
import ru.syvano.app.util.PrefsManager;

public final class FriendsViewModel_Factory implements Factory<FriendsViewModel> {
  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<PrefsManager> prefsProvider;

  private final Provider<WebSocketClient> wsClientProvider;

  public FriendsViewModel_Factory(Provider<ProfileRepository> profileRepositoryProvider,
      Provider<PrefsManager> prefsProvider, Provider<WebSocketClient> wsClientProvider) {
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.prefsProvider = prefsProvider;
    this.wsClientProvider = wsClientProvider;
  }

  @Override
  public FriendsViewModel get() {
    // Arguments follow the constructor order: profile repository, prefs, socket client. A new
    // dependency has to take the same position in the fields, the constructor, create, get and
    // newInstance.
    return newInstance(profileRepositoryProvider.get(), prefsProvider.get(), wsClientProvider.get());
  }

  public static FriendsViewModel_Factory create(
      Provider<ProfileRepository> profileRepositoryProvider, Provider<PrefsManager> prefsProvider,
      Provider<WebSocketClient> wsClientProvider) {
    return new FriendsViewModel_Factory(profileRepositoryProvider, prefsProvider, wsClientProvider);
  }

  public static FriendsViewModel newInstance(ProfileRepository profileRepository, PrefsManager prefs,
      WebSocketClient wsClient) {
    return new FriendsViewModel(profileRepository, prefs, wsClient);
  }
}
