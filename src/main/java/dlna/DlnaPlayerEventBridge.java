/*
 * Turns DLNA transport-state notifications into per-device playback events. subscribe registers a
 * handler with the request client, subscribes the device through the event client and records the
 * returned sid in both directions. Each incoming notification goes through handleNotification,
 * which parses it and maps the transport state to a PlaybackAction. Under the shared lock, it
 * reports that action only when it differs from the device's last reported state. close marks the
 * bridge closed and clears all maps, then unsubscribes each recorded device and closes the
 * callback server outside the lock, logging failures rather than propagating them.
 */
package dlna;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.text.StringsKt;

import java.io.Closeable;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class DlnaPlayerEventBridge implements Closeable {
  /**
   * Raw transport states that parseState maps to STOP.
   */
  public static final Set<String> stoppedStates = new LinkedHashSet<>(Arrays.asList("STOPPED", "NO_MEDIA_PRESENT"));
  /**
   * Set once by close under the lock; afterwards subscribe throws and notifications are dropped.
   */
  public boolean closed;
  public final DlnaEventClient eventClient;
  public final DlnaRequestClient callbackServer;
  public final Function1<DlnaPlaybackEvent, Unit> onPlayerEvent;
  public final Function2<String, Throwable, Unit> logWarning;
  /**
   * Guards closed and the three maps; eventClient.subscribe runs while holding it, but unsubscribe
   * and onPlayerEvent run outside it.
   */
  public final Object lock;
  /**
   * Keyed by device id; presence means the device is subscribed, so repeat subscribe calls for
   * that id return early.
   */
  public final LinkedHashMap<String, ActiveSubscription> subscriptions;
  /**
   * Reverse index from subscription id to device id, used to route each notification to its
   * device.
   */
  public final LinkedHashMap<String, String> deviceIdsBySid;
  /**
   * Last reported state per device; a missing entry means nothing was reported yet, so the next
   * parsed state always fires.
   */
  public final LinkedHashMap<String, PlaybackAction> lastStates;

  public DlnaPlayerEventBridge(
      DlnaEventClient eventClient,
      DlnaRequestClient callbackServer,
      Function1<DlnaPlaybackEvent, Unit> onPlayerEvent,
      Function2<String, Throwable, Unit> logWarning) {
    this.eventClient = eventClient;
    this.callbackServer = callbackServer;
    this.onPlayerEvent = onPlayerEvent;
    this.logWarning = logWarning;
    lock = new Object();
    subscriptions = new LinkedHashMap<>();
    deviceIdsBySid = new LinkedHashMap<>();
    lastStates = new LinkedHashMap<>();
  }

  public final void subscribe(String deviceId, DlnaDevice device) throws IOException, URISyntaxException {
    synchronized (lock) {
      if (closed) {
        throw new IllegalStateException("DlnaPlayerEventBridge is already closed");
      }

      // Only the device id is checked, so a different DlnaDevice under an already used id is not
      // subscribed.
      if (subscriptions.containsKey(deviceId)) {
        return;
      }

      // Each subscribe hands the request client a new handler bound to this bridge and gets back
      // the URL the device is told to call.
      String callbackUrl = callbackServer.sendRequest(new NotificationHandler(this));
      // If this throws, no map has been touched, so a later subscribe for the same id tries again.
      DlnaEventSubscription subscription = eventClient.subscribe(device, callbackUrl);

      subscriptions.put(deviceId, new ActiveSubscription(device, subscription.getSid()));
      deviceIdsBySid.put(subscription.getSid(), deviceId);
      // Dropping any stored state makes the first notification on the new subscription always
      // reported.
      lastStates.remove(deviceId);
    }
  }

  /**
   * Trims and upper-cases with Locale.US, so " playing " maps to PLAY; null, blank or any other
   * state such as TRANSITIONING gives null.
   */
  public final PlaybackAction parseState(String raw) {
    if (raw == null) {
      return null;
    }
    String value = StringsKt.trim(raw).toString();
    if (value.length() <= 0) {
      return null;
    }
    value = value.toUpperCase(Locale.US);

    if (value.equals("PLAYING")) {
      return PlaybackAction.PLAY;
    }
    if (value.equals("PAUSED_PLAYBACK")) {
      return PlaybackAction.PAUSE;
    }
    if (stoppedStates.contains(value)) {
      return PlaybackAction.STOP;
    }
    return null;
  }

  @Override
  public void close() {
    List<ActiveSubscription> activeSubscriptions;
    synchronized (lock) {
      if (closed) {
        return;
      }

      closed = true;

      // Copy taken under the lock so the network unsubscribe calls below can run without holding
      // it.
      activeSubscriptions = new ArrayList<>(subscriptions.values());

      subscriptions.clear();
      deviceIdsBySid.clear();
      lastStates.clear();
    }

    // A failing unsubscribe is logged and the loop continues, so one unreachable device does not
    // stop the rest or the server close.
    for (ActiveSubscription subscription : activeSubscriptions) {
      try {
        eventClient.unsubscribe(subscription.getDevice(), subscription.getSid());
      } catch (Throwable error) {
        logWarning.invoke("dlna player event unsubscribe", error);
      }
    }

    try {
      callbackServer.close();
    } catch (Throwable error) {
      logWarning.invoke("dlna player event callback server close", error);
    }
  }

  /**
   * Parsing and state mapping happen before taking the lock; a parse failure is logged and the
   * notification dropped.
   */
  public final void handleNotification(Map headers, String body) {
    AvTransportEventNotification notification;
    try {
      notification = eventClient.parseEvent(headers, body);
    } catch (Throwable error) {
      logWarning.invoke("dlna player event parse", error);
      return;
    }

    PlaybackAction state = parseState(notification.getTransportState());
    if (state == null) {
      return;
    }
    DlnaPlaybackEvent event = null;
    synchronized (lock) {
      if (!closed) {
        // A sid that is not recorded, for example after close cleared the maps, yields null and
        // the notification is ignored.
        String deviceId = deviceIdsBySid.get(notification.getSubscriptionId());
        // Only report actual state changes per device
        if (deviceId != null && lastStates.get(deviceId) != state) {
          lastStates.put(deviceId, state);
          event = new DlnaPlaybackEvent(deviceId, state);
        }
      }
    }

    // The listener runs without the lock held, so a slow listener does not block subscribe, close
    // or other notifications.
    if (event != null) {
      onPlayerEvent.invoke(event);
    }
  }

  /**
   * Holds the device and sid that close needs to unsubscribe.
   */
  public static final class ActiveSubscription {
    public final DlnaDevice device;
    public final String sid;

    public ActiveSubscription(DlnaDevice device, String sid) {
      this.device = device;
      this.sid = sid;
    }

    public final DlnaDevice getDevice() {
      return device;
    }

    public final String getSid() {
      return sid;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof ActiveSubscription)) {
        return false;
      }
      ActiveSubscription other = (ActiveSubscription) o;
      if (!device.equals(other.device)) {
        return false;
      }
      return sid.equals(other.sid);
    }

    @Override
    public int hashCode() {
      return device.hashCode() * 31 + sid.hashCode();
    }

    @Override
    public String toString() {
      return "ActiveSubscription(device=" + device + ", sid=" + sid + ")";
    }
  }

  /**
   * Kotlin function reference bound to one bridge; invoking it with headers and body forwards to
   * that bridge's handleNotification and returns Unit.
   */
  public static final class NotificationHandler extends FunctionReferenceImpl implements Function2 {
    public NotificationHandler(Object receiver) {
      super(2, receiver, DlnaPlayerEventBridge.class, "handleNotification",
          "handleNotification(Ljava/util/Map;Ljava/lang/String;)V", 0);
    }

    @Override
    public Unit invoke(Object headers, Object body) {
      ((DlnaPlayerEventBridge) getBoundReceiver()).handleNotification((Map) headers, (String) body);
      return Unit.INSTANCE;
    }
  }
}
