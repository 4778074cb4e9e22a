/*
 * Builds WebRTCManager objects from a Context provider: each get() fetches a Context and passes it
 * to newInstance, which constructs a new manager. create() only wraps a provider, while
 * newInstance serves callers that already hold a Context.
 */
package ru.syvano.app.webrtc;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WebRTCManager_Factory implements Factory<WebRTCManager> {
  private final Provider<Context> contextProvider;

  public WebRTCManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WebRTCManager get() {
    return newInstance(contextProvider.get());
  }

  public static WebRTCManager_Factory create(Provider<Context> contextProvider) {
    return new WebRTCManager_Factory(contextProvider);
  }

  public static WebRTCManager newInstance(Context context) {
    return new WebRTCManager(context);
  }
}
