/*
 * Keeps BroadcastViewModel's full package and class name as the string form of KeyModule's lazy
 * map key.
 */
package ru.syvano.app.ui.broadcast;

public final class BroadcastViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.syvano.app.ui.broadcast.BroadcastViewModel";

  static BroadcastViewModel keepFieldType;
}
