/*
 * Supplies the key set entry of CallViewModel_HiltModules.KeyModule as a Dagger factory. get()
 * boxes KeyModule.provide(), which always returns true, and create() hands out the single instance
 * held by InstanceHolder.
 */
package ru.syvano.app.ui.calls;

import dagger.internal.Factory;

public final class CallViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CallViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CallViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Initialized on the first create() call, so the shared instance is built lazily and exactly
   * once.
   */
  private static final class InstanceHolder {
    private static final CallViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CallViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
