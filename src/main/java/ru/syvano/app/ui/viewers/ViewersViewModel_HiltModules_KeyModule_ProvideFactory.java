/*
 * Supplies the Boolean value for KeyModule's map entry: get() and the static provide() both
 * delegate to KeyModule.provide(), which returns true. create() hands back one shared instance,
 * which InstanceHolder builds when it is first accessed.
 */
package ru.syvano.app.ui.viewers;

import dagger.internal.Factory;

public final class ViewersViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ViewersViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ViewersViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ViewersViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ViewersViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
