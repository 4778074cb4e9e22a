/*
 * Holds BlockedListViewModel's class name as the KeyModule map key string, linked to the class by
 * the typed field.
 */
package ru.syvano.app.ui.profile;

public final class BlockedListViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName =  "ru.syvano.app.ui.profile.BlockedListViewModel" ;

  static BlockedListViewModel keepFieldType;
}
