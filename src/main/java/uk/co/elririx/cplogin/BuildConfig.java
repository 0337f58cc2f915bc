package uk.co.elririx.cplogin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

  public static final boolean DEBUG = Boolean.parseBoolean("true");


  public static final String LIBRARY_PACKAGE_NAME = "uk.co.elririx.cplogin";


  public static final String BUILD_TYPE = "release";

}
