/*
 * Supplies ProfileRepository to Dagger by resolving MilanaApi, PrefsManager and MilanaDatabase and
 * passing them to RepositoryModule.INSTANCE.provideProfileRepository. Unlike the chat factory,
 * which receives a single ChatDao, this one receives the whole MilanaDatabase.
 */
package ru.syvano.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.syvano.app.data.api.MilanaApi;
import ru.syvano.app.data.db.MilanaDatabase;
import ru.syvano.app.data.repository.ProfileRepository;
import ru.syvano.app.util.PrefsManager;

/**
 * Same shape as the auth repository factory: api, prefs and the database are passed positionally to
 * RepositoryModule.provideProfileRepository.
 */
public final class RepositoryModule_ProvideProfileRepositoryFactory implements Factory<ProfileRepository> {
  private final Provider<MilanaApi> apiProvider;

  private final Provider<PrefsManager> prefsProvider;

  private final Provider<MilanaDatabase> dbProvider;

  public RepositoryModule_ProvideProfileRepositoryFactory(Provider<MilanaApi> apiProvider,
      Provider<PrefsManager> prefsProvider, Provider<MilanaDatabase> dbProvider) {
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
    this.dbProvider = dbProvider;
  }

  @Override
  public ProfileRepository get() {
    // Providers are called in parameter order, first api, then prefs, then db, on each get, so
    // each call may trigger creation of whatever those providers build.
    return provideProfileRepository(apiProvider.get(), prefsProvider.get(), dbProvider.get());
  }

  public static RepositoryModule_ProvideProfileRepositoryFactory create(
      Provider<MilanaApi> apiProvider, Provider<PrefsManager> prefsProvider,
      Provider<MilanaDatabase> dbProvider) {
    return new RepositoryModule_ProvideProfileRepositoryFactory(apiProvider, prefsProvider, dbProvider);
  }

  public static ProfileRepository provideProfileRepository(MilanaApi api, PrefsManager prefs,
      MilanaDatabase db) {
    // A null ProfileRepository from the module method fails here with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.provideProfileRepository(api, prefs, db));
  }
}
