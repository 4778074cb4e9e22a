/*
 * Holds HomeViewModel's class name as a string map key, tied to that class by the typed field.
 */
package ru.syvano.app.ui.home;

public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName =  "ru.syvano.app.ui.home.HomeViewModel" ;

  static HomeViewModel keepFieldType;
}
