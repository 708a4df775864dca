package app.config;

/**
 * The developer key pair sent with analytics events. Hidden in the app; here each comes from a
 * setting (system property cast.track.apikey / cast.track.secretkey), empty when unset.
 */
public final class ApiCredentials {
    public static byte[] apiKey = System.getProperty("cast.track.apikey", "").getBytes();
    public static byte[] secretKey = System.getProperty("cast.track.secretkey", "").getBytes();

    private ApiCredentials() {
    }
}
