/*
 * Runs the app as one Robolectric test. It reads target/run-args as a flat list of tokens, where
 * each step name is followed by its arguments and each delegated step returns the index of the
 * last token it read. Activities are kept per class in live, and current is the screen that steps
 * act on. After each step, any activity start the app queued is carried out, a finished current
 * falls back to the last unfinished screen, and new JS events and any new toast are printed. A
 * System.exit inside the steps becomes an AppExit that ends only the run.
 */
package tv.huan.mobile.xiaoyou.cast;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import app.load.AppHost;
import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.modules.PromiseImpl;
import tv.huan.mobile.xiaoyou.cast.ui.screen.HomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import com.talterio.toolkit.utils.log.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The README's run command: hosts the app under Robolectric and plays the launcher's, the user's
 * and the JS front end's part, step by step, from the arguments run.sh writes to target/run-args.
 * The app's data directory is target/run-state, kept from one run to the next at one path, as a
 * phone keeps it between starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RunApp.KeptData.class, RunApp.PrintL.class, DeviceSteps.ArchiveParser.class, DeviceSteps.CommittedSession.class, DeviceSteps.TilePanel.class, DeviceSteps.GestureScreen.class, WechatSteps.WechatApp.class, PushSteps.ParcelledResultReceiver.class})
public class RunApp {
    // The path is relative to the working directory, so the same directory is reused only when
    // runs start from the same place.
    static final Path STATE = Path.of("target/run-state");
    private final Application app = RuntimeEnvironment.getApplication();
    // Null until an activity starts, which needs either a resolvable launcher intent or a start
    // step. click, screen and call all read it.
    private Activity current;
    // Index of the first sent event not yet printed. It is kept across steps so that each event
    // prints once.
    private int eventsSeen;
    // One controller per activity class, in first-start order. Starting a class again without
    // single-top replaces its value but keeps its position in iteration order.
    private final Map<Class<?>, ActivityController<? extends Activity>> live = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        // Phone setup runs before anything in steps, including the launcher start.
        DeviceSteps.phone(app);
        CastSteps.phone();
        Gallery.install();
        // System.exit from the app ends the run, not the JVM that hosts it.
        SecurityManager before = System.getSecurityManager();
        // This manager allows every permission check, so only exit calls are intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            // Thrown from inside the app's System.exit, it unwinds through the app's code to the
            // catch below.
            @Override public void checkExit(int status) { throw new AppExit(status); }
        });
        try {
            steps();
        } catch (AppExit exit) {
            System.out.println("[run] app exited (status " + exit.status + ")");
        } finally {
            // Restored even when a step fails, so later tests in the JVM see the manager they had
            // before.
            System.setSecurityManager(before);
        }
    }

    // Extends SecurityException so that checkExit may throw it. It carries the status the app
    // passed to exit.
    static final class AppExit extends SecurityException {
        final int status;

        AppExit(int status) {
            this.status = status;
        }
    }

    // Reads every step up front, creates the content providers, and starts the launcher screen. It
    // then runs the steps in order. An unknown step name throws and ends the run.
    private void steps() throws Exception {
        List<String> args = Files.readAllLines(Path.of("target/run-args"));
        // The intent is limited to this package, so home is null when the app has no launcher
        // activity. In that case no screen starts until a start step.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo home = app.getPackageManager().resolveActivity(launch, 0);
        // The system creates the manifest's content providers (androidx startup: WorkManager) with the process.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Each provider declared in the manifest is created from its manifest info before any
            // activity starts.
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        // Registered under run.files, so content URIs in share extras can resolve to local files.
        Robolectric.buildContentProvider(OtherAppFiles.class).create(OtherAppFiles.AUTHORITY);
        if (home != null) start(home.activityInfo.name, launch);
        // Holds the toast count already reported, so a toast is printed only by the step that
        // raised the count.
        int toasts = 0;
        // i points at the step name, and each case moves i to the last argument it read, so the
        // loop's i++ lands on the next step name. For example, with [click, ok, wait, 500], click
        // reads index 1, i becomes 1, and the next step is wait at index 2.
        for (int i = 0; i < args.size(); i++) {
            String step = args.get(i);
            switch (step) {
                case "start": {
                    String name = args.get(++i);
                    Intent intent = new Intent();
                    // An optional JSON object right after the class name becomes the extras. Any
                    // other next token is read as the next step.
                    if (i + 1 < args.size() && args.get(i + 1).startsWith("{")) putExtras(intent, new JSONObject(args.get(++i)));
                    start(name, intent);
                    break;
                }
                case "click": click(args.get(++i)); break;
                case "screen": screen(args.get(++i)); break;
                case "wait": pump(Long.parseLong(args.get(++i))); break;
                case "crash": crash(args.get(++i)); break;
                case "call": call(args.get(++i), args.get(++i), args.get(++i)); break;
                // Delegated steps receive the step's index and return the index of the last token
                // they consumed.
                case "picker": case "camera": case "back": i = MediaSteps.run(current, args, i); break;
                case "projection": i = CastSteps.run(current, args, i); break;
                case "http": case "broadcast": i = PushSteps.run(app, args, i); break;
                case "nsd": i = CastSteps.nsd(app, args, i); break;
                case "p2p": i = CastSteps.p2p(app, args, i); break;
                case "wechat": i = WechatSteps.run(app, args, i); break;
                case "install": case "wifi": case "permissions": case "frames": case "unknown-apps": case "installer": case "tile": case "widget": case "accessibility": i = DeviceSteps.run(app, current, args, i); break;
                case "mount": case "view-call": case "touch": i = ViewSteps.run(current, args, i); break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            // Runs after every step, so activities started as a side effect become live before the
            // next step.
            follow();
            // A screen that finished leaves the last one still running showing.
            Activity below = null;
            // live is iterated in insertion order, so below ends up as the earliest-started
            // unfinished class. That is not necessarily the screen that started current.
            for (ActivityController<? extends Activity> c : live.values()) if (!c.get().isFinishing()) below = c.get();
            // Switches only when current itself is finishing. If every tracked screen is
            // finishing, current stays as it is.
            if (current != null && current.isFinishing() && below != null) current = below;
            DeviceSteps.printSettled();
            printEvents();
            // Only the latest toast's text is printed, even if the step showed several toasts.
            if (ShadowToast.shownToastCount() > toasts) System.out.println("[run] toast: " + ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
            System.out.println("[run] " + step + " done");
        }
    }

    private void start(String name, Intent intent) throws Exception {
        // A leading dot is resolved against the package name, as in a manifest. For example,
        // .ui.screen.HomeActivity becomes tv.huan.mobile.xiaoyou.cast.ui.screen.HomeActivity.
        Class<?> type = Class.forName(name.startsWith(".") ? app.getPackageName() + name : name);
        intent.setClass(app, type);
        ActivityController<? extends Activity> open = live.get(type);
        // Reuse needs all three conditions: a tracked controller for the class, a screen that is
        // not finishing, and FLAG_ACTIVITY_SINGLE_TOP on the intent. Otherwise a new instance is
        // built and takes over the class's entry.
        if (open != null && !open.get().isFinishing() && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            // The running screen takes the intent, as a single-top activity does.
            current = open.newIntent(intent).get();
            System.out.println("[run] " + type.getSimpleName() + ".onNewIntent: " + intent);
        } else if (Activity.class.isAssignableFrom(type)) {
            // setup takes the activity through create, start, resume and visible, so its views
            // exist before the next step.
            open = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup();
            live.put(type, open);
            current = open.get();
        } else if (Service.class.isAssignableFrom(type)) {
            // A service is created and given one start command with start id 1. It is not tracked
            // in live, and current is unchanged. Any class that is neither an activity nor a
            // service is built with its no-argument constructor and treated as a
            // BroadcastReceiver.
            Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
        } else {
            ((BroadcastReceiver) type.getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
        // With zero, this only runs the main looper's due work once.
        pump(0);
    }

    /** Starts, as the system would, each activity of this app that the last step asked for. */
    private void follow() throws Exception {
        // Service starts are handled first, then each queued activity start is drained from the
        // shadow application.
        CastSteps.followServices(app);
        // Starting an activity can queue further starts, and this loop picks them up too, because
        // it polls until the queue is empty.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            ResolveInfo target = app.getPackageManager().resolveActivity(next, 0);
            // An intent that resolves to nothing, or to another package, is only printed.
            if (target != null && app.getPackageName().equals(target.activityInfo.packageName)) {
                start(target.activityInfo.name, next);
            } else {
                System.out.println("[run] intent for another app: " + next);
            }
        }
    }

    /** The extras, and "action", "type" and the stream URIs (EXTRA_STREAM: one, or a list) of a share. */
    private static void putExtras(Intent intent, JSONObject extras) throws Exception {
        // The special keys set intent fields rather than extras. Other values keep their JSON type
        // where it is int, long, boolean or double, and anything else becomes a string.
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.opt(key);
            // action and type must be JSON strings. Any other type fails the cast.
            if (key.equals("action")) intent.setAction((String) value);
            else if (key.equals("type")) intent.setType((String) value);
            else if (key.equals(Intent.EXTRA_STREAM) && value instanceof JSONArray) {
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) uris.add(Uri.parse(((JSONArray) value).getString(i)));
                intent.putParcelableArrayListExtra(key, uris);
            } else if (key.equals(Intent.EXTRA_STREAM)) intent.putExtra(key, Uri.parse((String) value));
            else if (value instanceof Integer) intent.putExtra(key, (int) value);
            else if (value instanceof Long) intent.putExtra(key, (long) value);
            else if (value instanceof Boolean) intent.putExtra(key, (boolean) value);
            else if (value instanceof Double) intent.putExtra(key, (double) value);
            else intent.putExtra(key, String.valueOf(value));
        }
    }

    private void click(String idName) throws Exception {
        // A name not found in the app is looked up among the android package's ids, so framework
        // ids such as an alert dialog's button1 work too.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched before the current screen, so a dialog's view wins over a
        // view with the same id behind it.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null && current != null) view = current.findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view on screen: " + idName);
        // performClick runs the listeners at once. The pump then runs the work they posted.
        view.performClick();
        pump(0);
    }

    // Renders the current screen, plus any showing dialog, to a PNG at the given path. This needs
    // a laid-out current activity, because a zero width or height makes createBitmap throw.
    private void screen(String file) throws IOException {
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Centres the dialog over the screen. For example, a 1080x1920 root and a 900x600
            // dialog shift the dialog by (90, 660).
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** An uncaught exception on a thread of the app, as a crash would leave it. */
    private static void crash(String message) throws InterruptedException {
        // The thread's uncaught-exception handling, including any default handler the app
        // installed, sees the exception. join makes the step wait for that to finish.
        Thread thread = new Thread(() -> { throw new IllegalStateException(message); }, "crash");
        thread.start();
        thread.join();
    }

    /** The JS app calling a native module through the home screen's engine: prints how the promise settles and the events sent to JS. */
    private void call(String module, String method, String jsonArgs) throws Exception {
        HippyEngine engine = null;
        // Polls for up to ten seconds, pumping 10 ms each round, because the engine may not exist
        // yet. It looks only at current, and only when current is a HomeActivity.
        for (long end = System.currentTimeMillis() + 10_000; engine == null && System.currentTimeMillis() < end; pump(10)) {
            AppHost host = current instanceof HomeActivity ? ((HomeActivity) current).hippyEngine : null;
            engine = host != null ? host.engine : null;
        }
        if (engine == null) throw new IllegalStateException("no engine: the JS app is not loaded");
        // Prints earlier events first, so the events printed afterwards are the ones that came
        // during this call.
        printEvents();
        PromiseImpl promise = engine.callNative(module, method, CallResults.fill(jsonArgs));
        // Waits up to ten seconds for the promise to settle. The extra 100 ms pump lets events
        // sent just after settling be printed as well.
        for (long end = System.currentTimeMillis() + 10_000; !promise.isSettled() && System.currentTimeMillis() < end; ) pump(10);
        pump(100);
        System.out.println("[call] " + module + "." + method + " " + promise);
        // A resolved value is passed to CallResults.remember. A rejected one is not.
        if (promise.isSettled() && !promise.isRejected()) CallResults.remember(promise.getValue());
        // A promise still open after the wait is put in DeviceSteps.pending under the key
        // module.method.
        if (!promise.isSettled()) DeviceSteps.pending.put(module + "." + method, promise);
        printEvents();
    }

    /** Prints each event the app sent to JS since the last print (during a call or any other step). */
    private void printEvents() {
        // Nothing prints while current is not a HomeActivity or its engine is not built.
        // eventsSeen is left as it is, so those events print once such a screen is current again.
        AppHost host = current instanceof HomeActivity ? ((HomeActivity) current).hippyEngine : null;
        if (host == null || host.engine == null) return;
        List<HippyEngine.SentEvent> events = host.engine.getSentEvents();
        for (; eventsSeen < events.size(); eventsSeen++) System.out.println("[call] event to JS: " + events.get(eventsSeen));
    }

    /** Runs the main looper's due work, then, for ms, lets time and background work go on. */
    private static void pump(long ms) throws InterruptedException {
        // The wait is bounded by wall-clock time. Each round sleeps 10 ms so background threads
        // can run, then advances the looper's clock by the same 10 ms. With ms of 0, only the
        // first idle runs.
        long end = System.currentTimeMillis() + ms;
        shadowOf(Looper.getMainLooper()).idle();
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Services started while waiting are followed on each tick, not only after the step.
            CastSteps.followServices(RuntimeEnvironment.getApplication());
        }
    }

    /** Gives the app its kept data directory before App.onCreate reads it. */
    @Implements(className = "tv.huan.mobile.xiaoyou.cast.App", isInAndroidSdk = false)
    public static class KeptData extends ShadowApplication {
        @RealObject Application real;

        @Implementation
        public void onCreate() {
            // Created if absent. An existing directory keeps its contents, which is how data
            // survives between runs.
            File dir = STATE.toAbsolutePath().toFile();
            dir.mkdirs();
            // The data paths are set both on the base context's package info and on
            // ApplicationInfo, so every source of the data directory points at STATE before the
            // app's own onCreate runs.
            Object apk = ReflectionHelpers.getField(real.getBaseContext(), "mPackageInfo");
            ReflectionHelpers.setField(apk, "mDataDir", dir.getPath());
            for (String field : new String[]{"mDataDirFile", "mDeviceProtectedDataDirFile", "mCredentialProtectedDataDirFile"}) {
                ReflectionHelpers.setField(apk, field, dir);
            }
            real.getApplicationInfo().dataDir = dir.getPath();
            DeviceSteps.encoders();
            // The @Direct call reaches App's real onCreate rather than this shadow, which would
            // otherwise call itself again.
            reflector(AppCreate.class, real).onCreate();
        }
    }

    @ForType(className = "tv.huan.mobile.xiaoyou.cast.App")
    interface AppCreate {
        @Direct
        void onCreate();
    }

    /** Prints each line the app hands to L, whatever L's level lets through, then passes it on. */
    @Implements(value = L.class, isInAndroidSdk = false)
    public static class PrintL {
        @Implementation
        protected static void init(L.IESLog log, int level) {
            // For each IESLog call, prints the method name, the second argument and any third
            // argument. It then forwards the call to the original logger and returns that logger's
            // result.
            L.IESLog printing = (L.IESLog) Proxy.newProxyInstance(L.class.getClassLoader(), new Class<?>[]{L.IESLog.class}, (p, m, a) -> {
                System.out.println("[L] " + m.getName() + " " + a[1] + (a.length > 2 ? " " + a[2] : ""));
                try {
                    return m.invoke(log, a);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper, so callers see the logger's own exception.
                    throw e.getCause();
                }
            });
            // The static @Direct call reaches L's real init with the printing wrapper, instead of
            // re-entering this shadow.
            reflector(LInit.class).init(printing, level);
        }
    }

    @ForType(L.class)
    interface LInit {
        @Static
        @Direct
        void init(L.IESLog log, int level);
    }
}
