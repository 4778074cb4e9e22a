/*
 * Registers BroadcastViewModel with Hilt's view model maps through two Dagger modules that use the
 * same lazy class key. BindsModule adds the injected BroadcastViewModel to the ViewModel map, and
 * KeyModule adds true under that key to the key set.
 */
package ru.syvano.app.ui.broadcast;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BroadcastViewModel_HiltModules {
  private BroadcastViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(BroadcastViewModel.class)
    public abstract ViewModel binds(BroadcastViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(BroadcastViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
