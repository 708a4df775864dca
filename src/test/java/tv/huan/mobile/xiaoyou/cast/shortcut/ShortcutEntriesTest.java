/*
 * Checks that shortcut entry points, a widget button and the mirror quick-settings tile, start
 * AppShortcutActivity with an APP_SHORTCUT action. That trampoline finishes at once, forwarding to
 * HomeActivity a DELIVER_APP_SHORTCUT intent that carries a short action name. An unknown action
 * finishes the trampoline without starting anything. The last test starts HomeActivity cold with
 * the deliver intent. It checks that the shortcut reaches the engine's start parameters, not an
 * event, and is not left pending.
 */
package tv.huan.mobile.xiaoyou.cast.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.tencent.mtt.hippy.HippyEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import tv.huan.mobile.xiaoyou.cast.App;
import tv.huan.mobile.xiaoyou.cast.DeviceSteps;
import tv.huan.mobile.xiaoyou.cast.R;
import tv.huan.mobile.xiaoyou.cast.ui.common.SystemProviders;
import tv.huan.mobile.xiaoyou.cast.ui.screen.HomeActivity;

/** The widget's buttons and the quick-settings tile reach the home screen through the shortcut trampoline. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSteps.TilePanel.class)
public class ShortcutEntriesTest {
    /**
     * Every action and extra name in these tests is this prefix plus a suffix.
     */
    private static final String PREFIX = "tv.huan.mobile.xiaoyou.cast.action.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the trampoline with the last started intent and returns what it delivered (null if nothing). */
    private Intent throughTrampoline(String expectedAction) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppShortcutActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(PREFIX + expectedAction, started.getAction());
        assertTrue(Robolectric.buildActivity(AppShortcutActivity.class, started).setup().get().isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void widgetButtonDeliversItsActionToHome() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(QuickEntriesWidgetProvider.class, R.layout.widget_quick_entries));
        widget.findViewById(R.id.quick_entry_connect_tv).performClick();
        // The connect-TV button leads to APP_SHORTCUT_CONNECT_TV and on to the extra value
        // connect_tv.
        Intent delivered = throughTrampoline("APP_SHORTCUT_CONNECT_TV");
        assertEquals(HomeActivity.class.getName(), delivered.getComponent().getClassName());
        assertEquals(PREFIX + "DELIVER_APP_SHORTCUT", delivered.getAction());
        assertEquals("connect_tv", delivered.getStringExtra("tv.huan.mobile.xiaoyou.cast.extra.APP_SHORTCUT_ACTION"));
    }

    @Test
    public void tileClickStartsTheMirrorShortcut() {
        MirrorQuickSettingsTileService tile = Robolectric.setupService(MirrorQuickSettingsTileService.class);
        // The tile's label is set when listening starts; its click goes through the same
        // trampoline and ends as mirror.
        tile.onStartListening();
        assertEquals(app.getString(R.string.mirror_tile_label), tile.getQsTile().getLabel());
        tile.onClick();
        assertEquals("mirror", throughTrampoline("APP_SHORTCUT_MIRROR").getStringExtra("tv.huan.mobile.xiaoyou.cast.extra.APP_SHORTCUT_ACTION"));
    }

    @Test
    public void unknownShortcutActionStartsNothing() {
        // SETTINGS is not among the actions the trampoline forwards, so it finishes and starts
        // nothing.
        Intent unknown = new Intent(app, AppShortcutActivity.class).setAction(PREFIX + "APP_SHORTCUT_SETTINGS");
        assertTrue(Robolectric.buildActivity(AppShortcutActivity.class, unknown).setup().get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Started cold by a shortcut, the home screen hands it to the JS app as a start parameter, not as a later event. */
    @Test
    public void coldStartPassesTheShortcutAsInitialParameter() throws Exception {
        SystemProviders.install();
        ((App) app).updateAgreedPolicy(true);
        Intent deliver = new Intent(PREFIX + "DELIVER_APP_SHORTCUT").putExtra("tv.huan.mobile.xiaoyou.cast.extra.APP_SHORTCUT_ACTION", "xypan");
        // The engine stand-in prints the start parameters the module is loaded with.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        HomeActivity home;
        try {
            home = Robolectric.buildActivity(HomeActivity.class, deliver).setup().get();
            // Waits up to ten seconds, in 10 ms sleep-and-advance steps, until the engine exists
            // and has a root view, meaning the module has loaded with its parameters. A last idle
            // runs anything posted after that.
            for (long end = System.currentTimeMillis() + 10_000; (home.hippyEngine.engine == null || home.hippyEngine.engine.getEngineContext().getRootView() == null) && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("params {\"appShortcutAction\":{\"action\":\"xypan\""));
        // No onAppShortcutAction event was sent and the handler holds nothing, so the shortcut is
        // delivered once, only through the parameters.
        for (HippyEngine.SentEvent e : home.hippyEngine.engine.getSentEvents()) assertFalse(e.name.equals("onAppShortcutAction"));
        assertNull(home.shortcutHandler.takePending());
    }
}
