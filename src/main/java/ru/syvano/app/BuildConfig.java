package ru.syvano.app;

/**
 * Automatic build config for the base config package.
 */
public final class BuildConfig {
  // Fields from build type: release
  public static final String APPLICATION_ID = "ru.syvano.app";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final int VERSION_CODE = 139;

  public static final String VERSION_NAME = "1.7.21";
}
