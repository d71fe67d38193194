package cn.e0123.aice.device;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.e0123.aice.device";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1497;
  public static final String VERSION_NAME = "1.4.16";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "39324435463136";
}
