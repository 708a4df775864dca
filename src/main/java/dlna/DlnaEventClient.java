/*
 * Abstracts DLNA event subscriptions: subscribing a device to a callback URL, cancelling by
 * subscription id, and parsing raw notification headers and body.
 */
package dlna;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

public interface DlnaEventClient {
  DlnaEventSubscription subscribe(DlnaDevice device, String callbackUrl) throws IOException, URISyntaxException;

  void unsubscribe(DlnaDevice device, String sid) throws IOException, URISyntaxException;

  AvTransportEventNotification parseEvent(Map<String, String> headers, String body);
}
