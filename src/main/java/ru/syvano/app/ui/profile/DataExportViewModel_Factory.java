/*
 * Builds DataExportViewModel objects for injection from two stored providers, the Application and
 * a ChatRepository, reading both at each get call and passing them to the constructor through
 * newInstance.
 */
package ru.syvano.app.ui.profile;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.syvano.app.data.repository.ChatRepository;

public final class DataExportViewModel_Factory implements Factory<DataExportViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  public DataExportViewModel_Factory(Provider<Application> applicationProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
  }

  @Override
  public DataExportViewModel get() {
    // Arguments are fetched in constructor order, application first, and each call makes a fresh
    // view model.
    return newInstance(applicationProvider.get(), chatRepositoryProvider.get());
  }

  public static DataExportViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    return new DataExportViewModel_Factory(applicationProvider, chatRepositoryProvider);
  }

  /**
   * Static, so code that already holds both dependencies can build the view model without a
   * factory or providers.
   */
  public static DataExportViewModel newInstance(Application application,
      ChatRepository chatRepository) {
    return new DataExportViewModel(application, chatRepository);
  }
}
