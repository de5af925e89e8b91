package com.solnetec.net.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.solnetec.net.mobile.Mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows, while the VPN runs, the approval requests that other devices are waiting on: one
 * notification naming them, removed once none are left.
 */
final class Approvals {

    private static final String CHANNEL = "approvals";
    private static final int NOTIFICATION = 1;
    /** One wait on the core lasts at most this long, so poll returns soon after running turns false. */
    private static final int WAIT_SECONDS = 2;
    /** The notification names at most this many requests. */
    private static final int SHOWN = 5;

    private Approvals() {}

    static void poll(Context c, String stateDir, BooleanSupplier running) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Approval requests",
                NotificationManager.IMPORTANCE_DEFAULT));
        // The number of requests the notification shows now; the core's wait returns when the
        // number it has differs from it.
        int shown = 0;
        while (running.getAsBoolean()) {
            try {
                int pending = new JSONObject(Mobile.waitApprovals(WAIT_SECONDS, true, shown))
                        .optInt("pending");
                if (pending == shown) {
                    continue;
                }
                if (pending == 0) {
                    manager.cancel(NOTIFICATION);
                } else {
                    JSONArray requests = new JSONArray(Mobile.pendingApprovals(stateDir, SHOWN));
                    List<String> names = new ArrayList<>();
                    for (int i = 0; i < requests.length(); i++) {
                        JSONObject request = requests.getJSONObject(i);
                        names.add(request.optString("name", request.optString("id")));
                    }
                    manager.notify(NOTIFICATION, new Notification.Builder(c, CHANNEL)
                            .setSmallIcon(android.R.drawable.ic_dialog_info)
                            .setContentTitle(pending + " waiting for approval")
                            .setContentText(String.join(", ", names))
                            .build());
                }
                shown = pending;
            } catch (Exception e) {
                // Other errors are logged and the loop keeps polling, after a pause.
                Logs.w("approvals", e);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException stop) {
                    break;
                }
            }
        }
        manager.cancel(NOTIFICATION);
    }
}
