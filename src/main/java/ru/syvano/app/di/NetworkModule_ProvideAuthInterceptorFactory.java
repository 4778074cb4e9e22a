/*
 * Supplies an AuthInterceptor to Dagger by resolving a PrefsManager from its provider and passing
 * it to NetworkModule.INSTANCE.provideAuthInterceptor.
 */
package ru.syvano.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.syvano.app.data.api.AuthInterceptor;
import ru.syvano.app.util.PrefsManager;

public final class NetworkModule_ProvideAuthInterceptorFactory implements Factory<AuthInterceptor> {
  private final Provider<PrefsManager> prefsProvider;

  public NetworkModule_ProvideAuthInterceptorFactory(Provider<PrefsManager> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  @Override
  public AuthInterceptor get() {
    return provideAuthInterceptor(prefsProvider.get());
  }

  public static NetworkModule_ProvideAuthInterceptorFactory create(
      Provider<PrefsManager> prefsProvider) {
    return new NetworkModule_ProvideAuthInterceptorFactory(prefsProvider);
  }

  public static AuthInterceptor provideAuthInterceptor(PrefsManager prefs) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // callers of get never receive a null interceptor.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideAuthInterceptor(prefs));
  }
}
