package tv.huan.mobile.xiaoyou.cast;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Wi-Fi P2P service as the app's runs and tests see it: Robolectric's own (connect,
 * connection info, the next request's failure) plus the peer search it lacks, which finds the
 * devices in range. It keeps the channels the app has open, so a step can form a group on them.
 * Registered, with its channel, in robolectric.properties.
 */
@Implements(WifiP2pManager.class)
public class PhoneWifiP2p extends ShadowWifiP2pManager {
    static final List<WifiP2pDevice> inRange = new ArrayList<>();
    static final List<WifiP2pManager.Channel> channels = new ArrayList<>();

    @Override
    @Implementation
    protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        WifiP2pManager.Channel channel = super.initialize(context, looper, listener);
        channels.add(channel);
        return channel;
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        ReflectionHelpers.callInstanceMethod(ShadowWifiP2pManager.class, this, "postActionListener",
                ClassParameter.from(WifiP2pManager.ActionListener.class, listener));
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        WifiP2pDeviceList peers = new WifiP2pDeviceList(new ArrayList<>(inRange));
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(peers));
    }

    /** A channel Robolectric makes has no link to the service: closing it only ends it here. */
    @Implements(WifiP2pManager.Channel.class)
    public static class OpenChannel {
        @RealObject WifiP2pManager.Channel real;

        @Implementation
        protected void close() {
            channels.remove(real);
        }
    }
}
