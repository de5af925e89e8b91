package com.solnetec.net.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's TUN device, which can't be had here: a Robolectric shadow of
 * VpnService.Builder that keeps what it is given, where a test can read it, and whose tunnel is a
 * plain file. As Android does, it gives no tunnel while the app is not prepared for VPN use, and
 * reports a VPN network carrying the tunnel's address once one is up.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    /** Every builder that gave a tunnel, oldest first. */
    public static final List<ShadowVpnBuilder> established = new ArrayList<>();
    private static int netId = 100;

    @RealObject private VpnService.Builder real;
    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();

    public static void reset() {
        synchronized (established) {
            established.clear();
        }
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return real;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        VpnService service = ReflectionHelpers.getField(real, "this$0");
        if (VpnService.prepare(service) != null) {
            return null;
        }
        File tun = new File(service.getCacheDir(), "tun");
        tun.createNewFile();
        ParcelFileDescriptor file = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        // Android reports the VPN network a moment after the tunnel is up.
        ConnectivityManager cm = service.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(++netId);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        LinkProperties link = new LinkProperties();
        for (String address : addresses) {
            String[] parts = address.split("/");
            link.addLinkAddress(new LinkAddress(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1])));
        }
        shadowOf(cm).addNetwork(network, null);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        shadowOf(cm).setLinkProperties(network, link);
        synchronized (established) {
            established.add(this);
        }
        // The descriptor hands its number over as Android's does; the file stays open for the core.
        return new ParcelFileDescriptor(file) {
            @Override
            public int detachFd() {
                return getFd();
            }
        };
    }
}
