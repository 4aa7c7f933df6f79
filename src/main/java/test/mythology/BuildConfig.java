package test.mythology;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.anecdotescollection";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 484;
    public static final String VERSION_NAME = "1.4";
}
