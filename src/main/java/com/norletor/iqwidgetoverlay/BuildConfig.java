package com.norletor.iqwidgetoverlay;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norletor.iqwidgetoverlay";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "3.15.100";
  public static final boolean CI_RELEASE = false;
}
