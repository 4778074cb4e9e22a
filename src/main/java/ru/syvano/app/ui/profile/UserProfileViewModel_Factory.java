/*
 * Builds UserProfileViewModel objects for injection, taking a ProfileRepository from the stored
 * provider at each get call and passing it to the constructor through newInstance.
 */
package ru.syvano.app.ui.profile;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.syvano.app.data.repository.ProfileRepository;

public final class UserProfileViewModel_Factory implements Factory<UserProfileViewModel> {
  private final Provider<ProfileRepository> profileRepositoryProvider;

  public UserProfileViewModel_Factory(Provider<ProfileRepository> profileRepositoryProvider) {
    this.profileRepositoryProvider = profileRepositoryProvider;
  }

  @Override
  public UserProfileViewModel get() {
    // The provider is asked again on every call, so each call makes a fresh view model, and
    // repository sharing depends on the provider's scope.
    return newInstance(profileRepositoryProvider.get());
  }

  public static UserProfileViewModel_Factory create(
      Provider<ProfileRepository> profileRepositoryProvider) {
    return new UserProfileViewModel_Factory(profileRepositoryProvider);
  }

  public static UserProfileViewModel newInstance(ProfileRepository profileRepository) {
    return new UserProfileViewModel(profileRepository);
  }
}
