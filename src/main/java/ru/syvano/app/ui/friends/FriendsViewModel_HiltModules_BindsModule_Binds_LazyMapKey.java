/*
 * Holds FriendsViewModel's fully qualified name, which must match its LazyClassKey exactly.
 */
package ru.syvano.app.ui.friends;

public final class FriendsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static FriendsViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.syvano.app.ui.friends.FriendsViewModel";
}
