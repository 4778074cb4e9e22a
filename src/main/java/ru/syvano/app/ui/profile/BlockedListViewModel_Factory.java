/*
 * Builds BlockedListViewModel objects for injection, taking a ProfileRepository from the stored
 * provider at each get call and passing it to the constructor through newInstance.
 */
package ru.syvano.app.ui.profile;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.syvano.app.data.repository.ProfileRepository;

public final class BlockedListViewModel_Factory implements Factory<BlockedListViewModel> {
  private final Provider<ProfileRepository> profileRepositoryProvider;

  public BlockedListViewModel_Factory(Provider<ProfileRepository> profileRepositoryProvider) {
    this.profileRepositoryProvider = profileRepositoryProvider;
  }

  @Override
  public BlockedListViewModel get() {
    // The provider is asked again on every call, so each call makes a fresh view model and the
    // repository's sharing depends on the provider's scope.
    return newInstance(profileRepositoryProvider.get());
  }

  public static BlockedListViewModel_Factory create(
      Provider<ProfileRepository> profileRepositoryProvider) {
    return new BlockedListViewModel_Factory(profileRepositoryProvider);
  }

  public static BlockedListViewModel newInstance(ProfileRepository profileRepository) {
    return new BlockedListViewModel(profileRepository);
  }
}
