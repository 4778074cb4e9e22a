/*
 * Creates SkyViewModel for Dagger from a single ChatRepository provider. get resolves the
 * repository on every call and hands it to newInstance, which runs the constructor and can also be
 * called directly, so each get yields a new view model.
 */
package ru.syvano.app.ui.city;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.syvano.app.data.repository.ChatRepository;

public final class SkyViewModel_Factory implements Factory<SkyViewModel> {
  private final Provider<ChatRepository> chatRepositoryProvider;

  public SkyViewModel_Factory(Provider<ChatRepository> chatRepositoryProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
  }

  @Override
  public SkyViewModel get() {
    return newInstance(chatRepositoryProvider.get());
  }

  public static SkyViewModel_Factory create(Provider<ChatRepository> chatRepositoryProvider) {
    return new SkyViewModel_Factory(chatRepositoryProvider);
  }

  public static SkyViewModel newInstance(ChatRepository chatRepository) {
    return new SkyViewModel(chatRepository);
  }
}
