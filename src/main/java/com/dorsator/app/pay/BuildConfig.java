package com.dorsator.app.pay;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cn.dorsator.www.pay";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "yhpay";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "2.0.4";
}
