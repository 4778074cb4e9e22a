/*
 * Registers SkyViewModel with Hilt's view model lookup through two Dagger modules: KeyModule adds
 * its class key to the key set, and BindsModule maps the same key to the injected instance typed
 * as ViewModel.
 */
package ru.syvano.app.ui.city;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SkyViewModel_HiltModules {
  /**
   * Only holds the nested modules and is never instantiated.
   */
  private SkyViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(SkyViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(SkyViewModel.class)
    public abstract ViewModel binds(SkyViewModel vm);
  }
}
