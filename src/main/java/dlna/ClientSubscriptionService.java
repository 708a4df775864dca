/*
 * Adapts the event-client interface onto a DlnaLiteClient: each method rejects null arguments,
 * then hands the call to the wrapped client unchanged. The only added behaviour is that subscribe
 * always asks for the client's default subscription timeout.
 */
package dlna;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class ClientSubscriptionService implements DlnaEventClient {

    public final DlnaLiteClient client;

    public ClientSubscriptionService(DlnaLiteClient client) {
        Intrinsics.checkNotNullParameter(client, "client");
        this.client = client;
    }

    @Override
    public DlnaEventSubscription subscribe(DlnaDevice device, String callbackUrl) throws IOException, URISyntaxException {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(callbackUrl, "callbackUrl");
        // The 0 is only a placeholder: mask 4 marks the timeout as defaulted, so subscribe$default
        // replaces it with 300 seconds.
        return DlnaLiteClient.subscribe$default(this.client, device, callbackUrl, 0, 4, null);
    }

    @Override
    public void unsubscribe(DlnaDevice device, String sid) throws IOException, URISyntaxException {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(sid, "sid");
        this.client.unsubscribe(device, sid);
    }

    @Override
    public AvTransportEventNotification parseEvent(Map<String, String> headers, String body) {
        Intrinsics.checkNotNullParameter(headers, "headers");
        Intrinsics.checkNotNullParameter(body, "body");
        return this.client.parseNotification(headers, body);
    }
}
