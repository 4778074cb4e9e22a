/*
 * Stores RegisterViewModel's full package and class name as the string key of KeyModule's lazy map
 * entry.
 */
package ru.syvano.app.ui.auth;

public final class RegisterViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.syvano.app.ui.auth.RegisterViewModel";

  static RegisterViewModel keepFieldType;
}
