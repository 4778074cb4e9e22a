/*
 * Puts BlockedListViewModel into Hilt's view-model maps under one lazy class key: BindsModule
 * supplies the view model as the map value, while KeyModule adds a true entry under the same key
 * so the key set lists it.
 */
package ru.syvano.app.ui.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BlockedListViewModel_HiltModules {
  private BlockedListViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(BlockedListViewModel.class)
    public abstract ViewModel binds(BlockedListViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(BlockedListViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
