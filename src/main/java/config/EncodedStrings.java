package config;

/**
 * Each value is kept as a raw byte array, not a string literal, so readers must convert it
 * themselves. The arrays are public and mutable, so a write through any reference is seen by every
 * reader.
 */
public abstract class EncodedStrings {

    /**
     * The prefix and the suffix are both 8 bytes long.
     */
    public static final byte[] keyPrefix = {48, 48, 48, 48, 48, 48, 48, 48};

    public static final byte[] signingSecret = {48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48};

    public static final byte[] keySuffix = {48, 48, 48, 48, 48, 48, 48, 48};

    public static final byte[] digestKey = {48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48};

    public static final byte[] channelCode = {57, 57};

    public static final byte[] runtimeConfigUrl = {104, 116, 116, 112, 115, 58, 47, 47, 97, 112, 105, 46, 118, 101, 110, 100, 111, 114, 46, 101, 120, 97, 109, 112, 108, 101, 47, 118, 101, 110, 100, 111, 114, 97, 112, 105, 47, 97, 112, 105, 47, 118, 51, 47, 122, 101, 114, 111, 47, 117, 115, 101, 114, 47, 97, 103, 114, 101, 101, 109, 101, 110, 116, 47, 103, 101, 116, 82, 117, 110, 116, 105, 109, 101, 67, 111, 110, 102, 105, 103, 63, 112, 97, 99, 107, 97, 103, 101, 78, 97, 109, 101};

    public static final byte[] versionCode = {49, 48, 50};

    /**
     * Upload category ids. Their values are not in this tree: each comes from a setting (a system
     * property of the same name) and is empty when it is not set.
     */
    public static final byte[] CRASH_CATEGORY_ID = System.getProperty("CRASH_CATEGORY_ID", "").getBytes();

    public static final byte[] MIRROR_CATEGORY_ID = System.getProperty("MIRROR_CATEGORY_ID", "").getBytes();

    /**
     * Read by the update client. Their values are not in this table: each
     * comes from the system property of the same name and is empty when that is not set.
     */
    public static final byte[] APK_UPDATE_API_KEY = System.getProperty("APK_UPDATE_API_KEY", "").getBytes(java.nio.charset.StandardCharsets.UTF_8);

    public static final byte[] APK_UPDATE_API_SECRET = System.getProperty("APK_UPDATE_API_SECRET", "").getBytes(java.nio.charset.StandardCharsets.UTF_8);
}
