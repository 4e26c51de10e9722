package music.hjfggzs.top;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "music.hjfggzs.top";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.1.9";
  public static final String UPDATE_CHECK_URL = "http://updates.example//api.php";
}
