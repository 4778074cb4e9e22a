/*
 * Holds CallViewModel's full package and class name as the string form of KeyModule's lazy map
 * key.
 */
package ru.syvano.app.ui.calls;

public final class CallViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.syvano.app.ui.calls.CallViewModel";

  static CallViewModel keepFieldType;
}
