/*
 * Holds ChatViewModel's fully qualified name, which must match its LazyClassKey.
 */
package ru.syvano.app.ui.chat;

public final class ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ChatViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.syvano.app.ui.chat.ChatViewModel";
}
