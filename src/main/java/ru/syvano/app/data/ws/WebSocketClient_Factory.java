/*
 * Builds WebSocketClient instances for Dagger from a PrefsManager and an application Context, each
 * taken from its provider at the moment get is called. The static newInstance holds the actual
 * construction, so other generated code can call it directly with arguments it has already
 * resolved.
 */
package ru.syvano.app.data.ws;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.syvano.app.util.PrefsManager;

public final class WebSocketClient_Factory implements Factory<WebSocketClient> {
  private final Provider<PrefsManager> prefsProvider;

  private final Provider<Context> appContextProvider;

  public WebSocketClient_Factory(Provider<PrefsManager> prefsProvider,
      Provider<Context> appContextProvider) {
    this.prefsProvider = prefsProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public WebSocketClient get() {
    // Both providers are queried on every call, prefs first, and a new client is constructed each
    // time.
    return newInstance(prefsProvider.get(), appContextProvider.get());
  }

  public static WebSocketClient_Factory create(Provider<PrefsManager> prefsProvider,
      Provider<Context> appContextProvider) {
    return new WebSocketClient_Factory(prefsProvider, appContextProvider);
  }

  public static WebSocketClient newInstance(PrefsManager prefs, Context appContext) {
    return new WebSocketClient(prefs, appContext);
  }
}
