package tv.huan.mobile.xiaoyou.cast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The run command's screen-capture steps: the system's consent dialog, and the app's services as the system runs them. */
public final class ProjectionSteps {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    private ProjectionSteps() {
    }

    /** {@code projection grant|deny}: the system's screen-capture dialog answers the current screen's request. */
    static int run(Activity current, List<String> args, int i) {
        boolean grant = "grant".equals(args.get(++i));
        MediaProjectionManager manager = current.getSystemService(MediaProjectionManager.class);
        shadowOf(current).receiveResult(manager.createScreenCaptureIntent(),
                grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, grant ? grantedData() : null);
        return i;
    }

    /** The result data of an accepted capture request: it carries the system's projection token. */
    public static Intent grantedData() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> {
                    if (m.getName().equals("asBinder")) return token;
                    // A screen-capture grant may capture the playback audio too.
                    if (m.getName().equals("canProjectAudio")) return true;
                    Class<?> r = m.getReturnType();
                    if (r == boolean.class) return false;
                    if (r == int.class) return 0;
                    return r == long.class ? (Object) 0L : null;
                });
        token.attachInterface((IInterface) projection, "android.media.projection.IMediaProjection");
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
    }

    /** Runs, as the system would, each of the app's own services that was started: created once, then each start command. */
    public static void followServices(Application app) {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent() != null ? next.getComponent().getClassName() : null;
            if (name == null || !name.startsWith(app.getPackageName() + ".")) continue;
            ServiceController<? extends Service> controller = running.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                    running.put(name, controller);
                }
                controller.withIntent(next).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
