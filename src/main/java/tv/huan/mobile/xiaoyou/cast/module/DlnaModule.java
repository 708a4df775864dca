/*
 * Exposes DLNA device discovery, online checks and play/stop control to Hippy script code as a
 * native module. searchDevice starts discovery on DlnaLiteClient, and each device it reports
 * reaches cacheAndSendFindDeviceEvent, which caches the device in devicesById and emits
 * onDlnaDeviceFind. play, stop and checkDeviceOnline check their params on the calling thread and
 * reject the promise on bad input; the network work then runs on named daemon threads that settle
 * the promise. After a play succeeds, a monitor thread waits for the device to report PLAY and
 * then STOP. Per-device tokens in playbackTokens, guarded by lockObject, decide whether a monitor
 * may still emit onDlnaPlayerEvent.
 */
package tv.huan.mobile.xiaoyou.cast.module;

import android.net.wifi.WifiManager;

import dradelor.bridge.EventEmitter;

import com.talterio.toolkit.utils.log.L;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import java.security.InvalidParameterException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.text.StringsKt;

import app.media2.MirrorKt;

import dlna.ClientSubscriptionService;
import dlna.DlnaDevice;
import dlna.DlnaListener;
import dlna.DlnaLiteClient;
import dlna.DlnaPlaybackEvent;
import dlna.DlnaPlayerEventBridge;
import dlna.ErrorCallback;
import dlna.PlaybackAction;
import dlna.PlaybackStateWaiter;

@HippyNativeModule(name = DlnaModule.NAME)
public final class DlnaModule extends HippyNativeModuleBase {

    public static final String NAME="DlnaModule";
    /**
     * Keys shared by incoming params and outgoing maps. resolveDevice reads most of the same keys
     * that cacheAndSendFindDeviceEvent writes, so a map emitted by discovery can be passed back to
     * rebuild a device that is not cached.
     */
    public static final String KEY_LOCATION = "location";
    public static final String KEY_USN = "usn";
    public static final String KEY_FRIENDLY_NAME = "friendlyName";
    public static final String KEY_MANUFACTURER_URL = "manufacturerURL";
    public static final String KEY_MANUFACTURER = "manufacturer";
    public static final String KEY_MODEL_NAME = "modelName";
    public static final String KEY_PRESENTATION_URL = "presentationUrl";
    public static final String KEY_SERVER = "server";
    public static final String KEY_UDN = "udn";
    public static final String KEY_IP = "ip";
    public static final String KEY_PORT = "port";
    public static final String KEY_AV_TRANSPORT_CONTROL_URL = "avTransportControlUrl";
    public static final String KEY_AV_TRANSPORT_EVENT_SUB_URL = "avTransportEventSubUrl";
    public static final String KEY_AV_TRANSPORT_SERVICE_TYPE = "avTransportServiceType";
    public static final String KEY_SEARCH_TARGET = "searchTarget";
    public static final String KEY_TIMEOUT = "timeoutMs";
    public static final String KEY_MX = "mx";
    public static final String KEY_TITLE = "title";
    public static final String KEY_URL = "url";
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_EVENT_NAME = "eventName";
    /**
     * Event names sent in onDlnaPlayerEvent maps; toEventName picks one for each PlaybackAction.
     */
    public static final String EVENT_PLAY = "play";
    public static final String EVENT_PAUSE = "pause";
    public static final String EVENT_STOP = "stop";
    public static final Companion Companion = new Companion();

    public DlnaModule(HippyEngineContext context) {
        super(context);
        this.findDeviceEvent = new EventEmitter(context, "onDlnaDeviceFind");
        this.playerEvent = new EventEmitter(context, "onDlnaPlayerEvent");
        this.multicastLock = new MulticastLockHolder();
        // The MulticastLockHolder is handed to the client as its DlnaListener, so the client's
        // onStart/onStop calls drive acquiring and releasing the Wi-Fi multicast lock.
        this.dlnaClient = new DlnaLiteClient(null, null, multicastLock, 3, null);
        this.devicesById = new LinkedHashMap<>();
        this.lockObject = new Object();
        this.playbackTokens = new LinkedHashMap<>();
        
        // Subscription events flow through PlayerEventFunction into sendPlayerEvent; both error
        // callbacks only log and never rethrow.
        this.subscriptionManager = new DlnaPlayerEventBridge(
            new ClientSubscriptionService(dlnaClient),
            new ErrorCallback(
                null,
                null,
                (message, throwable) -> logPlayerError((String) message, (Throwable) throwable),
                3,
                null
            ),
            new PlayerEventFunction(this),
            (message, throwable) -> logDlnaError((String) message, (Throwable) throwable)
        );
    }

    public final EventEmitter findDeviceEvent;
    public final EventEmitter playerEvent;
    public final DlnaLiteClient dlnaClient;
    /**
     * Keyed by the id given to script code. Discovery and resolveDevice fill it, and play and stop
     * read it; they fail when the id is not here.
     */
    public final Map<String, DlnaDevice> devicesById;
    /**
     * Guards playbackTokens only; devicesById is not accessed under it.
     */
    public final Object lockObject;
    /**
     * Latest monitor generation per device id. Each startPlaybackMonitor increments it, and a
     * monitor counts as active only while the stored value equals its own token. Removing the
     * entry (explicit stop, STOP event, destroy) retires every monitor for that device.
     */
    public final Map<String, Long> playbackTokens;
    public final DlnaPlayerEventBridge subscriptionManager;
    public final MulticastLockHolder multicastLock;

    /**
     * Starts discovery with optional overrides. A timeoutMs or mx that is non-positive falls back
     * to 8000 or 2, and a missing or blank searchTarget falls back to the MediaRenderer device
     * type. Example: {timeoutMs: 0, mx: 3} yields timeoutMs 8000 and mx 3. Devices arrive
     * asynchronously through FindDeviceFunction; the completion callback only logs how many were
     * found.
     */
    @HippyMethod(name = "searchDevice")
    public final void searchDevice(HippyMap options) {
        int timeoutMs = 8000;
        if (options != null) {
            Integer timeoutValue = options.getInt(KEY_TIMEOUT);
            if (timeoutValue.intValue() <= 0) {
                timeoutValue = null;
            }
            timeoutMs = timeoutValue != null ? timeoutValue.intValue() : 8000;
        }
        
        // This default also applies when options is null, because the block below is then skipped.
        String searchTarget = "urn:schemas-upnp-org:device:MediaRenderer:1";
        if (options != null) {
            searchTarget = this.getOptionalString(options, KEY_SEARCH_TARGET);
            if (searchTarget != null) {
                if (StringsKt.isBlank(searchTarget)) {
                    searchTarget = null;
                }
                if (searchTarget == null) {
                    searchTarget = "urn:schemas-upnp-org:device:MediaRenderer:1";
                }
            } else {
                searchTarget = "urn:schemas-upnp-org:device:MediaRenderer:1";
            }
        }
        
        int mx = 2;
        if (options != null) {
            Integer mxValue = options.getInt(KEY_MX);
            if (mxValue.intValue() <= 0) {
                mxValue = null;
            }
            mx = mxValue != null ? mxValue.intValue() : 2;
        }
        
        String logMessage = "search dlna device timeoutMs=" + timeoutMs + 
            " searchTarget=" + searchTarget + " mx=" + mx;
        L.logIF(logMessage);
        
        this.dlnaClient.startDiscovery(timeoutMs, searchTarget, mx,
            new FindDeviceFunction(this),
            (devices) -> logSearchComplete((List<?>) devices)
        );
    }

    @HippyMethod(name = "stopSearchDevice")
    public final void stopSearchDevice() {
        L.logD("stop search dlna device");
        this.dlnaClient.stopDiscovery();
    }

    /**
     * Unlike play and stop, this accepts an id that is not cached: resolveDevice builds and caches
     * a device from the params, and location is then required. Validation errors reject the
     * promise right away. The probe runs on a daemon thread whose task always resolves, reporting
     * offline if the probe throws.
     */
    @HippyMethod(name = "checkDeviceOnline")
    public final void checkDeviceOnline(HippyMap params, Promise promise) {
        L.logD("check dlna device online");
        try {
            if (!params.containsKey(KEY_DEVICE_ID)) {
                throw new InvalidParameterException("deviceId is null");
            }
            String deviceId = params.getString(KEY_DEVICE_ID);
            boolean isDeviceIdBlank = deviceId == null || StringsKt.isBlank(deviceId);
            if (isDeviceIdBlank) {
                throw new IllegalArgumentException("deviceId is blank");
            }
            DlnaDevice device = this.resolveDevice(deviceId, params);
            String taskId = "dlna-online-check-" + deviceId;
            // The arguments start the thread at once as a daemon, with no context class loader,
            // the given name and -1 for the default priority.
            ThreadsKt.thread(true, true,
                null, taskId, -1,
                () -> checkDeviceOnlineTask(this, deviceId, promise, device)
            );
        } catch (Exception e) {
            MirrorKt.wrapPromise(promise).reject(e.getMessage());
            L.logWF("checkDlnaDeviceOnline", e);
        }
    }

    /**
     * Requires the device id to be cached already, by discovery or by checkDeviceOnline, so an
     * unknown id rejects. A blank title is treated as absent. After validation the promise is
     * settled by playDlnaTask on a worker thread, not here.
     */
    @HippyMethod(name = "play")
    public final void play(HippyMap params, Promise promise) {
        L.logD("play dlna media");
        try {
            String deviceId = null;
            if (!params.containsKey(KEY_DEVICE_ID)) {
                throw new InvalidParameterException("deviceId is null");
            }
            if (!params.containsKey(KEY_URL)) {
                throw new InvalidParameterException("url is null");
            }
            deviceId = params.getString(KEY_DEVICE_ID);
            boolean isDeviceIdBlank = deviceId == null || StringsKt.isBlank(deviceId);
            if (isDeviceIdBlank) {
                throw new IllegalArgumentException("deviceId is blank");
            }
            
            String url = params.getString(KEY_URL);
            boolean isUrlBlank = url == null || StringsKt.isBlank(url);
            if (isUrlBlank) {
                throw new IllegalArgumentException("url is blank");
            }
            
            String title = this.getOptionalString(params, KEY_TITLE);
            if (title != null && StringsKt.isBlank(title)) {
                title = null;
            }
            
            DlnaDevice device = this.findDevice(deviceId);
            if (device == null) {
                throw new RuntimeException("not find device with id " + deviceId);
            }
            startPlayback(deviceId, device, url, title, promise);
        } catch (Exception e) {
            MirrorKt.wrapPromise(promise).reject(e.getMessage());
            L.logWF("playDlna", e);
        }
    }

    /**
     * Same cache requirement as play. The promise is settled by stopDlnaTask on a worker thread.
     */
    @HippyMethod(name = "stop")
    public final void stop(HippyMap params, Promise promise) {
        L.logD("stop dlna media");
        try {
            String deviceId = null;
            if (!params.containsKey(KEY_DEVICE_ID)) {
                throw new InvalidParameterException("deviceId is null");
            }
            deviceId = params.getString(KEY_DEVICE_ID);
            boolean isDeviceIdBlank = deviceId == null || StringsKt.isBlank(deviceId);
            if (isDeviceIdBlank) {
                throw new IllegalArgumentException("deviceId is blank");
            }
            
            DlnaDevice device = this.findDevice(deviceId);
            if (device == null) {
                throw new RuntimeException("not find device with id " + deviceId);
            }
            stopPlayback(deviceId, device, promise);
        } catch (Exception e) {
            MirrorKt.wrapPromise(promise).reject(e.getMessage());
            L.logWF("stopDlna", e);
        }
    }

    /**
     * Stops discovery before force-releasing the multicast lock, so no lock is left held. It
     * clears tokens so that any running monitor emits no STOP event once its wait ends, then
     * closes subscriptions and empties the device cache.
     */
    @Override
    public void destroy() {
        super.destroy();
        this.dlnaClient.stopDiscovery();
        this.multicastLock.forceRelease();
        synchronized (this.lockObject) {
            this.playbackTokens.clear();
        }
        this.subscriptionManager.close();
        this.devicesById.clear();
    }

    /**
     * Runs once per discovered device, on whatever thread the client's discovery callback uses.
     * The payload id becomes the cache key, and script code passes it back as deviceId. Nullable
     * fields are sent as empty strings and a missing port as 0, so every key is present. Location,
     * usn, searchTarget, friendlyName, control URL and service type are pushed exactly as the
     * payload returns them.
     */
    public final void cacheAndSendFindDeviceEvent(DlnaDevice device) {
        DevicePayloads.FindDevicePayload payload = 
            DevicePayloads.toFindDevicePayload$default(DevicePayloads.instance, device, 0L, 2, null);
        // Caches before emitting, so script code reacting to the event can call play with this id
        // immediately.
        this.devicesById.put(payload.getId(), device);
        
        HippyMap map = new HippyMap();
        map.pushString("id", payload.getId());
        map.pushString(KEY_USN, payload.getUsn());
        map.pushString(KEY_SEARCH_TARGET, payload.getSearchTarget());
        map.pushString(KEY_FRIENDLY_NAME, payload.getFriendlyName());
        map.pushString(KEY_LOCATION, payload.getLocation());
        
        String ip = payload.getIp();
        if (ip == null) {
            ip = "";
        }
        map.pushString(KEY_IP, ip);
        
        Integer port = payload.getPort();
        map.pushInt(KEY_PORT, port != null ? port.intValue() : 0);
        
        String manufacturer = payload.getManufacturer();
        if (manufacturer == null) {
            manufacturer = "";
        }
        map.pushString(KEY_MANUFACTURER, manufacturer);
        
        String manufacturerURL = payload.getManufacturerUrl();
        if (manufacturerURL == null) {
            manufacturerURL = "";
        }
        map.pushString(KEY_MANUFACTURER_URL, manufacturerURL);
        
        String modelName = payload.getModelName();
        if (modelName == null) {
            modelName = "";
        }
        map.pushString(KEY_MODEL_NAME, modelName);
        
        String udn = payload.getUdn();
        if (udn == null) {
            udn = "";
        }
        map.pushString(KEY_UDN, udn);
        
        map.pushString(KEY_AV_TRANSPORT_CONTROL_URL, payload.getAvTransportControlUrl());
        
        String avTransportEventSubUrl = payload.getAvTransportEventSubUrl();
        if (avTransportEventSubUrl == null) {
            avTransportEventSubUrl = "";
        }
        map.pushString(KEY_AV_TRANSPORT_EVENT_SUB_URL, avTransportEventSubUrl);
        
        map.pushString(KEY_AV_TRANSPORT_SERVICE_TYPE, payload.getAvTransportServiceType());
        
        String presentationUrl = payload.getPresentationUrl();
        if (presentationUrl == null) {
            presentationUrl = "";
        }
        map.pushString(KEY_PRESENTATION_URL, presentationUrl);
        
        String server = payload.getServer();
        if (server == null) {
            server = "";
        }
        map.pushString(KEY_SERVER, server);
        
        map.pushLong("findTime", payload.getFindTime());
        
        L.logD("FIND_DEVICE DLNA");
        this.findDeviceEvent.emit(map);
    }

    /**
     * Returns null for an unknown id; callers turn that into a rejection.
     */
    public final DlnaDevice findDevice(String deviceId) {
        return this.devicesById.get(deviceId);
    }

    /**
     * Returns the cached device if there is one. Otherwise it builds a device from params and
     * caches it under deviceId, so later play and stop calls find it. Only location is required.
     * Blank optional strings count as absent: usn falls back to deviceId, searchTarget to the
     * MediaRenderer type, friendlyName to a fixed default name, service type to AVTransport:1 and
     * the control URL to an empty string; the rest stay null.
     */
    public final DlnaDevice resolveDevice(String deviceId, HippyMap params) {
        DlnaDevice existingDevice = this.findDevice(deviceId);
        if (existingDevice != null) {
            return existingDevice;
        }
        
        String location;
        if (!params.containsKey(KEY_LOCATION)) {
            throw new InvalidParameterException("location is null");
        }
        
        location = params.getString(KEY_LOCATION);
        if (location == null || StringsKt.isBlank(location)) {
            throw new IllegalArgumentException("location is blank");
        }
        
        String usn = this.getOptionalString(params, KEY_USN);
        if (usn != null) {
            if (StringsKt.isBlank(usn)) {
                usn = null;
            }
            if (usn == null) {
                usn = deviceId;
            }
        } else {
            usn = deviceId;
        }
        
        String searchTarget = this.getOptionalString(params, KEY_SEARCH_TARGET);
        if (searchTarget != null) {
            if (StringsKt.isBlank(searchTarget)) {
                searchTarget = null;
            }
            if (searchTarget == null) {
                searchTarget = "urn:schemas-upnp-org:device:MediaRenderer:1";
            }
        } else {
            searchTarget = "urn:schemas-upnp-org:device:MediaRenderer:1";
        }
        
        String friendlyName = this.getOptionalString(params, KEY_FRIENDLY_NAME);
        if (friendlyName != null) {
            if (StringsKt.isBlank(friendlyName)) {
                friendlyName = null;
            }
            if (friendlyName == null) {
                friendlyName = "虚拟DLNA设备";
            }
        } else {
            friendlyName = "虚拟DLNA设备";
        }
        
        String manufacturer = this.getOptionalString(params, KEY_MANUFACTURER);
        if (manufacturer != null && StringsKt.isBlank(manufacturer)) {
            manufacturer = null;
        }
        
        String manufacturerUrl = this.getOptionalString(params, KEY_MANUFACTURER_URL);
        if (manufacturerUrl != null && StringsKt.isBlank(manufacturerUrl)) {
            manufacturerUrl = null;
        }
        
        String modelName = this.getOptionalString(params, KEY_MODEL_NAME);
        if (modelName != null && StringsKt.isBlank(modelName)) {
            modelName = null;
        }
        
        String udn = this.getOptionalString(params, KEY_UDN);
        if (udn != null && StringsKt.isBlank(udn)) {
            udn = null;
        }
        
        String avTransportControlUrl = this.getOptionalString(params, KEY_AV_TRANSPORT_CONTROL_URL);
        if (avTransportControlUrl != null && StringsKt.isBlank(avTransportControlUrl)) {
            avTransportControlUrl = null;
        }
        if (avTransportControlUrl == null) {
            avTransportControlUrl = "";
        }
        
        String avTransportEventSubUrl = this.getOptionalString(params, KEY_AV_TRANSPORT_EVENT_SUB_URL);
        if (avTransportEventSubUrl != null && StringsKt.isBlank(avTransportEventSubUrl)) {
            avTransportEventSubUrl = null;
        }
        
        String avTransportServiceType = this.getOptionalString(params, KEY_AV_TRANSPORT_SERVICE_TYPE);
        if (avTransportServiceType != null) {
            if (StringsKt.isBlank(avTransportServiceType)) {
                avTransportServiceType = null;
            }
            if (avTransportServiceType == null) {
                avTransportServiceType = "urn:schemas-upnp-org:service:AVTransport:1";
            }
        } else {
            avTransportServiceType = "urn:schemas-upnp-org:service:AVTransport:1";
        }
        
        String presentationUrl = this.getOptionalString(params, KEY_PRESENTATION_URL);
        if (presentationUrl != null && StringsKt.isBlank(presentationUrl)) {
            presentationUrl = null;
        }
        
        String server = this.getOptionalString(params, KEY_SERVER);
        if (server != null && StringsKt.isBlank(server)) {
            server = null;
        }
        
        // The arguments are positional and must follow the DlnaDevice constructor's parameter
        // order.
        DlnaDevice device = new DlnaDevice(usn, location, searchTarget, friendlyName,
            manufacturer, manufacturerUrl, modelName, udn, avTransportControlUrl,
            avTransportEventSubUrl, avTransportServiceType, presentationUrl, server);
        this.devicesById.put(deviceId, device);
        return device;
    }

    /**
     * Returns null when the key is absent. For a present key it returns whatever getString gives,
     * so callers still check the result for blank.
     */
    public final String getOptionalString(HippyMap params, String key) {
        if (!params.containsKey(key)) {
            return null;
        }
        return params.getString(key);
    }

    /**
     * Returns at once; playDlnaTask settles the promise later on the named daemon thread.
     */
    public final void startPlayback(String deviceId, DlnaDevice device, 
                                     String url, String title, Promise promise) {
        String taskId = "dlna-play-" + deviceId;
        ThreadsKt.thread(true, true, null, taskId, -1,
            () -> playDlnaTask(this, device, url, title, deviceId, promise)
        );
    }

    public final void stopPlayback(String deviceId, DlnaDevice device, Promise promise) {
        String taskId = "dlna-stop-" + deviceId;
        ThreadsKt.thread(true, true, null, taskId, -1,
            () -> stopDlnaTask(this, deviceId, device, promise)
        );
    }

    /**
     * Bumps the device's token under the lock before the thread starts, so the new monitor is
     * current and any older monitor for the same device goes stale. Example: stored 2 becomes
     * token 3. The monitor holding 2 then fails isPlaybackActive and its release removes nothing,
     * because 2 no longer matches.
     */
    public final void startPlaybackMonitor(String deviceId, DlnaDevice device) {
        long token;
        synchronized (this.lockObject) {
            Long currentToken = this.playbackTokens.get(deviceId);
            // An absent entry counts as 0, so the first monitor for a device gets token 1.
            long currentValue = currentToken != null ? currentToken.longValue() : 0L;
            token = currentValue + 1L;
            this.playbackTokens.put(deviceId, token);
        }
        String taskId = "dlna-playback-monitor-" + deviceId;
        ThreadsKt.thread(true, true, null, taskId, -1,
            () -> awaitPlayback(this, deviceId, token, device)
        );
    }

    public final boolean isPlaybackActive(String deviceId, long token) {
        synchronized (this.lockObject) {
            Long currentToken = this.playbackTokens.get(deviceId);
            return currentToken != null && currentToken.longValue() == token;
        }
    }

    /**
     * Removes the entry only if it still holds this token, so an older monitor that finishes late
     * cannot delete a newer monitor's token.
     */
    public final void releasePlaybackToken(String deviceId, long token) {
        synchronized (this.lockObject) {
            Long currentToken = this.playbackTokens.get(deviceId);
            if (currentToken != null && currentToken.longValue() == token) {
                this.playbackTokens.remove(deviceId);
            }
        }
    }

    /**
     * Removes the entry unconditionally, which retires every monitor of that device regardless of
     * its token.
     */
    public final void clearPlaybackToken(String deviceId) {
        synchronized (this.lockObject) {
            this.playbackTokens.remove(deviceId);
        }
    }

    /**
     * Maps PLAY, PAUSE and STOP to event names; any other constant throws.
     */
    public final String toEventName(PlaybackAction action) {
        switch(action) {
            case PLAY:
                return EVENT_PLAY;
            case PAUSE:
                return EVENT_PAUSE;
            case STOP:
                return EVENT_STOP;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Reached both from the subscription bridge and from awaitPlayback. Clearing on STOP means a
     * running monitor fails its active check and does not emit the same stop a second time.
     */
    public final void sendPlayerEvent(DlnaPlaybackEvent event) {
        // Clear token when stopped
        if (event.getType() == PlaybackAction.STOP) {
            this.clearPlaybackToken(event.getDeviceId());
        }
        
        DevicePayloads.PlayerEventPayload payload = 
            DevicePayloads.instance.playerEventPayload(
                event.getDeviceId(), 
                this.toEventName(event.getType())
            );
        
        HippyMap map = new HippyMap();
        map.pushString("id", payload.getId());
        map.pushString(KEY_EVENT_NAME, payload.getEventName());
        this.playerEvent.emit(map);
    }

    public static final Unit logPlayerError(String message, Throwable throwable) {
        L.logWF(message, throwable);
        return Unit.INSTANCE;
    }

    public static final Unit logDlnaError(String message, Throwable throwable) {
        L.logWF(message, throwable);
        return Unit.INSTANCE;
    }

    /**
     * Runs when discovery finishes; it only logs the number of devices found.
     */
    public static final Unit logSearchComplete(List<?> devices) {
        L.logIF("search dlna device complete size=" + devices.size());
        return Unit.INSTANCE;
    }

    /**
     * Runs on the monitor thread in two phases, each a PlaybackStateWaiter that polls the
     * transport state and is told by a predicate whether this token is still current. If PLAY is
     * not obtained, the wait throws, or the token went stale, the method releases its token and
     * ends without emitting anything. The PLAY event is never emitted; it only gates the second
     * phase. That phase uses a much larger limit value and emits STOP only if the token is still
     * current.
     */
    public static final Unit awaitPlayback(DlnaModule module, String deviceId, long token, DlnaDevice device) {
        PlaybackStateWaiter waiter = new PlaybackStateWaiter(
            new TransportStateQuery(module.dlnaClient),
            null, null, 15000L, 500L, 6, null
        );
        
        DlnaPlaybackEvent playEvent;
        try {
            playEvent = (DlnaPlaybackEvent) waiter.waitForEvent(
                deviceId, device, PlaybackAction.PLAY,
                () -> isCurrentPlayback(module, deviceId, token));
        } catch (Throwable throwable) {
            L.logWF("awaitDlnaPlay", throwable);
            playEvent = null;
        }
        
        // The token is rechecked here because play or stop may have replaced or cleared it while
        // the wait was running.
        if (playEvent == null || !module.isPlaybackActive(deviceId, token)) {
            module.releasePlaybackToken(deviceId, token);
            return Unit.INSTANCE;
        }
        
        PlaybackStateWaiter stopWaiter = new PlaybackStateWaiter(
            new StopStateQuery(module.dlnaClient),
            null, null, 3600000L, 500L, 6, null
        );
        
        DlnaPlaybackEvent stopPlayEvent;
        try {
            stopPlayEvent = (DlnaPlaybackEvent) stopWaiter.waitForEvent(
                deviceId, device, PlaybackAction.STOP,
                () -> isCurrentStop(module, deviceId, token));
        } catch (Throwable stopThrowable) {
            L.logWF("awaitDlnaStop", stopThrowable);
            stopPlayEvent = null;
        }
        
        if (stopPlayEvent != null && module.isPlaybackActive(deviceId, token)) {
            module.sendPlayerEvent(stopPlayEvent);
        }
        
        // Reached whether or not a STOP was emitted. It releases only this monitor's own token,
        // leaving any newer monitor's token in place.
        module.releasePlaybackToken(deviceId, token);
        return Unit.INSTANCE;
    }

    // play
    public static final Unit playDlnaTask(DlnaModule module, DlnaDevice device, 
                                   String url, String title, String deviceId, 
                                   Promise promise) {
        // A subscription failure is logged and ignored, so playMedia is still attempted. A failure
        // in playMedia or in starting the monitor rejects the promise. Resolving means the play
        // request returned and the monitor thread started, not that the device is already playing.
        try {
            // Ensure subscription
            try {
                module.subscriptionManager.subscribe(deviceId, device);
            } catch (Throwable ensureThrowable) {
                L.logWF("dlnaEnsureSubscription", ensureThrowable);
            }
            
            module.dlnaClient.playMedia(device, url, title);
            module.startPlaybackMonitor(deviceId, device);
        } catch (Throwable throwable) {
            L.logWF("playDlna", throwable);
            MirrorKt.wrapPromise(promise).reject(throwable.getMessage());
            return Unit.INSTANCE;
        }
        
        MirrorKt.wrapPromise(promise).resolve();
        return Unit.INSTANCE;
    }

    // stop
    public static final Unit stopDlnaTask(DlnaModule module, String deviceId, 
                                  DlnaDevice device, Promise promise) {
        // The token is cleared before the stop request and regardless of its outcome, so a running
        // monitor ends without emitting a STOP for this explicit stop. Subscribe failures are
        // ignored as in playDlnaTask, and only a stopPlayback failure rejects.
        try {
            // Clear playback token first
            module.clearPlaybackToken(deviceId);
            
            // Ensure subscription
            try {
                module.subscriptionManager.subscribe(deviceId, device);
            } catch (Throwable ensureThrowable) {
                L.logWF("dlnaEnsureSubscription", ensureThrowable);
            }
            
            module.dlnaClient.stopPlayback(device);
        } catch (Throwable throwable) {
            L.logWF("stopDlna", throwable);
            MirrorKt.wrapPromise(promise).reject(throwable.getMessage());
            return Unit.INSTANCE;
        }
        
        MirrorKt.wrapPromise(promise).resolve();
        return Unit.INSTANCE;
    }

    /**
     * Always resolves, never rejects: any exception from the probe is logged and reported as
     * online false.
     */
    public static final Unit checkDeviceOnlineTask(DlnaModule module, String deviceId, 
                                           Promise promise, DlnaDevice device) {
        boolean isOnline;
        try {
            isOnline = module.dlnaClient.isDeviceOnline(device);
        } catch (Throwable throwable) {
            L.logWF("checkDlnaDeviceOnline", throwable);
            isOnline = false;
        }
        
        DevicePayloads.OnlineStatusPayload payload = 
            DevicePayloads.instance.onlineStatusPayload(deviceId, isOnline);
        MirrorKt.wrapPromise(promise).resolve(module.toDeviceStateMap(payload));
        return Unit.INSTANCE;
    }

    /**
     * Predicate for the PLAY waiter; it is true only while this monitor's token is still the
     * stored one.
     */
    public static final boolean isCurrentPlayback(DlnaModule module, String deviceId, long token) {
        return module.isPlaybackActive(deviceId, token);
    }

    /**
     * Same check as isCurrentPlayback, supplied to the STOP waiter.
     */
    public static final boolean isCurrentStop(DlnaModule module, String deviceId, long token) {
        return module.isPlaybackActive(deviceId, token);
    }

    /**
     * Builds the object resolved by checkDeviceOnline, containing only id and online.
     */
    public final HippyMap toDeviceStateMap(DevicePayloads.OnlineStatusPayload payload) {
        HippyMap map = new HippyMap();

        map.pushString("id", payload.getId());
        map.pushBoolean("online", payload.getOnline());
        return map;
    }

    /**
     * Reference-counts the client's onStart/onStop calls so overlapping discoveries share one
     * Wi-Fi multicast lock. Example: start, start, stop leaves refCount 1 with the lock held; a
     * second stop drops the count to 0 and releases it. If the WifiManager is missing or acquire
     * throws, the count still goes up and multicastLock stays null.
     */
    public final class MulticastLockHolder implements DlnaListener {
        public final Object lockObject = new Object();
        public int refCount = 0;
        public WifiManager.MulticastLock multicastLock;

        @Override
        public void onStart() {
            synchronized (this.lockObject) {
                // Counted before any early return, so each later onStop has an increment to match
                // even when acquisition failed.
                this.refCount++;
                if (this.refCount > 1) {
                    return;
                }
                
                Object wifiServiceObj = MirrorKt.appContext(this).getApplicationContext()
                    .getSystemService("wifi");
                WifiManager wifiManager = wifiServiceObj instanceof WifiManager ? 
                    (WifiManager)wifiServiceObj : null;
                
                if (wifiManager == null) {
                    L.logW("DLNA multicast lock unavailable: wifi manager missing");
                    return;
                }
                
                WifiManager.MulticastLock acquiredLock;
                try {
                    WifiManager.MulticastLock lock = wifiManager.createMulticastLock("xiaoyou-dlna-discovery");
                    // The lock is reference-counted and acquired once here, so the single release
                    // in onStop balances it.
                    lock.setReferenceCounted(true);
                    lock.acquire();
                    acquiredLock = lock;
                } catch (Throwable throwable) {
                    L.logWF("acquireDlnaMulticastLock", throwable);
                    acquiredLock = null;
                }
                
                this.multicastLock = acquiredLock;
            }
        }

        @Override
        public void onStop() {
            synchronized (this.lockObject) {
                // An unmatched onStop is ignored, so the count never goes negative.
                if (this.refCount <= 0) {
                    return;
                }
                
                this.refCount--;
                if (this.refCount > 0) {
                    return;
                }
                
                WifiManager.MulticastLock lock = this.multicastLock;
                if (lock != null) {
                    try {
                        if (lock.isHeld()) {
                            lock.release();
                        }
                    } catch (Throwable throwable) {
                        L.logWF("releaseDlnaMulticastLock", throwable);
                    }
                }
                
                this.multicastLock = null;
            }
        }

        /**
         * Zeroes the count regardless of how many onStart calls are still open; onStop calls that
         * arrive later return at the refCount <= 0 check. destroy uses this.
         */
        public final void forceRelease() {
            synchronized (this.lockObject) {
                this.refCount = 0;
                WifiManager.MulticastLock lock = this.multicastLock;
                if (lock != null) {
                    try {
                        if (lock.isHeld()) {
                            lock.release();
                        }
                    } catch (Throwable throwable) {
                        L.logWF("forceReleaseDlnaMulticastLock", throwable);
                    }
                }
                this.multicastLock = null;
            }
        }
    }

    public static final class Companion {
        public Companion() {}
    }
}
