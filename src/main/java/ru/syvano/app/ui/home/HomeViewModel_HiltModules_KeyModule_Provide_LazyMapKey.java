/*
 * Holds HomeViewModel's class name as the KeyModule map key, tied to the class by the typed field.
 */
package ru.syvano.app.ui.home;

public final class HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName =  "ru.syvano.app.ui.home.HomeViewModel" ;

  static HomeViewModel keepFieldType;
}
