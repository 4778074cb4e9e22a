/*
 * Supplies KeyModule's true value as a Dagger factory, sharing one stateless instance among all
 * callers.
 */
package ru.syvano.app.ui.profile;

import dagger.internal.Factory;

public final class BlockedListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // The primitive result is boxed to Boolean to fit the Factory type.
    return provide();
  }

  public static BlockedListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class builds that instance on first use, made thread-safe by class
    // initialization.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BlockedListViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final BlockedListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BlockedListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
