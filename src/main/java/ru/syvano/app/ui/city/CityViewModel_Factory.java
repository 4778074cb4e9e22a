/*
 * Creates CityViewModel for Dagger from a single ChatRepository provider. get resolves the
 * repository on every call and hands it to newInstance, which runs the constructor and can also be
 * called directly, so each get yields a new view model.
 */
package ru.syvano.app.ui.city;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.syvano.app.data.repository.ChatRepository;

public final class CityViewModel_Factory implements Factory<CityViewModel> {
  private final Provider<ChatRepository> chatRepositoryProvider;

  public CityViewModel_Factory(Provider<ChatRepository> chatRepositoryProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
  }

  @Override
  public CityViewModel get() {
    return newInstance(chatRepositoryProvider.get());
  }

  public static CityViewModel_Factory create(Provider<ChatRepository> chatRepositoryProvider) {
    return new CityViewModel_Factory(chatRepositoryProvider);
  }

  public static CityViewModel newInstance(ChatRepository chatRepository) {
    return new CityViewModel(chatRepository);
  }
}
