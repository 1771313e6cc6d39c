package app.ellelin.xr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.ellelin.xr";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1794171948;
  public static final String VERSION_NAME = "2026.11.08.2205";
}
