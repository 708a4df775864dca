package tv.huan.mobile.xiaoyou.cast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The run command's screen-capture steps: the system's consent dialog, and the app's services as the system runs them. */
public final class ProjectionSteps {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /** The app's callback on the last projection granted: the system reports stop and visibility through it. */
    private static volatile IMediaProjectionCallback projectionCallback;

    private ProjectionSteps() {
    }

    /**
     * {@code projection grant|deny}: the system's screen-capture dialog answers the current screen's request;
     * {@code projection stop|hidden|visible}: the system stops the granted projection, or the captured content's visibility changes.
     */
    static int run(Activity current, List<String> args, int i) throws RemoteException {
        String answer = args.get(++i);
        if (answer.equals("stop") || answer.equals("hidden") || answer.equals("visible")) {
            IMediaProjectionCallback callback = projectionCallback;
            if (callback == null) throw new IllegalStateException("no projection is running");
            if (answer.equals("stop")) callback.onStop();
            else callback.onCapturedContentVisibilityChanged(answer.equals("visible"));
            return i;
        }
        boolean grant = "grant".equals(answer);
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
                    if (m.getName().equals("start")) projectionCallback = (IMediaProjectionCallback) a[0];
                    Class<?> r = m.getReturnType();
                    if (r == boolean.class) return false;
                    if (r == int.class) return 0;
                    return r == long.class ? (Object) 0L : null;
                });
        token.attachInterface((IInterface) projection, "android.media.projection.IMediaProjection");
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
    }

    /** Runs, as the system would, each service of this app that was started: created once, then each start command. */
    static void followServices(Application app) {
        Set<String> bound = new HashSet<>();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent() != null ? next.getComponent().getClassName() : null;
            if (name == null || !next.getComponent().getPackageName().equals(app.getPackageName())) continue;
            // A service the app has bound runs once: the start goes to that instance (a bind is recorded as a start too).
            Service boundService = boundService(next.getComponent());
            if (boundService != null) {
                if (bound.add(name)) boundService.onStartCommand(next, 0, 1);
                continue;
            }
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

    /** The instance of the component that bindService created (robolectric.bindRealServices), if it is bound. */
    private static Service boundService(ComponentName component) {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Object realBound = ReflectionHelpers.getField(instrumentation, "realBoundServices");
        Map<ComponentName, Object> records = ReflectionHelpers.getField(realBound, "records");
        Object record = records.get(component);
        return record == null ? null : ReflectionHelpers.getField(record, "service");
    }
}
