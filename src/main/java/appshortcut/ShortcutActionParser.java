package appshortcut;

import java.util.Locale;

/**
 * Turns an APP_SHORTCUT_* intent action into the action value the JS app gets ("scan",
 * "connect_tv", "xypan", "mirror"); any other action gives null.
 */
public final class ShortcutActionParser {
    public static final ShortcutActionParser INSTANCE = new ShortcutActionParser();
    private static final String PREFIX = "tv.huan.mobile.xiaoyou.cast.action.APP_SHORTCUT_";

    private ShortcutActionParser() {
    }

    public String parse(String action) {
        if (action == null || !action.startsWith(PREFIX)) {
            return null;
        }
        switch (action.substring(PREFIX.length())) {
            case "SCAN":
            case "CONNECT_TV":
            case "XYPAN":
            case "MIRROR":
                return action.substring(PREFIX.length()).toLowerCase(Locale.ROOT);
            default:
                return null;
        }
    }
}
