package config;

/**
 * Base URLs of the info and track servers. Hidden in the app; here each comes from a setting
 * (system property cast.info.url / cast.track.url), empty when unset.
 */
public final class ApiCredentials {
    public static byte[] INFO_URL = System.getProperty("cast.info.url", "").getBytes();
    public static byte[] TRACK_URL = System.getProperty("cast.track.url", "").getBytes();

    private ApiCredentials() {
    }
}
