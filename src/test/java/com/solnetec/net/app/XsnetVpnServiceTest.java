/*
 * Runs XsnetVpnService under Robolectric, with the core's calls recorded in ShadowMobile and every
 * established tunnel recorded in ShadowVpnBuilder, both reset before each test. connect() enrolls,
 * sends START and waits until the core runs and the thread named routes is alive; destroy() waits
 * for the routes and approvals threads to end, so no test's threads reach the next test's core.
 * The tests write server.json into the state folder to announce routes, DNS and pending approvals,
 * then watch how the service responds.
 */
package com.solnetec.net.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import com.solnetec.net.mobile.Mobile;
import com.solnetec.net.stubs.ShadowMobile;
import com.solnetec.net.stubs.ShadowVpnBuilder;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class XsnetVpnServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String stateDir = Agent.stateDir(app);
    private ServiceController<XsnetVpnService> service;

    /**
     * Waits up to 10 s, running the UI thread meanwhile, for what the app's own threads do: the
     * service's start, watcher and poller, an enrollment, a scan.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 100 ms make the 10 s; each round also runs the main looper's queued tasks,
        // so work posted to the UI thread gets done.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Checked once more after the loop, so a condition that never turns true fails here after
        // about 10 s.
        assertTrue(condition.getAsBoolean());
    }

    private XsnetVpnService send(String action) {
        if (service == null) {
            // One controller per test, reused so STOP reaches the same service instance that START
            // did.
            service = Robolectric.buildService(XsnetVpnService.class).create();
        }
        return service.withIntent(new Intent(app, XsnetVpnService.class).setAction(action))
                .startCommand(0, 1).get();
    }

    /** Enrolls, lets Android's VPN consent be given and connects. */
    private String connect() throws Exception {
        // A null prepare result means consent is already given, so START can proceed.
        ShadowVpnService.setPrepareResult(null);
        Mobile.enrollWords(stateDir, "net.example", "apple river stone", "");
        send(XsnetVpnService.START);
        // The service is up once its route watcher, started last, runs.
        await(() -> ShadowMobile.running && alive("routes"));
        return new JSONObject(Mobile.network(stateDir)).getString("address");
    }

    private void announce(String json) throws Exception {
        Files.write(new File(stateDir, "server.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private ShadowVpnBuilder lastTunnel() {
        // Locked on the list because the service's threads may add a tunnel while the test reads
        // it.
        synchronized (ShadowVpnBuilder.established) {
            return ShadowVpnBuilder.established.get(ShadowVpnBuilder.established.size() - 1);
        }
    }

    @Before
    public void reset() {
        ShadowMobile.reset();
        ShadowVpnBuilder.reset();
    }

    /** The service's threads end before the next test starts a core. */
    @After
    public void destroy() throws InterruptedException {
        if (service != null) {
            service.destroy();
        }
        // Waiting by name relies on the service naming its threads routes and approvals.
        await(() -> !alive("routes") && !alive("approvals"));
    }

    private static boolean alive(String thread) {
        // Searches every live thread, since the test holds no reference to the service's threads.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(thread));
    }

    @Test
    public void connectBuildsTheTunnelAndStartsTheCoreOnIt() throws Exception {
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, "ana's phone");
        String address = connect();
        ShadowVpnBuilder tunnel = lastTunnel();
        assertEquals(Arrays.asList(address + "/10"), tunnel.addresses);
        assertEquals(Arrays.asList("100.64.0.0/10"), tunnel.routes);
        assertEquals(1280, tunnel.mtu);
        assertEquals(stateDir, ShadowMobile.stateDir);
        assertTrue(ShadowMobile.tunFd > 0);
        assertEquals("ana's phone", ShadowMobile.hostname);
        assertEquals(35, new JSONObject(ShadowMobile.posture).getInt("sdk"));
    }

    @Test
    public void notEnrolledOrNotPreparedStopsWithoutTheCore() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // Consent is given but nothing is enrolled, so the service stops itself without running
        // the core.
        XsnetVpnService started = send(XsnetVpnService.START);
        await(() -> shadowOf(started).isStoppedBySelf());
        assertFalse(ShadowMobile.running);

        ShadowVpnService.setPrepareResult(new Intent("consent"));
        Mobile.enrollWords(stateDir, "net.example", "apple river stone", "");
        // A separate controller gives a fresh service instance; this time the folder is enrolled
        // but prepare returns a consent intent, and the service again stops without the core.
        XsnetVpnService again = Robolectric.buildService(XsnetVpnService.class,
                new Intent(app, XsnetVpnService.class).setAction(XsnetVpnService.START))
                .create().startCommand(0, 1).get();
        await(() -> shadowOf(again).isStoppedBySelf());
        assertFalse(ShadowMobile.running);
    }

    @Test
    public void upstreamResolversPreferAValidatedNetworksIpv4Servers() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Network 1 is not validated and network 2 is, with an IPv6 server ahead of two IPv4 ones;
        // only network 2's IPv4 servers are expected, in order and joined by a comma.
        addNetwork(cm, 1, false, "192.0.2.1");
        addNetwork(cm, 2, true, "2001:db8::1", "192.0.2.2", "192.0.2.3");
        connect();
        assertEquals("192.0.2.2,192.0.2.3", ShadowMobile.upstreamDns);
    }

    private static void addNetwork(ConnectivityManager cm, int id, boolean validated, String... dns)
            throws Exception {
        Network network = ShadowNetwork.newInstance(id);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        LinkProperties link = new LinkProperties();
        for (String server : dns) {
            link.addDnsServer(InetAddress.getByName(server));
        }
        shadowOf(cm).addNetwork(network, null);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        shadowOf(cm).setLinkProperties(network, link);
    }

    @Test
    public void stopStopsTheCoreAndTheService() throws Exception {
        connect();
        XsnetVpnService stopped = send(XsnetVpnService.STOP);
        assertFalse(ShadowMobile.running);
        assertTrue(shadowOf(stopped).isStoppedBySelf());
    }

    @Test
    public void announcedRoutesRebuildTheTunnelAndAreRememberedForNextTime() throws Exception {
        connect();
        // Routes without "approved" must not rebuild the tunnel: after 3.5 s only the first tunnel
        // exists.
        announce("{\"routes\":[\"10.9.0.0/16\"],\"dns\":\"100.100.100.100\"}");
        Thread.sleep(3500);
        assertEquals(1, ShadowVpnBuilder.established.size());

        // With "approved" true a second tunnel is built with the base route plus the announced one
        // and the announced DNS, and the core runs again.
        announce("{\"routes\":[\"10.9.0.0/16\"],\"dns\":\"100.100.100.100\",\"approved\":true}");
        await(() -> ShadowVpnBuilder.established.size() == 2 && ShadowMobile.running);
        assertEquals(Arrays.asList("100.64.0.0/10", "10.9.0.0/16"), lastTunnel().routes);
        assertEquals(Arrays.asList("100.100.100.100"), lastTunnel().dnsServers);

        // Clearing the controller makes connect create a new service, and server.json is reduced
        // to {} so the third tunnel's routes and DNS can come only from what was remembered.
        service.destroy();
        service = null;
        announce("{}");
        connect();
        assertEquals(3, ShadowVpnBuilder.established.size());
        assertEquals(Arrays.asList("100.64.0.0/10", "10.9.0.0/16"), lastTunnel().routes);
        assertEquals(Arrays.asList("100.100.100.100"), lastTunnel().dnsServers);
    }

    @Test
    public void pendingApprovalsAreShownWhileThereAreAny() throws Exception {
        connect();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // One pending request puts its name in the notification's text; the empty list that
        // follows must remove the notification.
        announce("{\"pending\":[{\"id\":\"r1\",\"name\":\"bo's laptop\"}]}");
        await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("bo's laptop", shown.extras.getString(Notification.EXTRA_TEXT));

        announce("{\"pending\":[]}");
        await(() -> shadowOf(nm).getAllNotifications().isEmpty());
    }
}
