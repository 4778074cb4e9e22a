/*
 * Supplies AuthRepository to Dagger: get resolves MilanaApi and PrefsManager from their providers,
 * in that order, and passes them to RepositoryModule.INSTANCE.provideAuthRepository. The static
 * create and provideAuthRepository entry points let other generated code build the factory or call
 * the module method directly.
 */
package ru.syvano.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.syvano.app.data.api.MilanaApi;
import ru.syvano.app.data.repository.AuthRepository;
import ru.syvano.app.util.PrefsManager;

public final class RepositoryModule_ProvideAuthRepositoryFactory implements Factory<AuthRepository> {
  private final Provider<MilanaApi> apiProvider;

  private final Provider<PrefsManager> prefsProvider;

  public RepositoryModule_ProvideAuthRepositoryFactory(Provider<MilanaApi> apiProvider,
      Provider<PrefsManager> prefsProvider) {
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public AuthRepository get() {
    return provideAuthRepository(apiProvider.get(), prefsProvider.get());
  }

  public static RepositoryModule_ProvideAuthRepositoryFactory create(
      Provider<MilanaApi> apiProvider, Provider<PrefsManager> prefsProvider) {
    return new RepositoryModule_ProvideAuthRepositoryFactory(apiProvider, prefsProvider);
  }

  public static AuthRepository provideAuthRepository(MilanaApi api, PrefsManager prefs) {
    // Argument order must match the module method's parameter order, and a null return is rejected
    // with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.provideAuthRepository(api, prefs));
  }
}
