/*
 * Compile-time constants describing this build: type, debug flag, version name and code, package
 * name and SDK version.
 */
package app.bpi;

public final class AppConfig {
    public static final String buildType = "release";
    public static final boolean isDebug = false;
    public static final String appVersion = "0.0.1";
    public static final int versionCode = 1;
    public static final String packageName = "com.pelrara.bpi";
    public static final String sdkVersion = "1.0.0";

}
