/*
 * Supplies ChatRepository to Dagger from three dependencies: MilanaApi, PrefsManager and ChatDao.
 * get pulls each from its provider, in that order, then hands them to
 * RepositoryModule.INSTANCE.provideChatRepository through the static provideChatRepository, which
 * also rejects a null result.
 */
package ru.syvano.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.syvano.app.data.api.MilanaApi;
import ru.syvano.app.data.db.dao.ChatDao;
import ru.syvano.app.data.repository.ChatRepository;
import ru.syvano.app.util.PrefsManager;

public final class RepositoryModule_ProvideChatRepositoryFactory implements Factory<ChatRepository> {
  private final Provider<MilanaApi> apiProvider;

  private final Provider<PrefsManager> prefsProvider;

  private final Provider<ChatDao> chatDaoProvider;

  public RepositoryModule_ProvideChatRepositoryFactory(Provider<MilanaApi> apiProvider,
      Provider<PrefsManager> prefsProvider, Provider<ChatDao> chatDaoProvider) {
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
    this.chatDaoProvider = chatDaoProvider;
  }

  @Override
  public ChatRepository get() {
    // Every call resolves all three providers afresh, so whether the repository gets new or shared
    // dependencies depends on the providers passed to create.
    return provideChatRepository(apiProvider.get(), prefsProvider.get(), chatDaoProvider.get());
  }

  public static RepositoryModule_ProvideChatRepositoryFactory create(
      Provider<MilanaApi> apiProvider, Provider<PrefsManager> prefsProvider,
      Provider<ChatDao> chatDaoProvider) {
    return new RepositoryModule_ProvideChatRepositoryFactory(apiProvider, prefsProvider, chatDaoProvider);
  }

  public static ChatRepository provideChatRepository(MilanaApi api, PrefsManager prefs,
      ChatDao chatDao) {
    // checkNotNullFromProvides turns a null from the module method into a NullPointerException.
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.provideChatRepository(api, prefs, chatDao));
  }
}
