/*
 * Builds CallViewModel instances for Dagger from five providers: Context, WebSocketClient,
 * PrefsManager, MilanaApi and WebRTCManager, which the constructor or create() stores. Each get()
 * pulls one value from every provider and passes them, in that order, to newInstance, which calls
 * the view model's constructor. Nothing is cached, so every get() produces a new view model.
 */
package ru.syvano.app.ui.calls;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.syvano.app.data.api.MilanaApi;
import ru.syvano.app.data.ws.WebSocketClient;
import ru.syvano.app.util.PrefsManager;
import ru.syvano.app.webrtc.WebRTCManager;

public final class CallViewModel_Factory implements Factory<CallViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<WebSocketClient> wsClientProvider;

  private final Provider<PrefsManager> prefsProvider;

  private final Provider<MilanaApi> apiProvider;

  private final Provider<WebRTCManager> webRTCManagerProvider;

  public CallViewModel_Factory(Provider<Context> contextProvider,
      Provider<WebSocketClient> wsClientProvider, Provider<PrefsManager> prefsProvider,
      Provider<MilanaApi> apiProvider, Provider<WebRTCManager> webRTCManagerProvider) {
    this.contextProvider = contextProvider;
    this.wsClientProvider = wsClientProvider;
    this.prefsProvider = prefsProvider;
    this.apiProvider = apiProvider;
    this.webRTCManagerProvider = webRTCManagerProvider;
  }

  @Override
  public CallViewModel get() {
    // The argument order follows CallViewModel's constructor. A change to its parameters must be
    // matched in newInstance, create(), the constructor and the fields.
    return newInstance(contextProvider.get(), wsClientProvider.get(), prefsProvider.get(), apiProvider.get(), webRTCManagerProvider.get());
  }

  public static CallViewModel_Factory create(Provider<Context> contextProvider,
      Provider<WebSocketClient> wsClientProvider, Provider<PrefsManager> prefsProvider,
      Provider<MilanaApi> apiProvider, Provider<WebRTCManager> webRTCManagerProvider) {
    return new CallViewModel_Factory(contextProvider, wsClientProvider, prefsProvider, apiProvider, webRTCManagerProvider);
  }

  /**
   * Builds the view model directly from ready dependencies without any provider.
   */
  public static CallViewModel newInstance(Context context, WebSocketClient wsClient,
      PrefsManager prefs, MilanaApi api, WebRTCManager webRTCManager) {
    return new CallViewModel(context, wsClient, prefs, api, webRTCManager);
  }
}
