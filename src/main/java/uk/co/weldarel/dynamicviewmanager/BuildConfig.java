package uk.co.weldarel.dynamicviewmanager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "uk.co.weldarel.dynamicviewmanager";
  public static final String BUILD_TYPE = "release";
}
