/*
 * Builds AuthViewModel instances for Dagger from an AuthRepository provider and a PrefsManager
 * provider, which the constructor or create() stores. get() takes one value from each provider and
 * hands them to newInstance, which runs the view model's constructor; nothing is cached here, so
 * each get() yields a new view model.
 */
package ru.syvano.app.ui.auth;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.syvano.app.data.repository.AuthRepository;
import ru.syvano.app.util.PrefsManager;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<PrefsManager> prefsProvider;

  public AuthViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<PrefsManager> prefsProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public AuthViewModel get() {
    return newInstance(authRepositoryProvider.get(), prefsProvider.get());
  }

  public static AuthViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<PrefsManager> prefsProvider) {
    return new AuthViewModel_Factory(authRepositoryProvider, prefsProvider);
  }

  /**
   * Needs no factory instance, so code that already holds both dependencies can build the view
   * model directly.
   */
  public static AuthViewModel newInstance(AuthRepository authRepository, PrefsManager prefs) {
    return new AuthViewModel(authRepository, prefs);
  }
}
