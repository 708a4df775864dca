/*
 * Exposes a projection service to binder clients as numbered transactions. Each call checks the
 * interface token, reads its arguments from the parcel and forwards to the service. Codes 2 to 8
 * reply with a status int, 0 for success and 1 for failure; a failure is followed by the exception
 * message. On success, code 7 follows the status with a Bundle. Code 1 replies with only the
 * stream status.
 */
package app.mirror;

import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.view.Surface;

import com.talterio.toolkit.utils.log.L;

import java.util.Objects;

import tv.huan.mobile.xiaoyou.cast.mirror.ScreenProjectionService;

public final class MirrorServiceBinder extends Binder {
    public static final Companion Companion = new Companion();
    public final ScreenProjectionService service;

    public static final class Companion {
        public Companion() {
        }
    }

    public MirrorServiceBinder(ScreenProjectionService service) {
        super();
        this.service = service;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // The interface-descriptor query is answered after the switch.
        if (code != INTERFACE_TRANSACTION) {
            switch (code) {
                case 1:
                    // enforceInterface throws SecurityException when the caller's token is not
                    // this descriptor, so the call stops before any arguments are read.
                    data.enforceInterface("MirrorServiceBinder");
                    if (reply != null) {
                        // This is the only code whose reply has no leading status int: it writes
                        // just the service's status value.
                        reply.writeInt(service.getStreamStatus());
                    }
                    return true;
                case 2: {
                    data.enforceInterface("MirrorServiceBinder");
                    Surface surface;
                    // readTypedObject exists only from API 23. Older devices fall back to
                    // readParcelable with this class's loader, so clients must write the Surface
                    // to match.
                    if (Build.VERSION.SDK_INT >= 23) {
                        surface = data.readTypedObject(Surface.CREATOR);
                    } else {
                        surface = (Surface) data.readParcelable(MirrorServiceBinder.class.getClassLoader());
                    }
                    int width = data.readInt();
                    int height = data.readInt();
                    try {
                        // A missing Surface throws here and goes to the catch. The caller then
                        // receives status 1 plus the exception message instead of a thrown error.
                        Objects.requireNonNull(surface);
                        service.updateSurface(surface, width, height);
                        if (reply != null) {
                            reply.writeInt(0);
                        }
                    } catch (Exception e) {
                        L.logEF("TRANSACTION_ADD_SURFACE_PREVIEW", e);
                        if (reply != null) {
                            reply.writeInt(1);
                        }
                        if (reply != null) {
                            // String.valueOf turns a null message into the text "null", so a
                            // string is always written after status 1.
                            reply.writeString(String.valueOf(e.getMessage()));
                        }
                    }
                    return true;
                }
                // Removes a preview surface. Only the Surface is read here, with no width or
                // height.
                case 3: {
                    data.enforceInterface("MirrorServiceBinder");
                    Surface surface;
                    if (Build.VERSION.SDK_INT >= 23) {
                        surface = data.readTypedObject(Surface.CREATOR);
                    } else {
                        surface = (Surface) data.readParcelable(MirrorServiceBinder.class.getClassLoader());
                    }
                    try {
                        Objects.requireNonNull(surface);
                        service.removeSurface(surface);
                        if (reply != null) {
                            reply.writeInt(0);
                        }
                    } catch (Exception e) {
                        L.logEF("TRANSACTION_DEL_SURFACE_PREVIEW", e);
                        if (reply != null) {
                            reply.writeInt(1);
                        }
                        if (reply != null) {
                            reply.writeString(String.valueOf(e.getMessage()));
                        }
                    }
                    return true;
                }
                // Codes 4, 5 and 6 share one shape: read a Bundle, fail with status 1 if it is
                // absent, otherwise pass it to the service.
                case 4: {
                    data.enforceInterface("MirrorServiceBinder");
                    Bundle bundle = data.readBundle(MirrorServiceBinder.class.getClassLoader());
                    try {
                        Objects.requireNonNull(bundle);
                        service.startProjection(bundle);
                        if (reply != null) {
                            reply.writeInt(0);
                        }
                    } catch (Exception e) {
                        L.logEF("TRANSACTION_START_PUSHING", e);
                        if (reply != null) {
                            reply.writeInt(1);
                        }
                        if (reply != null) {
                            reply.writeString(String.valueOf(e.getMessage()));
                        }
                    }
                    return true;
                }
                case 5: {
                    data.enforceInterface("MirrorServiceBinder");
                    Bundle bundle = data.readBundle(MirrorServiceBinder.class.getClassLoader());
                    try {
                        Objects.requireNonNull(bundle);
                        service.updateStreamParams(bundle);
                        if (reply != null) {
                            reply.writeInt(0);
                        }
                    } catch (Exception e) {
                        L.logEF("TRANSACTION_UPDATE_PARAMS", e);
                        if (reply != null) {
                            reply.writeInt(1);
                        }
                        if (reply != null) {
                            reply.writeString(String.valueOf(e.getMessage()));
                        }
                    }
                    return true;
                }
                case 6: {
                    data.enforceInterface("MirrorServiceBinder");
                    Bundle bundle = data.readBundle(MirrorServiceBinder.class.getClassLoader());
                    try {
                        Objects.requireNonNull(bundle);
                        service.startStream(bundle);
                        if (reply != null) {
                            reply.writeInt(0);
                        }
                    } catch (Exception e) {
                        L.logEF("TRANSACTION_PENDING_STREAM", e);
                        if (reply != null) {
                            reply.writeInt(1);
                        }
                        if (reply != null) {
                            reply.writeString(String.valueOf(e.getMessage()));
                        }
                    }
                    return true;
                }
                case 7:
                    data.enforceInterface("MirrorServiceBinder");
                    try {
                        Bundle bundle = service.getStreamInfo();
                        if (reply != null) {
                            reply.writeInt(0);
                        }
                        if (reply != null) {
                            // The Bundle follows the 0 status, so clients read the int first and
                            // the Bundle only on 0.
                            reply.writeBundle(bundle);
                        }
                    } catch (Exception e) {
                        L.logEF("TRANSACTION_GET_STREAM_INFO", e);
                        if (reply != null) {
                            reply.writeInt(1);
                        }
                        if (reply != null) {
                            reply.writeString(String.valueOf(e.getMessage()));
                        }
                    }
                    return true;
                case 8:
                    data.enforceInterface("MirrorServiceBinder");
                    try {
                        service.stopStream();
                        if (reply != null) {
                            reply.writeInt(0);
                        }
                    } catch (Exception e) {
                        L.logEF("TRANSACTION_STOP_PUSHING", e);
                        if (reply != null) {
                            reply.writeInt(1);
                        }
                        if (reply != null) {
                            reply.writeString(String.valueOf(e.getMessage()));
                        }
                    }
                    return true;
                // Unrecognized codes return false, and the transaction is reported as not handled.
                default:
                    return false;
            }
        }
        // interface descriptor query
        if (reply != null) {
            // Replies to the descriptor query with the same string that enforceInterface checks
            // above.
            reply.writeString("MirrorServiceBinder");
        }
        return true;
    }
}
