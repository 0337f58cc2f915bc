package uk.co.elririx.cpstatus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "uk.co.elririx.cpstatus";
  public static final String BUILD_TYPE = "release";
}
