package ru.syvano.app.ui.profile;

import dagger.internal.Factory;

/**
 * Stateless factory for the true marker; one shared instance is enough because it holds no fields.
 */
public final class ProfileViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProfileViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProfileViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom creates the instance lazily and thread-safely on first create call.
   */
  private static final class InstanceHolder {
    private static final ProfileViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProfileViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
