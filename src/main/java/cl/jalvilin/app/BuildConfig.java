package cl.jalvilin.app;

public final class BuildConfig {
    public static final boolean DEBUG=false;
    public static final String APPLICATION_ID="cl.jalvilin.app";
    public static final String BUILD_TYPE="release";
    public static final String FLAVOR="nativePublic";
    public static final int VERSION_CODE=83;
    public static final String VERSION_NAME="1.0.0-beta.83";
    public static final boolean PUBLIC_NATIVE=true;
}
