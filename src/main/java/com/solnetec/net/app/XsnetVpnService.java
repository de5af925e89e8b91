package com.solnetec.net.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.solnetec.net.mobile.Mobile;
import com.solnetec.net.mobile.SocketProtector;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements SocketProtector through VpnService.protect(int), which has the same signature, so the
 * core can pass the descriptors of its own sockets here to keep them off the tunnel.
 */
public class XsnetVpnService extends VpnService implements SocketProtector {

    static final String START = "com.solnetec.net.START";
    static final String STOP = "com.solnetec.net.STOP";

    /**
     * These fields are written by the main thread, the start thread and the route watcher, so they
     * are volatile. routes is always replaced by a new list and never edited in place.
     */
    private volatile boolean running;
    private volatile boolean watching;
    /**
     * loaded makes the saved routes and DNS restore only on the first start of this service
     * instance. Later starts use what the watcher has set.
     */
    private volatile boolean loaded;
    private volatile List<String> routes = new ArrayList<>();
    private volatile String dns = "";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is the OS starting us back up (START_STICKY)
        // with nobody having asked: treat it as "start".
        String action = intent == null ? START : intent.getAction();
        Logs.i("VPN service: " + (intent == null ? "restarted by Android"
                : STOP.equals(action) ? "stop asked" : "start asked"));
        if (STOP.equals(action)) {
            running = false;
            Mobile.stop();
            stopSelf();
            return START_NOT_STICKY;
        }
        // The enrollment lookup, establish() and the wait for the VPN network all block, so they
        // run off the main thread. Every start command spawns one such thread.
        new Thread(this::start).start();
        // START_STICKY: if Android kills the service while it runs, it
        // comes back by itself.
        return START_STICKY;
    }

    private void start() {
        try {
            String stateDir = Agent.stateDir(this);
            String netJson = Mobile.network(stateDir);
            // An empty result means the node is not enrolled, so there is nothing to build a
            // tunnel from.
            if (netJson.isEmpty()) {
                Logs.w("not enrolled", null);
                stopSelf();
                return;
            }
            JSONObject cfg = new JSONObject(netJson);
            if (!loaded) {
                loaded = true;
                remembered(cfg.getString("address"));
            }
            // The network must be "address/bits". Any other shape throws while the Builder is set
            // up and ends in stopSelf().
            String[] net = cfg.getString("network").split("/");
            Builder builder = new Builder()
                    .setSession("solnetec-net")
                    .setMtu(cfg.getInt("mtu"))
                    .addAddress(cfg.getString("address"), cfg.getInt("prefix_bits"))
                    .addRoute(net[0], Integer.parseInt(net[1]));
            // The extra routes announced in the status (or restored from
            // the last session) go into the tunnel as well.
            for (String route : routes) {
                String[] parts = route.split("/");
                builder.addRoute(parts[0], Integer.parseInt(parts[1]));
            }
            if (!dns.isEmpty()) {
                builder.addDnsServer(dns);
            }
            // establish() returns null when the app has not been prepared for VPN use.
            ParcelFileDescriptor tun = builder.establish();
            if (tun == null) {
                Logs.w("VPN permission not granted", null);
                stopSelf();
                return;
            }
            try {
                // Wait until Android reports the VPN network carrying
                // our address before starting the core on it.
                awaitVpnNetwork(cfg.getString("address"));
            } catch (Exception e) {
                // Nothing else owns the descriptor yet, so it is closed here. The error then goes
                // to the outer catch, which stops the service.
                tun.close();
                throw e;
            }
            // Say where this device stands before the core starts.
            Agent.reportPosture(this);
            // The upstream resolvers must be known before the core starts.
            giveUpstreamDns();
            // detachFd() hands the descriptor over to Go, so there is
            // only one owner when Go closes the TUN on stop.
            Mobile.start(stateDir, tun.detachFd(), Agent.hostname(this), this);
            Logs.i("VPN up: routes " + routes
                    + (dns.isEmpty() ? "" : ", DNS " + dns));
            // This flag lets the approvals poller run and keeps rebuilds from starting a second
            // poller. It is set only after the core has started.
            if (!running) {
                running = true;
                new Thread(() -> Approvals.poll(this, stateDir, () -> running),
                        "approvals").start();
            }
            // The same applies to the watcher: a rebuild calls start() from the watcher thread
            // itself, where watching is already true.
            if (!watching) {
                watching = true;
                new Thread(() -> watchRoutes(stateDir), "routes").start();
            }
        } catch (Exception e) {
            // Any failure, malformed JSON included, stops the service.
            Logs.w("start", e);
            stopSelf();
        }
    }

    // Rebuild the TUN (the only way to reconfigure the routes of a
    // running VPN) whenever the status's routes or DNS stop matching
    // what the service is using.
    private void watchRoutes(String stateDir) {
        // STOP, onRevoke and onDestroy clear running, and the loop notices within one 3 s sleep.
        while (running) {
            try {
                Thread.sleep(3000);
                // The resolvers must track the network under the tunnel.
                giveUpstreamDns();
                JSONObject status = new JSONObject(Mobile.status(stateDir));
                JSONArray arr = status.optJSONArray("routes");
                List<String> current = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        current.add(arr.getString(i));
                    }
                }
                String currentDns = status.optString("dns");
                // The tunnel is rebuilt only once the core runs and is approved. List.equals is
                // order-sensitive, so the same routes in a new order also cause a rebuild.
                if (status.optBoolean("running") && status.has("approved")
                        && (!current.equals(routes) || !currentDns.equals(dns))) {
                    Logs.i("routes now " + current + (currentDns.isEmpty() ? "" : ", DNS " + currentDns)
                            + ": creating the VPN again");
                    // The new values must be stored before start(), which reads them into the
                    // Builder.
                    routes = current;
                    dns = currentDns;
                    remember(status.optString("address"));
                    // The core is stopped first so that start() can hand it the new TUN.
                    Mobile.stop();
                    start();
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // Other errors are logged and the loop keeps polling.
                Logs.w("routes", e);
            }
        }
        // This lets a later start() spawn a new watcher.
        watching = false;
    }

    // Restores the routes and DNS of the last session, if it had the
    // same address, so the first VPN is created with them.
    private void remembered(String address) {
        SharedPreferences prefs = getSharedPreferences("vpn", MODE_PRIVATE);
        // Saved values for another address belong to another enrollment and are ignored.
        if (!address.equals(prefs.getString("address", ""))) {
            return;
        }
        List<String> cached = new ArrayList<>();
        // With nothing saved, "" splits into one empty entry, which fails the pattern and leaves
        // no routes.
        for (String route : prefs.getString("routes", "").split(",")) {
            // A cache is not trusted: only well-formed entries are kept.
            if (route.matches("[0-9.]+/[0-9]+")) {
                cached.add(route);
            }
        }
        String cdns = prefs.getString("dns", "");
        routes = cached;
        // A saved DNS value is used only if it is made of digits and dots.
        dns = cdns.matches("[0-9.]+") ? cdns : "";
        if (!routes.isEmpty() || !dns.isEmpty()) {
            Logs.i("VPN created with the last session's routes " + routes
                    + (dns.isEmpty() ? "" : ", DNS " + dns));
        }
    }

    // What the VPN installs, for the next time the service starts.
    // Empty address: nothing is stored.
    private void remember(String address) {
        if (address.isEmpty()) {
            return;
        }
        // apply() writes in the background. The routes are joined with commas to match the split
        // in remembered().
        getSharedPreferences("vpn", MODE_PRIVATE).edit()
                .putString("address", address)
                .putString("routes", String.join(",", routes))
                .putString("dns", dns)
                .apply();
    }

    // Hands the core the IPv4 resolvers of the non-VPN internet
    // networks, preferring those of a validated network.
    private void giveUpstreamDns() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        String wan = "";
        String any = "";
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            LinkProperties link = cm.getLinkProperties(network);
            // VPN networks, this tunnel included, are skipped so the core never gets resolvers
            // that sit behind itself.
            if (caps == null || link == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                continue;
            }
            StringBuilder servers = new StringBuilder();
            for (InetAddress address : link.getDnsServers()) {
                // Only IPv4 resolvers are passed, since setUpstreamDNS takes IPv4.
                if (address instanceof Inet4Address) {
                    servers.append(servers.length() > 0 ? "," : "").append(address.getHostAddress());
                }
            }
            if (servers.length() == 0) {
                continue;
            }
            // The first validated network wins, and failing that, the first network with any
            // resolvers. If an unvalidated network lists A and a validated one lists B and C, the
            // core gets "B,C".
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                if (wan.isEmpty()) {
                    wan = servers.toString();
                }
            }
            if (any.isEmpty()) {
                any = servers.toString();
            }
        }
        // If no network qualifies, the core is given an empty string.
        Mobile.setUpstreamDNS(wan.isEmpty() ? any : wan);
    }

    // Android takes a moment to report the network of a freshly
    // established TUN; wait up to 5 s for it to carry our address.
    private void awaitVpnNetwork(String address) throws InterruptedException {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        // 50 polls 100 ms apart make the 5 s limit.
        for (int i = 0; i < 50; i++) {
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                LinkProperties lp = cm.getLinkProperties(network);
                if (nc == null || lp == null || !nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    continue;
                }
                for (LinkAddress la : lp.getLinkAddresses()) {
                    // The match is on the exact text of getHostAddress(), so the configured
                    // address has to be in that form.
                    if (la.getAddress().getHostAddress().equals(address)) {
                        return;
                    }
                }
            }
            Thread.sleep(100);
        }
        // A timeout is not fatal, and the core starts on the tunnel regardless.
        Logs.w("VPN network not reported after 5 s; starting anyway", null);
    }

    @Override
    public void onRevoke() {
        // Another VPN took over, or the person revoked it in Android's
        // settings: stop the core over a tunnel that is no longer there.
        Logs.i("VPN revoked (another VPN app, or the person in Android's settings)");
        // Clearing running also ends the route watcher and the approvals poller, which reads the
        // flag through its supplier.
        running = false;
        Mobile.stop();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        Logs.i("VPN service destroyed");
        // This is the same shutdown as on revoke.
        running = false;
        Mobile.stop();
        super.onDestroy();
    }
}
