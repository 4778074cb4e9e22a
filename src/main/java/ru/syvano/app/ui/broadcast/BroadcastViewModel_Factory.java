/*
 * Builds BroadcastViewModel instances for Dagger from seven providers: WebSocketClient,
 * BroadcastRTCManager, PrefsManager, MilanaApi, ChatRepository, ProfileRepository and an
 * application Context. The constructor or create() stores the providers. Each get() asks every
 * provider for a value and passes the seven results, in that fixed order, to newInstance, which
 * calls the view model's constructor. Nothing is cached, so each get() makes a new view model,
 * while whether its dependencies are shared depends on the providers.
 */
package ru.syvano.app.ui.broadcast;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.syvano.app.data.api.MilanaApi;
import ru.syvano.app.data.repository.ChatRepository;
import ru.syvano.app.data.repository.ProfileRepository;
import ru.syvano.app.data.ws.WebSocketClient;
import ru.syvano.app.util.PrefsManager;
import ru.syvano.app.webrtc.BroadcastRTCManager;

public final class BroadcastViewModel_Factory implements Factory<BroadcastViewModel> {
  private final Provider<WebSocketClient> wsProvider;

  private final Provider<BroadcastRTCManager> rtcProvider;

  private final Provider<PrefsManager> prefsProvider;

  private final Provider<MilanaApi> apiProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<Context> appContextProvider;

  /**
   * Takes the providers in the same order as create() and newInstance take their arguments.
   */
  public BroadcastViewModel_Factory(Provider<WebSocketClient> wsProvider,
      Provider<BroadcastRTCManager> rtcProvider, Provider<PrefsManager> prefsProvider,
      Provider<MilanaApi> apiProvider, Provider<ChatRepository> chatRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<Context> appContextProvider) {
    this.wsProvider = wsProvider;
    this.rtcProvider = rtcProvider;
    this.prefsProvider = prefsProvider;
    this.apiProvider = apiProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public BroadcastViewModel get() {
    // The providers are called in the order of BroadcastViewModel's constructor parameters. A
    // change to that constructor's parameters has to be matched here and in newInstance, create()
    // and the fields.
    return newInstance(wsProvider.get(), rtcProvider.get(), prefsProvider.get(), apiProvider.get(), chatRepositoryProvider.get(), profileRepositoryProvider.get(), appContextProvider.get());
  }

  public static BroadcastViewModel_Factory create(Provider<WebSocketClient> wsProvider,
      Provider<BroadcastRTCManager> rtcProvider, Provider<PrefsManager> prefsProvider,
      Provider<MilanaApi> apiProvider, Provider<ChatRepository> chatRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<Context> appContextProvider) {
    return new BroadcastViewModel_Factory(wsProvider, rtcProvider, prefsProvider, apiProvider, chatRepositoryProvider, profileRepositoryProvider, appContextProvider);
  }

  /**
   * Builds the view model straight from ready dependencies, skipping the providers.
   */
  public static BroadcastViewModel newInstance(WebSocketClient ws, BroadcastRTCManager rtc,
      PrefsManager prefs, MilanaApi api, ChatRepository chatRepository,
      ProfileRepository profileRepository, Context appContext) {
    return new BroadcastViewModel(ws, rtc, prefs, api, chatRepository, profileRepository, appContext);
  }
}
