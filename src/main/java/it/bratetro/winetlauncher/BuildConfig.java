package it.bratetro.winetlauncher;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "it.bratetro.winetlauncher";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "winet";
  public static final int VERSION_CODE = 685;
  public static final String VERSION_NAME = "1.2.0.685";
}
