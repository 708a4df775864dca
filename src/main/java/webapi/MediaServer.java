/*
 * Lazily created singleton that prepares a ZLM working directory under the app's files dir and
 * copies the bundled ini config asset there if it is absent. It then installs a WebApiInterceptor
 * with MediaKit and starts the native app on that directory. Companion.get and getInstance both
 * return the one instance created under synchronized lazy initialization.
 */
package webapi;

import com.talterio.toolkit.utils.FileUtils;
import com.talterio.toolkit.utils.log.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.media2.MirrorKt;

import tv.huan.mobile.xiaoyou.cast.jni.MediaKit;

public final class MediaServer {
    public static final Companion2 Companion = new Companion2(null);
    /**
     * SYNCHRONIZED mode makes concurrent first calls share one construction, so through this lazy
     * path startApp runs only once.
     */
    public static final Lazy<MediaServer> lazyInstance = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, () -> create());

    public static final MediaServer create() {
        return new MediaServer();
    }

    public MediaServer() {
        File workDir = new File(MirrorKt.appContext(this).getFilesDir(), "ZLM");
        ensureConfig(workDir);
        // The interceptor is registered before startApp is called.
        MediaKit.setWebApiInterceptor(new WebApiInterceptor());
        L.logI("startApp " + MediaKit.startApp(workDir.getAbsolutePath()));
    }

    public static final Lazy<MediaServer> getLazyInstance() {
        return lazyInstance;
    }

    public final void ensureConfig(File workDir) {
        try {
            FileUtils.createOrExistsDir(workDir);
            File iniFile = new File(workDir, "zlmediakit.ini");
            // An existing ini file is kept as is, so edits to it survive restarts; only a missing
            // file is copied from assets.
            if (!iniFile.exists()) {
                InputStream open = MirrorKt.appContext(this).getAssets().open("zlmediakit.ini");
                Intrinsics.checkNotNullExpressionValue(open, "open(...)");
                FileUtils.copy(open, new FileOutputStream(iniFile));
            }
        } catch (Throwable thrown) {
            // Any failure, including a checked IOException from the asset or file copy, propagates
            // unchanged out of the constructor.
            throw rethrow(thrown);
        }
    }

    public final boolean isRegistered(String schema, String vhost, String app, String stream) {
        Intrinsics.checkNotNullParameter(schema, "schema");
        Intrinsics.checkNotNullParameter(vhost, "vhost");
        Intrinsics.checkNotNullParameter(app, "app");
        Intrinsics.checkNotNullParameter(stream, "stream");
        return MediaKit.isMediaSourceRegistered(schema, vhost, app, stream);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion2 {
        public Companion2(DefaultConstructorMarker marker) {
            this();
        }

        public Companion2() {
        }

        public final MediaServer get() {
            return getInstance();
        }

        public final MediaServer getInstance() {
            return (MediaServer) MediaServer.getLazyInstance().getValue();
        }
    }
}
