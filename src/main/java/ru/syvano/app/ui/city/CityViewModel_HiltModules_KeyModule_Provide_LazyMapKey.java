/*
 * Holds CityViewModel's fully qualified name, which must match its LazyClassKey.
 */
package ru.syvano.app.ui.city;

public final class CityViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static CityViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.syvano.app.ui.city.CityViewModel";
}
