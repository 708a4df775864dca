package app.update;

import okhttp3.HttpUrl;

public final class UpdateChannel {

    public static final UpdateChannel INSTANCE = new UpdateChannel();

    public final boolean isEnabled() {
        // Arguments are fixed and not "dev", so this always returns true.
        return UpdateResponseParser.isEnabledForFlavor("yingyongbao", false, true);
    }

    public final HttpUrl getMetadataUrl() throws ApkUpdateException {
        if (!isEnabled()) {
            throw new ApkUpdateException("CHANNEL_DISABLED");
        }

        // Parsing can return null. The parsed URL still goes through validateEndpoint, so a
        // changed host or scheme throws. The apk.update.metadata.url setting may point it at
        // another port of the same host.
        HttpUrl okHttpHttpUrl = HttpUrl.parse(System.getProperty("apk.update.metadata.url", "https://updates.service.example/api/v1/apks/updateinfo"));
        if (okHttpHttpUrl == null) {
            throw new ApkUpdateException("INVALID_METADATA_URL");
        }

        UpdateResponseParser.validateEndpoint("yingyongbao", false, okHttpHttpUrl);
        return okHttpHttpUrl;
    }
}
