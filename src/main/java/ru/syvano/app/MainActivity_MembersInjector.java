/*
 * Fills MainActivity's prefs, biometric manager and WebSocket client fields from three Dagger
 * providers. The constructor and create only store the providers. injectMembers later pulls one
 * instance from each provider and hands it to the matching static setter. Callers can also use a
 * setter on its own to set a single field directly.
 */
package ru.syvano.app;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.syvano.app.data.ws.WebSocketClient;
import ru.syvano.app.util.BiometricManager;
import ru.syvano.app.util.PrefsManager;

@SuppressWarnings({
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  // Only read inside injectMembers, so the provider's binding decides whether each activity gets a
  // shared PrefsManager or a fresh one.
  private final Provider<PrefsManager> prefsProvider;

  private final Provider<BiometricManager> biometricManagerProvider;

  private final Provider<WebSocketClient> wsClientProvider;

  public MainActivity_MembersInjector(Provider<PrefsManager> prefsProvider,
      Provider<BiometricManager> biometricManagerProvider,
      Provider<WebSocketClient> wsClientProvider) {
    this.prefsProvider = prefsProvider;
    this.biometricManagerProvider = biometricManagerProvider;
    this.wsClientProvider = wsClientProvider;
  }

  // Does the same as the constructor and checks nothing, so a null provider fails only later, when
  // injectMembers calls get on it.
  public static MembersInjector<MainActivity> create(Provider<PrefsManager> prefsProvider,
      Provider<BiometricManager> biometricManagerProvider,
      Provider<WebSocketClient> wsClientProvider) {
    return new MainActivity_MembersInjector(prefsProvider, biometricManagerProvider, wsClientProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Each provider is asked once per call, so a second injection assigns whatever the providers
    // return then. Fields are set in this order: prefs, biometric manager, then the socket client.
    injectPrefs(instance, prefsProvider.get());
    injectBiometricManager(instance, biometricManagerProvider.get());
    injectWsClient(instance, wsClientProvider.get());
  }

  // Assigns straight to the field, so that field must be reachable from this package; a null
  // argument is stored unchanged.
  public static void injectPrefs(MainActivity instance, PrefsManager prefs) {
    instance.prefs = prefs;
  }

  public static void injectBiometricManager(MainActivity instance,
      BiometricManager biometricManager) {
    instance.biometricManager = biometricManager;
  }

  public static void injectWsClient(MainActivity instance, WebSocketClient wsClient) {
    instance.wsClient = wsClient;
  }
}
