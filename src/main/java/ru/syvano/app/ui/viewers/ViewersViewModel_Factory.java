/*
 * Builds ViewersViewModel objects: the instance keeps a Provider of ProfileRepository, and each
 * get() pulls a repository from it and passes it to newInstance, which constructs a new view
 * model. create() only wraps a provider, while newInstance serves callers that already hold a
 * repository.
 */
package ru.syvano.app.ui.viewers;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.syvano.app.data.repository.ProfileRepository;

public final class ViewersViewModel_Factory implements Factory<ViewersViewModel> {
  private final Provider<ProfileRepository> profileRepositoryProvider;

  public ViewersViewModel_Factory(Provider<ProfileRepository> profileRepositoryProvider) {
    this.profileRepositoryProvider = profileRepositoryProvider;
  }

  @Override
  public ViewersViewModel get() {
    return newInstance(profileRepositoryProvider.get());
  }

  public static ViewersViewModel_Factory create(
      Provider<ProfileRepository> profileRepositoryProvider) {
    return new ViewersViewModel_Factory(profileRepositoryProvider);
  }

  public static ViewersViewModel newInstance(ProfileRepository profileRepository) {
    return new ViewersViewModel(profileRepository);
  }
}
