package ru.syvano.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.syvano.app.data.api.MilanaApi;
import ru.syvano.app.data.repository.ProfileRepository;
import ru.syvano.app.util.PrefsManager;

/**
 * Same shape as the auth repository factory: api and prefs are passed positionally to
 * RepositoryModule.provideProfileRepository.
 */
public final class RepositoryModule_ProvideProfileRepositoryFactory implements Factory<ProfileRepository> {
  private final Provider<MilanaApi> apiProvider;

  private final Provider<PrefsManager> prefsProvider;

  public RepositoryModule_ProvideProfileRepositoryFactory(Provider<MilanaApi> apiProvider,
      Provider<PrefsManager> prefsProvider) {
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public ProfileRepository get() {
    return provideProfileRepository(apiProvider.get(), prefsProvider.get());
  }

  public static RepositoryModule_ProvideProfileRepositoryFactory create(
      Provider<MilanaApi> apiProvider, Provider<PrefsManager> prefsProvider) {
    return new RepositoryModule_ProvideProfileRepositoryFactory(apiProvider, prefsProvider);
  }

  public static ProfileRepository provideProfileRepository(MilanaApi api, PrefsManager prefs) {
    // The non-null check runs on every get(), because nothing here is cached.
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.provideProfileRepository(api, prefs));
  }
}
