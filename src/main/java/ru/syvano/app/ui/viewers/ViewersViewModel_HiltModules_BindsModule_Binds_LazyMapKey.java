/*
 * Holds ViewersViewModel's fully qualified name as the key name for the BindsModule map entry,
 * beside a static field of that type.
 */
package ru.syvano.app.ui.viewers;

public final class ViewersViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ViewersViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.syvano.app.ui.viewers.ViewersViewModel";
}
