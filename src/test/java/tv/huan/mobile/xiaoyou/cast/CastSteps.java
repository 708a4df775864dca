package tv.huan.mobile.xiaoyou.cast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The run command's casting steps: the system's screen-capture consent, the app's services as the
 * system runs them, and the network's service discovery (NSD) answering the app's searches.
 */
public final class CastSteps {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /** The app's callback on the last projection granted: the system reports stop and visibility through it. */
    private static volatile IMediaProjectionCallback projectionCallback;
    /** The bind record made for each started instance (shareWithBinds), by class name. */
    private static final Map<String, Object> shared = new HashMap<>();

    private CastSteps() {
    }

    /**
     * The phone's media parts the cast uses that Robolectric lacks: the sound playing on the phone
     * (a 440 Hz tone, 48 kHz stereo 16-bit, delivered in real time to an AudioRecord) and an AAC
     * encoder stand-in that hands each PCM packet on as its output packet.
     */
    public static void phone() {
        long[] frame = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 192);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
                for (int i = offset; i + 3 < offset + size; i += 4, frame[0]++) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame[0] / 48000.0));
                    data[i] = data[i + 2] = (byte) v;
                    data[i + 1] = data[i + 3] = (byte) (v >> 8);
                }
                return size;
            }
        });
        ShadowMediaCodec.addEncoder(android.media.MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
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

    /**
     * {@code nsd found <type> <name> <ip> <port> [k=v,...]}: a service of that type appears on the
     * network and the app's search finds it; its address, port and TXT record answer the app's resolve.
     * {@code nsd lost <type> <name>}: it leaves the network.
     */
    public static int nsd(Application app, List<String> args, int i) throws Exception {
        boolean found = "found".equals(args.get(++i));
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceType(args.get(++i));
        info.setServiceName(args.get(++i));
        ShadowNsdManager network = Shadow.extract(app.getSystemService(NsdManager.class));
        for (NsdManager.DiscoveryListener search : network.getDiscoveryListeners(info.getServiceType())) {
            if (found) search.onServiceFound(info);
            else search.onServiceLost(info);
        }
        if (!found) return i;
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceType(info.getServiceType());
        resolved.setServiceName(info.getServiceName());
        resolved.setHost(InetAddress.getByName(args.get(++i)));
        resolved.setPort(Integer.parseInt(args.get(++i)));
        if (i + 1 < args.size() && args.get(i + 1).contains("=")) {
            for (String pair : args.get(++i).split(",")) {
                resolved.setAttribute(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        for (NsdManager.ResolveListener resolve : network.getResolveListeners(info)) resolve.onServiceResolved(resolved);
        return i;
    }

    /**
     * {@code p2p peer <name> <address>}: a Wi-Fi Direct device comes in range, and the phone's peer search finds it;
     * {@code p2p fail <reason>}: the system fails the app's next P2P request with that reason (2: busy);
     * {@code p2p group <owner ip>}: the app's P2P connection forms a group whose owner has that address.
     */
    public static int p2p(Application app, List<String> args, int i) throws Exception {
        String what = args.get(++i);
        PhoneWifiP2p system = Shadow.extract(app.getSystemService(WifiP2pManager.class));
        if (what.equals("peer")) {
            WifiP2pDevice device = new WifiP2pDevice();
            device.deviceName = args.get(++i);
            device.deviceAddress = args.get(++i);
            PhoneWifiP2p.inRange.add(device);
        } else if (what.equals("fail")) {
            system.setNextActionFailure(Integer.parseInt(args.get(++i)));
        } else {
            if (PhoneWifiP2p.channels.isEmpty()) throw new IllegalStateException("no P2P channel is open: start a P2P cast first");
            WifiP2pInfo group = new WifiP2pInfo();
            group.groupFormed = true;
            group.groupOwnerAddress = InetAddress.getByName(args.get(++i));
            for (WifiP2pManager.Channel channel : PhoneWifiP2p.channels) system.setConnectionInfo(channel, group);
        }
        return i;
    }

    /** The result data of an accepted capture request: it carries the system's projection token. */
    public static Intent grantedData() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> {
                    if (m.getName().equals("asBinder")) return token;
                    if (m.getName().equals("start")) projectionCallback = (IMediaProjectionCallback) a[0];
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
        Set<String> bound = new HashSet<>();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent() != null ? next.getComponent().getClassName() : null;
            if (name == null || !name.startsWith(app.getPackageName() + ".")) continue;
            // A service runs once whether started or bound: a start goes to the instance a bind made
            // (a bind is recorded as a start too), and a later bind reaches the started instance.
            // bindService (on any thread) decides under the same lock.
            synchronized (realBoundServices()) {
                Object record = boundRecords().get(next.getComponent());
                if (record != null && record != shared.get(name)) {
                    Service boundService = ReflectionHelpers.getField(record, "service");
                    if (boundService != null && bound.add(name)) boundService.onStartCommand(next, 0, 1);
                    continue;
                }
                ServiceController<? extends Service> controller = running.get(name);
                try {
                    if (controller == null || (shared.containsKey(name) && record == null)) {
                        // New, or destroyed with its last bind.
                        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                        running.put(name, controller);
                        Object sharedRecord = shareWithBinds(next.getComponent(), controller.get());
                        if (sharedRecord != null) shared.put(name, sharedRecord);
                    }
                    controller.withIntent(next).startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }


    /** What runs the services bindService binds (robolectric.bindRealServices); it binds under its own lock. */
    private static Object realBoundServices() {
        return ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
    }

    /** Its records of the services it runs, by component; a record's service once created. */
    private static Map<ComponentName, Object> boundRecords() {
        return ReflectionHelpers.getField(realBoundServices(), "records");
    }

    /** Lets a bind of the component reach this started instance; the record, or null without real binding. */
    private static Object shareWithBinds(ComponentName component, Service service) {
        if (!Boolean.getBoolean("robolectric.bindRealServices")) return null;
        Object record = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(CastSteps.class.getClassLoader(),
                "org.robolectric.shadows.RealBoundServices$ServiceRecord"), ReflectionHelpers.ClassParameter.from(ComponentName.class, component));
        ReflectionHelpers.setField(record, "service", service);
        boundRecords().put(component, record);
        return record;
    }
}
