package runtime;

import android.content.Context;

import com.talterio.toolkit.utils.Utils;
import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.common.HippyMap;

import java.util.HashMap;
import java.util.Map;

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

    /**
     * The channel code reported with analytics events: the channel itself.
     */
    public String getChannelCode() {
        return getChannel();
    }

    /**
     * The channel's values sent with server requests.
     */
    public Map<String, Object> getInternalMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("channel", getChannel());
        return map;
    }

    /**
     * The channel's values for the JS app, as getInternalMap gives them; empty before init.
     */
    public static HippyMap getChannelMap() {
        HippyMap map = new HippyMap();
        ChannelInfo info = sInstance;
        if (info != null) {
            for (Map.Entry<String, Object> entry : info.getInternalMap().entrySet()) {
                map.pushObject(entry.getKey(), entry.getValue());
            }
        }
        return map;
    }

    /**
     * A channel-specific Hippy API provider; this build's channels add none to the app's own.
     */
    public HippyAPIProvider getApiProvider() {
        return null;
    }

    /**
     * Where requests come from: this app.
     */
    public static SourceInfo getSourceInfo() {
        return new SourceInfo(Utils.getApp().getPackageName());
    }

    public static final class SourceInfo {
        private final String source;

        SourceInfo(String source) {
            this.source = source;
        }

        public String getSource() {
            return source;
        }
    }
}
