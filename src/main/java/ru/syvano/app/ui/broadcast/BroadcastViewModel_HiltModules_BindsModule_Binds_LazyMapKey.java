/*
 * Keeps BroadcastViewModel's full package and class name as the string form of BindsModule's lazy
 * map key.
 */
package ru.syvano.app.ui.broadcast;

public final class BroadcastViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.syvano.app.ui.broadcast.BroadcastViewModel";

  static BroadcastViewModel keepFieldType;
}
