/*
 * Holds SettingsViewModel's class name as a map key string, linked by the typed field.
 */
package ru.syvano.app.ui.profile;

public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName =  "ru.syvano.app.ui.profile.SettingsViewModel" ;

  static SettingsViewModel keepFieldType;
}
