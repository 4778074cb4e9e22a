/*
 * Creates BiometricManager objects, which take no dependencies: get() and newInstance() each
 * construct a new one. create() returns a single shared factory, which InstanceHolder builds the
 * first time it is accessed.
 */
package ru.syvano.app.util;

import dagger.internal.Factory;

public final class BiometricManager_Factory implements Factory<BiometricManager> {
  @Override
  public BiometricManager get() {
    return newInstance();
  }

  public static BiometricManager_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static BiometricManager newInstance() {
    return new BiometricManager();
  }

  private static final class InstanceHolder {
    private static final BiometricManager_Factory INSTANCE = new BiometricManager_Factory();
  }
}
