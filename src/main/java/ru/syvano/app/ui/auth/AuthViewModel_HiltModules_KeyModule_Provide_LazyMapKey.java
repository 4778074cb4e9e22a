/*
 * Holds AuthViewModel's full package and class name as the string form of KeyModule's lazy map
 * key.
 */
package ru.syvano.app.ui.auth;

public final class AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.syvano.app.ui.auth.AuthViewModel";

  static AuthViewModel keepFieldType;
}
