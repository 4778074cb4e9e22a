/*
 * Supplies the Boolean value for KeyModule's map entry: get() and the static provide() both
 * delegate to KeyModule.provide(), which returns true. create() hands back one shared instance,
 * which InstanceHolder builds when it is first accessed.
 */
package ru.syvano.app.ui.suggestion;

import dagger.internal.Factory;

public final class SuggestionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SuggestionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SuggestionViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final SuggestionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SuggestionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
