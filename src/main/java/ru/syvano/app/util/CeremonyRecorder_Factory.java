/*
 * Builds CeremonyRecorder objects from a Context provider: each get() fetches a Context and passes
 * it to newInstance, which constructs a new recorder. create() only wraps a provider, while
 * newInstance serves callers that already have a Context.
 */
package ru.syvano.app.util;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CeremonyRecorder_Factory implements Factory<CeremonyRecorder> {
  private final Provider<Context> contextProvider;

  public CeremonyRecorder_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CeremonyRecorder get() {
    return newInstance(contextProvider.get());
  }

  public static CeremonyRecorder_Factory create(Provider<Context> contextProvider) {
    return new CeremonyRecorder_Factory(contextProvider);
  }

  public static CeremonyRecorder newInstance(Context context) {
    return new CeremonyRecorder(context);
  }
}
