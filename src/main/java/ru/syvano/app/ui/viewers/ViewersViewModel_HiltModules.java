/*
 * Registers ViewersViewModel with Hilt's view-model maps under a class key for ViewersViewModel.
 * BindsModule maps that key to the view model exposed as a ViewModel, and KeyModule puts the same
 * key into the key set with the value true. The outer class only groups the two modules.
 */
package ru.syvano.app.ui.viewers;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ViewersViewModel_HiltModules {
  private ViewersViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(ViewersViewModel.class)
    public abstract ViewModel binds(ViewersViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(ViewersViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
