/*
 * Sets the wsClient field of an existing ConnectionService to a WebSocketClient taken from the
 * provider each time injectMembers runs.
 */
package ru.syvano.app.service;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.syvano.app.data.ws.WebSocketClient;

public final class ConnectionService_MembersInjector implements MembersInjector<ConnectionService> {
  private final Provider<WebSocketClient> wsClientProvider;

  public ConnectionService_MembersInjector(Provider<WebSocketClient> wsClientProvider) {
    this.wsClientProvider = wsClientProvider;
  }

  public static MembersInjector<ConnectionService> create(
      Provider<WebSocketClient> wsClientProvider) {
    return new ConnectionService_MembersInjector(wsClientProvider);
  }

  @Override
  public void injectMembers(ConnectionService instance) {
    injectWsClient(instance, wsClientProvider.get());
  }

  public static void injectWsClient(ConnectionService instance, WebSocketClient wsClient) {
    // Writes the field directly, so wsClient must be accessible from this package, and injection
    // replaces whatever the field held.
    instance.wsClient = wsClient;
  }
}
