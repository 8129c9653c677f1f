package fr.solrivo.smartguide.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.hautsdeseine.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 1680794401;
    public static final String VERSION_NAME = "1.0.1680794401";
}
