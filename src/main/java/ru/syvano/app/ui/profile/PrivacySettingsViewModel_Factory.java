/*
 * Builds PrivacySettingsViewModel objects for injection, taking a ProfileRepository from the
 * stored provider at each get call and handing it to the constructor through newInstance.
 */
package ru.syvano.app.ui.profile;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.syvano.app.data.repository.ProfileRepository;

public final class PrivacySettingsViewModel_Factory implements Factory<PrivacySettingsViewModel> {
  private final Provider<ProfileRepository> profileRepositoryProvider;

  public PrivacySettingsViewModel_Factory(Provider<ProfileRepository> profileRepositoryProvider) {
    this.profileRepositoryProvider = profileRepositoryProvider;
  }

  @Override
  public PrivacySettingsViewModel get() {
    // The provider is asked again on every call, so each call yields a fresh view model, and
    // repository sharing depends on the provider's scope.
    return newInstance(profileRepositoryProvider.get());
  }

  public static PrivacySettingsViewModel_Factory create(
      Provider<ProfileRepository> profileRepositoryProvider) {
    return new PrivacySettingsViewModel_Factory(profileRepositoryProvider);
  }

  public static PrivacySettingsViewModel newInstance(ProfileRepository profileRepository) {
    return new PrivacySettingsViewModel(profileRepository);
  }
}
