package uk.co.elririx.smartforms;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "uk.co.elririx.smartforms";
  public static final String BUILD_TYPE = "release";
}
