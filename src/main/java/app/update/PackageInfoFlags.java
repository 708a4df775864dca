package app.update;

/**
 * Flags for reading an APK archive, chosen by the API level passed in.
 */
public abstract class PackageInfoFlags {
    // GET_SIGNING_CERTIFICATES | GET_SIGNATURES on API 28+, GET_SIGNATURES before
    public static final int getPackageInfoFlags(int apiLevel) {
        return apiLevel >= 28 ? 134217792 : 64;
    }
}
