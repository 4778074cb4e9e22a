/*
 * Holds SkyViewModel's fully qualified name, which must match its LazyClassKey.
 */
package ru.syvano.app.ui.city;

public final class SkyViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SkyViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.syvano.app.ui.city.SkyViewModel";
}
