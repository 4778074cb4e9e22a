/*
 * Holds CallViewModel's full package and class name as the string form of BindsModule's lazy map
 * key.
 */
package ru.syvano.app.ui.calls;

public final class CallViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.syvano.app.ui.calls.CallViewModel";

  static CallViewModel keepFieldType;
}
