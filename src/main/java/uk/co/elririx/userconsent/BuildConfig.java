package uk.co.elririx.userconsent;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "uk.co.elririx.userconsent";
  public static final String BUILD_TYPE = "release";
}
