package ai.dorlenor.driver;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ai.dorlenor.driver";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.5.4";
    public static final int VERSION_CODE = 9;

    public static final String DEFAULT_BASE_URL = "https://api.example/";

    public static final boolean SELF_UPDATE_ENABLED = true;
}
