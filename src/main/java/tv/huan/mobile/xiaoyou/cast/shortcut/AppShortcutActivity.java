/*
 * Forwards a launcher shortcut into the app. The inbound intent's action is parsed, and when the
 * parser returns a value, a delivery intent carrying that value and a fresh request ID is started
 * at the activity class resolved from the default channel. This activity finishes either way.
 */
package tv.huan.mobile.xiaoyou.cast.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

import appshortcut.ShortcutActionParser;
import appshortcut.ShortcutChannels;

public final class AppShortcutActivity extends Activity {
    public final String getShortcutActivityName() {
        return ShortcutChannels.DEFAULT.resolve("yingyongbao");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ShortcutActionParser parser = ShortcutActionParser.INSTANCE;
        Intent inbound = getIntent();
        String raw = inbound != null ? inbound.getAction() : null;

        String actionValue = parser.parse(raw);
        if (actionValue != null) {
            // The random UUID gives each delivery its own ID even when the same action repeats.
            // CLEAR_TOP with SINGLE_TOP reuses a running target instead of stacking a second copy.
            Intent deliver = new Intent("tv.huan.mobile.xiaoyou.cast.action.DELIVER_APP_SHORTCUT")
                    .setClassName(getPackageName(), getShortcutActivityName())
                    .putExtra("tv.huan.mobile.xiaoyou.cast.extra.APP_SHORTCUT_ACTION", actionValue)
                    .putExtra("tv.huan.mobile.xiaoyou.cast.extra.APP_SHORTCUT_REQUEST_ID", UUID.randomUUID().toString())
                    .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(deliver);
        }

        // This runs even when parse returns null, so the activity never stays on screen.
        finish();
    }
}
