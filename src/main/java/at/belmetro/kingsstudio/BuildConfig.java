package at.belmetro.kingsstudio;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "at.belmetro.kingsstudio";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "2.01";
}
