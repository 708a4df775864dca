package appshortcut;

import tv.huan.mobile.xiaoyou.cast.ui.screen.HomeActivity;

/**
 * The activity that takes app-shortcut deliveries for a distribution channel. This app has one
 * home screen, so every channel resolves to it.
 */
public enum ShortcutChannels {
    DEFAULT;

    public String resolve(String channel) {
        return HomeActivity.class.getName();
    }
}
