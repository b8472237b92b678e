package br.com.evsavo.ninaplayer;

public final class BuildConfig {
    public static final String APPLICATION_ID = "br.com.evsavo.ninaplayer";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG;
    public static final boolean R15_TEST_FIXTURES = false;
    public static final int VERSION_CODE = 1503;
    public static final String VERSION_NAME = "0.15.0-r15.3";

    static {
        DEBUG = Boolean.parseBoolean("true");
    }
}
