/*
 * Finds UPnP media renderers over SSDP and drives their AVTransport service. startDiscovery runs
 * discoverDevices on a background thread that sends M-SEARCH requests, keeps the first response
 * per location, fetches and parses each device description, and streams devices to onDevice before
 * passing the name-sorted list to onComplete. Two locks coordinate the shared state: threadLock
 * guards the registered discovery thread and lifecycleLock guards the streaming flag, whose
 * transitions fire the listener's onStart and onStop once each. The playback, subscription and
 * notification methods use the HTTP transport directly and do not depend on discovery state.
 */
package dlna;

import dlna2.DeviceDescriptionParser;
import dlna2.DlnaLogger;
import dlna2.LogSnippets;
import dlna2.SoapBuilder;
import dlna2.SsdpMessageParser;
import dlna2.SsdpResponse;
import dlna2.TransportStateParser;

import network.SsdpTransport;
import network.HttpService;
import network.SimpleHttpClient;
import network.SsdpClient;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import kotlin.ranges.RangesKt;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DlnaLiteClient {

    public static final Companion companion = new Companion(null);

    /**
     * Finds "second-N" anywhere in a Timeout header, ignoring case, so "Second-1800" yields 1800
     * through group 1.
     */
    public static final Regex secondPattern = new Regex("(?i)second-(\\d+)");

    public final SsdpTransport ssdpTransport;

    public final HttpService httpTransport;

    public final DlnaListener discoveryLifecycle;

    /**
     * Guards reads and writes of discoveryThread, and the read of stopRequested in isActive.
     */
    public final Object threadLock;

    /**
     * Guards only the streaming flag, so that each onStart/onStop notification fires once per
     * transition.
     */
    public final Object lifecycleLock;

    public volatile Thread discoveryThread;

    /**
     * Set when discovery begins and cleared when it ends or is stopped, as seen by startStreaming
     * and stopStreaming.
     */
    public volatile boolean streaming;

    /**
     * Written without a lock in stopDiscovery and startDiscovery; volatile makes the change
     * visible to the discovery thread, which checks it through isCancelled and isActive.
     */
    public volatile boolean stopRequested;

    public DlnaLiteClient(SsdpTransport ssdpTransport, HttpService httpTransport, DlnaListener discoveryLifecycle) {
        Intrinsics.checkNotNullParameter(ssdpTransport, "ssdpTransport");
        Intrinsics.checkNotNullParameter(httpTransport, "httpTransport");
        Intrinsics.checkNotNullParameter(discoveryLifecycle, "discoveryLifecycle");
        this.ssdpTransport = ssdpTransport;
        this.httpTransport = httpTransport;
        this.discoveryLifecycle = discoveryLifecycle;
        this.threadLock = new Object();
        this.lifecycleLock = new Object();
    }

    // Bits of mask mark the arguments that take their default values.
    public DlnaLiteClient(SsdpTransport ssdpTransport, HttpService httpService, DlnaListener dlnaListener, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Bit 1 defaults the SSDP transport, bit 2 the HTTP client, and bit 4 the listener. For
        // example, a mask of 6 keeps the given SSDP transport but builds the other two.
        this((mask & 1) != 0 ? new SsdpClient() : ssdpTransport, (mask & 2) != 0 ? new SimpleHttpClient(0, 0, null, 7, null) : httpService, (mask & 4) != 0 ? DlnaListener.COMPANION.getDefaultListener() : dlnaListener);
    }

    public static DlnaEventSubscription subscribe$default(DlnaLiteClient dlnaLiteClient, DlnaDevice dlnaDevice, String callbackUrl, int timeoutSeconds, int mask, Object obj) throws IOException, URISyntaxException {
        // Bit 4 is the third argument, so a caller passing mask 4 gets a 300-second subscription
        // whatever timeoutSeconds held.
        if ((mask & 4) != 0) {
            timeoutSeconds = 300;
        }
        return dlnaLiteClient.subscribe(dlnaDevice, callbackUrl, timeoutSeconds);
    }

    public final void validateDevice(DlnaDevice device) {
        // The control URL is checked first, so a device missing both values reports the control
        // URL.
        if (!StringsKt.isBlank(device.getAvTransportControlUrl())) {
            if (StringsKt.isBlank(device.getAvTransportServiceType())) {
                throw new IllegalArgumentException("device.avTransportServiceType must not be blank");
            }
        } else {
            throw new IllegalArgumentException("device.avTransportControlUrl must not be blank");
        }
    }

    /**
     * Called once per raw SSDP packet. The packet counter goes up even for responses that are
     * later dropped. Deduplication is keyed on the lowercased LOCATION. Every response without a
     * location shares the key "", so only the first of them is kept.
     */
    public static final Unit handleSsdpResponse(Ref.IntRef intRef, DlnaLiteClient dlnaLiteClient, Function0<Boolean> shouldStop, LinkedHashMap byLocation, LinkedHashMap devicesByLocation, Function1 onDevice, String rawResponse) {
        Intrinsics.checkNotNullParameter(rawResponse, "rawResponse");
        intRef.element++;
        SsdpResponse parsed = dlnaLiteClient.parseSsdpResponse(rawResponse, shouldStop);
        if (parsed != null) {
            String location = parsed.getLocation();
            String key = "";
            if (location != null) {
                Locale US = Locale.US;
                Intrinsics.checkNotNullExpressionValue(US, "US");
                location = location.toLowerCase(US);
                Intrinsics.checkNotNullExpressionValue(location, "toLowerCase(...)");
            } else {
                location = null;
            }
            if (location != null) {
                key = location;
            }
            // The key is recorded before the description is fetched, so a location whose
            // description fails to parse is not fetched again for later responses during the same
            // search.
            if (!byLocation.containsKey(key)) {
                byLocation.put(key, parsed);
                if (shouldStop.invoke().booleanValue()) {
                    DlnaLogger.INSTANCE.debug("discoverDevices stopped before fetching device descriptions");
                } else {
                    DlnaDevice device = dlnaLiteClient.parseDevice(parsed, shouldStop);
                    if (device != null) {
                        devicesByLocation.put(key, device);
                        // Checking again after the HTTP fetch keeps a device found after a stop
                        // request from being streamed, although it stays in devicesByLocation.
                        if (shouldStop.invoke().booleanValue()) {
                            DlnaLogger.INSTANCE.debug("discoverDevices stopped before streaming device location=" + parsed.getLocation());
                        } else {
                            onDevice.invoke(device);
                        }
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Gates per-device callbacks on stopRequested alone, so a device found after stopDiscovery is
     * dropped even if the discovery thread is still finishing.
     */
    public static final Unit emitDevice(DlnaLiteClient dlnaLiteClient, Function1 onDevice, DlnaDevice device) {
        Intrinsics.checkNotNullParameter(device, "device");
        if (dlnaLiteClient.isActive()) {
            onDevice.invoke(device);
        }
        return Unit.INSTANCE;
    }

    /**
     * The body of the discovery thread. The finally block unregisters the thread and ends
     * streaming even if discovery or onComplete throws, so the listener always gets its onStop.
     */
    public static final void runDiscovery(DlnaLiteClient dlnaLiteClient, int timeoutMs, String searchTarget, int mx, Function1 onDevice, Function1 onComplete) {
        try {
            List<DlnaDevice> devices = dlnaLiteClient.discoverDevicesSafely(timeoutMs, searchTarget, mx, onDevice);
            dlnaLiteClient.streamDevices(devices, onComplete);
        } finally {
            dlnaLiteClient.clearDiscoveryThread();
            dlnaLiteClient.stopStreaming();
        }
    }

    public static final boolean shouldStopDiscover(DlnaLiteClient dlnaLiteClient) {
        return dlnaLiteClient.isCancelled();
    }

    public final boolean isActive() {
        boolean active;
        synchronized (this.threadLock) {
            active = !this.stopRequested;
        }
        return active;
    }

    /**
     * Unlike isActive, this also reports an interrupt on the current thread. That lets
     * stopDiscovery's interrupt end discovery even if it arrives before the flag is seen.
     */
    public final boolean isCancelled() {
        if (!this.stopRequested) {
            if (Thread.currentThread().isInterrupted()) {
                return true;
            }
            return false;
        }
        return true;
    }

    public final void startStreaming() {
        boolean changed;
        boolean shouldNotify;
        synchronized (this.lifecycleLock) {
            if (!this.streaming) {
                this.streaming = true;
                changed = true;
            } else {
                changed = false;
            }
            shouldNotify = changed;
        }
        // The listener is called outside the lock, so a slow or re-entrant onStart cannot block
        // stopStreaming on another thread.
        if (shouldNotify) {
            this.discoveryLifecycle.onStart();
        }
    }

    public final void stopPlayback(DlnaDevice device) {
        Intrinsics.checkNotNullParameter(device, "device");
        validateDevice(device);
        // The SOAP action is sent as the service type plus "#Stop", for example
        // "urn:schemas-upnp-org:service:AVTransport:1#Stop", and the response is discarded.
        this.httpTransport.encode(device.getAvTransportControlUrl(), device.getAvTransportServiceType() + "#Stop", SoapBuilder.INSTANCE.buildStop(device.getAvTransportServiceType()));
    }

    public final void validateSearch(int timeoutMs, String searchTarget) {
        if (timeoutMs <= 0) {
            throw new IllegalArgumentException("timeoutMs must be > 0");
        }
        if (StringsKt.isBlank(searchTarget)) {
            throw new IllegalArgumentException("searchTarget must not be blank");
        }
    }

    public final List<String> searchTargets(String raw) {
        // Asking for MediaRenderer:1, in any case, also searches upnp:rootdevice, which widens the
        // search to root devices. Any other target is searched alone and passed through exactly as
        // given.
        if (!StringsKt.equals(raw, "urn:schemas-upnp-org:device:MediaRenderer:1", true)) {
            return CollectionsKt.listOf(raw);
        }
        return CollectionsKt.listOf("urn:schemas-upnp-org:device:MediaRenderer:1", "upnp:rootdevice");
    }

    public final String buildSearchRequest(String searchTarget, int mx) {
        // Builds an SSDP M-SEARCH for the standard multicast group. With mx 3 and target
        // upnp:rootdevice the headers are MAN "ssdp:discover", MX 3 and ST upnp:rootdevice, ending
        // with the blank CRLF line.
        return "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: " + mx + "\r\nST: " + searchTarget + "\r\n\r\n";
    }

    public final void stopDiscovery() {
        Thread thread;
        // The flag is set before the thread is interrupted and the transport cancelled, so when
        // the thread wakes its stop checks already see it.
        this.stopRequested = true;
        synchronized (this.threadLock) {
            thread = this.discoveryThread;
        }
        this.ssdpTransport.cancel();
        if (thread != null) {
            thread.interrupt();
        }
        stopStreaming();
    }

    public final void clearDiscoveryThread() {
        synchronized (this.threadLock) {
            // Clears the reference only if it still points at the calling thread. An old thread
            // finishing after startDiscovery registered a new one therefore leaves the new
            // registration in place.
            if (this.discoveryThread == Thread.currentThread()) {
                this.discoveryThread = null;
            }
        }
    }

    public final Thread createDiscoveryThread(final int timeoutMs, final String searchTarget, final int mx, final Function1<? super DlnaDevice, Unit> onDevice, final Function1<? super List<DlnaDevice>, Unit> onComplete) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public final void run() {
                DlnaLiteClient.runDiscovery(DlnaLiteClient.this, timeoutMs, searchTarget, mx, onDevice, onComplete);
            }
        });
        // The fixed name makes the worker easy to spot in thread dumps; a new thread is created
        // for each discovery run.
        thread.setName("DlnaLiteClient-discovery");
        return thread;
    }

    public final void stopStreaming() {
        boolean changed;
        boolean shouldNotify;
        synchronized (this.lifecycleLock) {
            if (this.streaming) {
                this.streaming = false;
                changed = true;
            } else {
                changed = false;
            }
            shouldNotify = changed;
        }
        if (shouldNotify) {
            this.discoveryLifecycle.onStop();
        }
    }

    /**
     * Sends the event subscription and returns the SID together with the granted timeout.
     * Arguments are checked in the order callback, timeout, event URL. A device answering
     * "Second-1800" to a 300-second request yields 1800. A missing or unparsable Timeout header
     * falls back to the requested value.
     */
    public final DlnaEventSubscription subscribe(DlnaDevice device, String callbackUrl, int timeoutSeconds) throws IOException, URISyntaxException {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(callbackUrl, "callbackUrl");
        if (!StringsKt.isBlank(callbackUrl)) {
            if (timeoutSeconds > 0) {
                String avTransportEventSubUrl = device.getAvTransportEventSubUrl();
                if (avTransportEventSubUrl == null || StringsKt.isBlank(avTransportEventSubUrl)) {
                    avTransportEventSubUrl = null;
                }
                if (avTransportEventSubUrl != null) {
                    // Header names are normalised first, so "SID", "Sid" or " sid " in the
                    // response are all found under "sid".
                    Map<String, String> headers = normalizeHeaders(this.httpTransport.fetchHeaders(avTransportEventSubUrl, callbackUrl, timeoutSeconds));
                    String sid = headers.get("sid");
                    if (sid != null) {
                        if (StringsKt.isBlank(sid)) {
                            sid = null;
                        }
                        if (sid != null) {
                            Integer timeout = parseTimeout(headers.get("timeout"));
                            return new DlnaEventSubscription(sid, timeout != null ? timeout.intValue() : timeoutSeconds);
                        }
                        throw new IllegalStateException("Missing SID in SUBSCRIBE response");
                    }
                    throw new IllegalStateException("Missing SID in SUBSCRIBE response");
                }
                throw new IllegalArgumentException("device.avTransportEventSubUrl must not be blank");
            }
            throw new IllegalArgumentException("timeoutSeconds must be > 0");
        }
        throw new IllegalArgumentException("callbackUrl must not be blank");
    }

    /**
     * Both the SID and the device's event URL must be non-blank before the request goes out.
     * Failures from the transport reach the caller unchanged.
     */
    public final void unsubscribe(DlnaDevice device, String sid) throws IOException, URISyntaxException {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(sid, "sid");
        if (!StringsKt.isBlank(sid)) {
            String avTransportEventSubUrl = device.getAvTransportEventSubUrl();
            if (avTransportEventSubUrl == null || StringsKt.isBlank(avTransportEventSubUrl)) {
                avTransportEventSubUrl = null;
            }
            if (avTransportEventSubUrl != null) {
                this.httpTransport.upload(avTransportEventSubUrl, sid);
                return;
            }
            throw new IllegalArgumentException("device.avTransportEventSubUrl must not be blank");
        }
        throw new IllegalArgumentException("sid must not be blank");
    }

    /**
     * Runs a blocking SSDP search for timeoutMs and returns devices sorted by name. Devices are
     * also pushed to onDevice as their descriptions are parsed. A stop before or after the search
     * returns an empty list, even if some devices were already streamed.
     */
    public final List<DlnaDevice> discoverDevices(int timeoutMs, String searchTarget, int mxSeconds, final Function0<Boolean> shouldStop, final Function1<? super DlnaDevice, Unit> onDevice) throws UnknownHostException {
        DlnaLogger dlnaLogger;
        startStreaming();
        // MX is clamped to 1..5, so 0 becomes 1 and 10 becomes 5.
        int mx = RangesKt.coerceIn(mxSeconds, 1, 5);
        List<String> searchTargets = searchTargets(searchTarget);
        Iterable<String> iterable = searchTargets;
        ArrayList requests = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        Iterator<String> it = iterable.iterator();
        while (it.hasNext()) {
            requests.add(buildSearchRequest(it.next(), mx));
        }
        dlnaLogger = DlnaLogger.INSTANCE;
        dlnaLogger.debug("discoverDevices start timeoutMs=" + timeoutMs + " searchTarget=" + searchTarget + " actualTargets=" + searchTargets + " mx=" + mx);
        final LinkedHashMap responsesByLocation = new LinkedHashMap();
        final LinkedHashMap devicesByLocation = new LinkedHashMap();
        final Ref.IntRef intRef = new Ref.IntRef();
        // startStreaming has already run, so an early return here relies on the caller
        // (runDiscovery's finally) to fire onStop.
        if (shouldStop.invoke().booleanValue()) {
            dlnaLogger.debug("discoverDevices stopped before SSDP search");
            return CollectionsKt.emptyList();
        }
        // Every packet is handled on the transport's calling path, so description fetches happen
        // inline during the search window.
        this.ssdpTransport.discover(requests, timeoutMs, new Function1() {
            @Override
            public final Object invoke(Object response) {
                Unit unit;
                unit = DlnaLiteClient.handleSsdpResponse(intRef, DlnaLiteClient.this, shouldStop, responsesByLocation, devicesByLocation, onDevice, (String) response);
                return unit;
            }
        });
        dlnaLogger.debug("discoverDevices rawResponses=" + intRef.element);
        if (shouldStop.invoke().booleanValue()) {
            dlnaLogger.debug("discoverDevices stopped after SSDP search");
            return CollectionsKt.emptyList();
        }
        // Sorts the values of devicesByLocation, whose keys are unique per lowercased location. A
        // renderer that answers both search targets from the same location appears only once.
        List<DlnaDevice> sortedDevices = CollectionsKt.sortedWith(devicesByLocation.values(), new DeviceNameComparator());
        dlnaLogger.debug("discoverDevices finish devices=" + sortedDevices.size());
        return sortedDevices;
    }

    public final void startDiscovery(int timeoutMs, String searchTarget, int mx, Function1<? super DlnaDevice, Unit> onDevice, Function1<? super List<DlnaDevice>, Unit> onComplete) {
        Intrinsics.checkNotNullParameter(searchTarget, "searchTarget");
        Intrinsics.checkNotNullParameter(onDevice, "onDevice");
        Intrinsics.checkNotNullParameter(onComplete, "onComplete");
        validateSearch(timeoutMs, searchTarget);
        // Stopping first cancels any running search and fires onStop for it, so the new run's
        // startStreaming can fire onStart again.
        stopDiscovery();
        // The flag is reset only after stopDiscovery has set it. Without the reset, the new thread
        // would see itself as cancelled straight away.
        this.stopRequested = false;
        Thread discoveryThread = createDiscoveryThread(timeoutMs, searchTarget, mx, onDevice, onComplete);
        // The thread is registered before start(), so a stopDiscovery racing with startup can
        // still interrupt it.
        synchronized (this.threadLock) {
            this.discoveryThread = discoveryThread;
        }
        discoveryThread.start();
    }

    /**
     * Returns null when the response has no location, the description fetch fails, a stop arrives
     * after the fetch, or the description cannot be parsed.
     */
    public final DlnaDevice parseDevice(SsdpResponse response, Function0<Boolean> shouldStop) {
        String description;
        DlnaLogger dlnaLogger;
        String location = response.getLocation();
        if (location != null && (description = fetchDescription(location)) != null) {
            dlnaLogger = DlnaLogger.INSTANCE;
            if (shouldStop.invoke().booleanValue()) {
                dlnaLogger.debug("discoverDevices stopped after fetching description location=" + location);
            } else {
                DlnaDevice device = DeviceDescriptionParser.INSTANCE.parseDevice(location, description, response);
                if (device != null) {
                    dlnaLogger.debug("discoverDevices parsed device name=" + device.getFriendlyName() + " location=" + location);
                    return device;
                }
                dlnaLogger.debug("discoverDevices parse description failed location=" + location);
            }
        }
        return null;
    }

    public final String fetchDescription(String location) {
        try {
            // Any failure, including runtime errors from the transport, is logged and turned into
            // null, so one unreachable device does not abort the whole search.
            return this.httpTransport.get(location);
        } catch (Throwable error) {
            DlnaLogger.INSTANCE.warn("discoverDevices fetch description failed location=" + location, error);
            return null;
        }
    }

    public final SsdpResponse parseSsdpResponse(String raw, Function0<Boolean> shouldStop) {
        DlnaLogger dlnaLogger;
        dlnaLogger = DlnaLogger.INSTANCE;
        if (shouldStop.invoke().booleanValue()) {
            dlnaLogger.debug("discoverDevices stopped while parsing SSDP responses");
            return null;
        }
        SsdpMessageParser ssdpMessageParser = SsdpMessageParser.INSTANCE;
        // A packet that is not a search response is tried as a NOTIFY, so announcements received
        // during the search window can also yield devices.
        SsdpResponse parsed = ssdpMessageParser.parseSearchResponse(raw);
        if (parsed == null) {
            parsed = ssdpMessageParser.parseNotification(raw);
        }
        if (parsed == null) {
            dlnaLogger.debug("discoverDevices skip unparsable SSDP response=" + LogSnippets.summarizeDefault(raw, 0, 1, null));
            return null;
        }
        dlnaLogger.debug("discoverDevices parsed SSDP location=" + parsed.getLocation() + " st=" + parsed.getSearchTarget() + " usn=" + parsed.getUsn());
        // Only renderer, root-device and uuid targets pass. Other packets are dropped before any
        // description is fetched.
        if (!isRelevantTarget(parsed.getSearchTarget())) {
            dlnaLogger.debug("discoverDevices skip irrelevant SSDP target st=" + parsed.getSearchTarget() + " location=" + parsed.getLocation());
            return null;
        }
        return parsed;
    }

    /**
     * Despite its parameter name, this receives the completion callback. The callback is skipped
     * after a stop request, and any exception it throws is logged rather than rethrown.
     */
    public final void streamDevices(List<DlnaDevice> devices, Function1<? super List<DlnaDevice>, Unit> onDevice) {
        if (isActive()) {
            try {
                onDevice.invoke(devices);
            } catch (Throwable error) {
                DlnaLogger.INSTANCE.warn("discoverDevicesStreaming failed", error);
            }
        }
    }

    public final List<DlnaDevice> discoverDevicesSafely(int timeoutMs, String searchTarget, int mx, final Function1<? super DlnaDevice, Unit> onDevice) {
        try {
            // StopCheck routes stop checks to isCancelled, and each found device goes through
            // emitDevice. Any exception thrown while discovering is logged and becomes an empty
            // list, which then still reaches onComplete.
            return discoverDevices(timeoutMs, searchTarget, mx, new StopCheck(this), new Function1() {
                @Override
                public final Object invoke(Object device) {
                    Unit emitted;
                    emitted = DlnaLiteClient.emitDevice(DlnaLiteClient.this, onDevice, (DlnaDevice) device);
                    return emitted;
                }
            });
        } catch (Throwable error) {
            DlnaLogger.INSTANCE.warn("discoverDevicesStreaming failed", error);
            return CollectionsKt.emptyList();
        }
    }

    public final boolean isDeviceOnline(DlnaDevice device) {
        Intrinsics.checkNotNullParameter(device, "device");
        // A blank location fails without any network call. Otherwise, reachability means only that
        // a GET of the description URL completed without throwing.
        if (StringsKt.isBlank(device.getLocation())) {
            DlnaLogger.INSTANCE.debug("isDeviceOnline skipped blank location name=" + device.getFriendlyName());
            return false;
        }
        try {
            this.httpTransport.get(device.getLocation());
            return true;
        } catch (Throwable error) {
            DlnaLogger.INSTANCE.warn("isDeviceOnline failed name=" + device.getFriendlyName() + " location=" + device.getLocation(), error);
            return false;
        }
    }

    public final String getTransportState(DlnaDevice device) {
        Intrinsics.checkNotNullParameter(device, "device");
        validateDevice(device);
        // Sends GetTransportInfo and uppercases the parsed state with the US locale, so "Playing"
        // becomes "PLAYING". If the response has no state, the result is null.
        String response = this.httpTransport.encode(device.getAvTransportControlUrl(), device.getAvTransportServiceType() + "#GetTransportInfo", SoapBuilder.INSTANCE.buildGetTransportInfo(device.getAvTransportServiceType()));
        String state = TransportStateParser.INSTANCE.parseTransportState(response);
        if (state != null) {
            Locale US = Locale.US;
            Intrinsics.checkNotNullExpressionValue(US, "US");
            String upperCase = state.toUpperCase(US);
            Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
            return upperCase;
        }
        return null;
    }

    /**
     * Parses an incoming event into its SID and transport state. The body is checked before the
     * SID. A valid SID with no parseable state yields a notification whose state is null.
     */
    public final AvTransportEventNotification parseNotification(Map<String, String> headers, String body) {
        String state;
        Intrinsics.checkNotNullParameter(headers, "headers");
        Intrinsics.checkNotNullParameter(body, "body");
        if (!StringsKt.isBlank(body)) {
            String sid = normalizeHeaders(headers).get("sid");
            if (sid != null) {
                if (StringsKt.isBlank(sid)) {
                    sid = null;
                }
                if (sid != null) {
                    String transportState = TransportStateParser.INSTANCE.parseTransportState(body);
                    if (transportState != null) {
                        Locale US = Locale.US;
                        Intrinsics.checkNotNullExpressionValue(US, "US");
                        state = transportState.toUpperCase(US);
                        Intrinsics.checkNotNullExpressionValue(state, "toUpperCase(...)");
                    } else {
                        state = null;
                    }
                    return new AvTransportEventNotification(sid, state);
                }
                throw new IllegalArgumentException("Missing SID header");
            }
            throw new IllegalArgumentException("Missing SID header");
        }
        throw new IllegalArgumentException("body must not be blank");
    }

    public final void playMedia(DlnaDevice device, String mediaUrl, String metadata) {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(mediaUrl, "mediaUrl");
        if (!StringsKt.isBlank(mediaUrl)) {
            validateDevice(device);
            String avTransportControlUrl = device.getAvTransportControlUrl();
            String avTransportServiceType = device.getAvTransportServiceType();
            String action = avTransportServiceType + "#SetAVTransportURI";
            SoapBuilder soapBuilder = SoapBuilder.INSTANCE;
            // SetAVTransportURI must succeed before Play is sent. If it fails, invokeAction throws
            // and Play is never attempted.
            invokeAction("set_uri_failed", avTransportControlUrl, action, soapBuilder.buildSetUri(device.getAvTransportServiceType(), mediaUrl, metadata));
            invokeAction("play_action_failed", avTransportControlUrl, device.getAvTransportServiceType() + "#Play", soapBuilder.buildPlay(device.getAvTransportServiceType()));
            return;
        }
        throw new IllegalArgumentException("mediaUrl must not be blank");
    }

    public final String invokeAction(String failureCode, String controlUrl, String action, String body) {
        try {
            return this.httpTransport.encode(controlUrl, action, body);
        } catch (Throwable error) {
            // Wraps any transport failure with a code made of the "dlna_play_" prefix plus the
            // caller's tag. For example, a failed Play produces "dlna_play_play_action_failed
            // action=...#Play url=...: <cause>", with the original error kept as the cause.
            throw new IllegalStateException("dlna_play_" + failureCode + " action=" + action + " url=" + controlUrl + ": " + error.getMessage(), error);
        }
    }

    public final Map<String, String> normalizeHeaders(Map<String, String> headers) {
        Iterable<Map.Entry<String, String>> iterable = headers.entrySet();
        // Keys and values are trimmed, and keys are lowercased with the US locale. When two keys
        // collapse to the same name, for example "SID" and " sid", the later one in iteration
        // order wins.
        LinkedHashMap normalized = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(iterable, 10)), 16));
        for (Map.Entry<String, String> entry : iterable) {
            String trimmedKey = StringsKt.trim((CharSequence) entry.getKey()).toString();
            Locale US = Locale.US;
            Intrinsics.checkNotNullExpressionValue(US, "US");
            String lowerCase = trimmedKey.toLowerCase(US);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            Pair pair = TuplesKt.to(lowerCase, StringsKt.trim((CharSequence) entry.getValue()).toString());
            normalized.put(pair.getFirst(), pair.getSecond());
        }
        return normalized;
    }

    /**
     * Returns the seconds in headers such as "Second-300". Null, blank, "Second-infinite" or digit
     * runs too large for an int all give null.
     */
    public final Integer parseTimeout(String headerValue) {
        String groupValue;
        if (headerValue != null) {
            CharSequence trimmed = StringsKt.trim((CharSequence) headerValue).toString();
            if (trimmed.length() > 0) {
                MatchResult match = secondPattern.find(trimmed, 0);
                if (match != null) {
                    List<String> groupValues = match.getGroupValues();
                    if (groupValues != null && (groupValue = (String) CollectionsKt.getOrNull(groupValues, 1)) != null) {
                        return StringsKt.toIntOrNull(groupValue);
                    }
                    return null;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    public final boolean isRelevantTarget(String searchTarget) {
        if (searchTarget != null) {
            String trimmed = StringsKt.trim((CharSequence) searchTarget).toString();
            Locale US = Locale.US;
            Intrinsics.checkNotNullExpressionValue(US, "US");
            String target = trimmed.toLowerCase(US);
            Intrinsics.checkNotNullExpressionValue(target, "toLowerCase(...)");
            if (target.length() > 0) {
                Intrinsics.checkNotNullExpressionValue(US, "US");
                String lowerCase = "urn:schemas-upnp-org:device:MediaRenderer:1".toLowerCase(US);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                // The target is lowercased before the "uuid:" prefix test, so "UUID:abc" is also
                // accepted. A null or blank target gives false.
                return Intrinsics.areEqual(target, lowerCase) || Intrinsics.areEqual(target, "upnp:rootdevice") || StringsKt.startsWith(target, "uuid:", false);
            }
        }
        return false;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }
}
