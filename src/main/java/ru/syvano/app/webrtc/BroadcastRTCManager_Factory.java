/*
 * Builds BroadcastRTCManager objects from a Context provider: each get() fetches a Context and
 * passes it to newInstance, which constructs a new manager. create() only wraps a provider, while
 * newInstance serves callers that already have a Context.
 */
package ru.syvano.app.webrtc;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BroadcastRTCManager_Factory implements Factory<BroadcastRTCManager> {
  private final Provider<Context> contextProvider;

  public BroadcastRTCManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BroadcastRTCManager get() {
    return newInstance(contextProvider.get());
  }

  public static BroadcastRTCManager_Factory create(Provider<Context> contextProvider) {
    return new BroadcastRTCManager_Factory(contextProvider);
  }

  public static BroadcastRTCManager newInstance(Context context) {
    return new BroadcastRTCManager(context);
  }
}
