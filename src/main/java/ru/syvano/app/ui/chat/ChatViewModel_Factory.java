/*
 * Builds ChatViewModel instances for Dagger from seven providers, one per constructor argument.
 * create wraps the providers in a factory, get asks every provider for a value and passes the
 * values to newInstance, and newInstance calls the constructor directly, so callers can also build
 * the view model outside the graph.
 */
package ru.syvano.app.ui.chat;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.syvano.app.data.repository.ChatRepository;
import ru.syvano.app.data.repository.ProfileRepository;
import ru.syvano.app.data.ws.WebSocketClient;
import ru.syvano.app.util.PrefsManager;
import ru.syvano.app.util.VoicePlayer;
import ru.syvano.app.util.VoiceRecorder;

public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  /**
   * The provider is stored rather than its value, so every get call resolves the dependency again;
   * whether that gives a shared or a fresh object depends on how the provider itself is scoped.
   */
  private final Provider<Context> contextProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<WebSocketClient> wsClientProvider;

  private final Provider<PrefsManager> prefsProvider;

  private final Provider<VoicePlayer> voicePlayerProvider;

  private final Provider<VoiceRecorder> voiceRecorderProvider;

  public ChatViewModel_Factory(Provider<Context> contextProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<WebSocketClient> wsClientProvider, Provider<PrefsManager> prefsProvider,
      Provider<VoicePlayer> voicePlayerProvider, Provider<VoiceRecorder> voiceRecorderProvider) {
    this.contextProvider = contextProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.wsClientProvider = wsClientProvider;
    this.prefsProvider = prefsProvider;
    this.voicePlayerProvider = voicePlayerProvider;
    this.voiceRecorderProvider = voiceRecorderProvider;
  }

  @Override
  public ChatViewModel get() {
    // Arguments follow the ChatViewModel constructor order: context, chat repository, profile
    // repository, socket client, prefs, voice player, voice recorder. Each call returns a new view
    // model.
    return newInstance(contextProvider.get(), chatRepositoryProvider.get(), profileRepositoryProvider.get(), wsClientProvider.get(), prefsProvider.get(), voicePlayerProvider.get(), voiceRecorderProvider.get());
  }

  public static ChatViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<WebSocketClient> wsClientProvider, Provider<PrefsManager> prefsProvider,
      Provider<VoicePlayer> voicePlayerProvider, Provider<VoiceRecorder> voiceRecorderProvider) {
    return new ChatViewModel_Factory(contextProvider, chatRepositoryProvider, profileRepositoryProvider, wsClientProvider, prefsProvider, voicePlayerProvider, voiceRecorderProvider);
  }

  public static ChatViewModel newInstance(Context context, ChatRepository chatRepository,
      ProfileRepository profileRepository, WebSocketClient wsClient, PrefsManager prefs,
      VoicePlayer voicePlayer, VoiceRecorder voiceRecorder) {
    // Nothing is checked here, so whatever the providers return reaches the constructor unchanged.
    return new ChatViewModel(context, chatRepository, profileRepository, wsClient, prefs, voicePlayer, voiceRecorder);
  }
}
