package com.zalrotia.sdk2;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.zalrotia.sdk2";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "SelfService";
  public static final int VERSION_CODE = 274;
  public static final String VERSION_NAME = "5.0.27";
}
