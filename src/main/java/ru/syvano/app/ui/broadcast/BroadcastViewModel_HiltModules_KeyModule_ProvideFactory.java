/*
 * Supplies the key set entry of BroadcastViewModel_HiltModules.KeyModule as a Dagger factory.
 * get() boxes the boolean from KeyModule.provide(), which is always true, and create() returns one
 * shared instance held by InstanceHolder.
 */
package ru.syvano.app.ui.broadcast;

import dagger.internal.Factory;

public final class BroadcastViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static BroadcastViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BroadcastViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder class on the first create() call, so the single instance is
   * made lazily and only once.
   */
  private static final class InstanceHolder {
    private static final BroadcastViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BroadcastViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
