package runtime;

import android.content.Context;

/**
 * The runtime channel: set once at start-up from a RuntimeConfig, then read through getInstance.
 */
public final class ChannelInfo {
    private static volatile ChannelInfo sInstance;

    private final RuntimeConfig config;

    private ChannelInfo(RuntimeConfig config) {
        this.config = config;
    }

    /**
     * A later call replaces the earlier channel.
     */
    public static void init(Context context, RuntimeConfig config) {
        sInstance = new ChannelInfo(config);
    }

    /**
     * Null before init.
     */
    public static ChannelInfo getInstance() {
        return sInstance;
    }

    public String getChannel() {
        return config.getChannel();
    }
}
