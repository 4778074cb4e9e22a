/*
 * Builds SuggestionViewModel objects: the instance keeps a Provider of ChatRepository, and each
 * get() pulls a repository from it and passes it to newInstance, which constructs a new view
 * model. create() only wraps a provider, while newInstance serves callers that already hold a
 * repository.
 */
package ru.syvano.app.ui.suggestion;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.syvano.app.data.repository.ChatRepository;

public final class SuggestionViewModel_Factory implements Factory<SuggestionViewModel> {
  private final Provider<ChatRepository> chatRepositoryProvider;

  public SuggestionViewModel_Factory(Provider<ChatRepository> chatRepositoryProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
  }

  @Override
  public SuggestionViewModel get() {
    return newInstance(chatRepositoryProvider.get());
  }

  public static SuggestionViewModel_Factory create(
      Provider<ChatRepository> chatRepositoryProvider) {
    return new SuggestionViewModel_Factory(chatRepositoryProvider);
  }

  public static SuggestionViewModel newInstance(ChatRepository chatRepository) {
    return new SuggestionViewModel(chatRepository);
  }
}
