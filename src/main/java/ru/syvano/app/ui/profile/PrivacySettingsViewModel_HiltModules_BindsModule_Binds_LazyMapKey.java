/*
 * Holds PrivacySettingsViewModel's class name as a map key string, linked to the class by the
 * typed field.
 */
package ru.syvano.app.ui.profile;

public final class PrivacySettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName =  "ru.syvano.app.ui.profile.PrivacySettingsViewModel" ;

  static PrivacySettingsViewModel keepFieldType;
}
