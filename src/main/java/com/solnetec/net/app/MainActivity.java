/*
 * Builds the launcher screen in code and routes its buttons to three flows: enrollment through the
 * core, from typed words or from a code that ScanActivity returns; VPN start once Android's
 * consent is given; and stop through an intent to XsnetVpnService. Enrollment runs on its own
 * thread and posts its outcome back to the UI thread, which then re-reads the state line from the
 * core's state folder. The state line is also refreshed on every resume, so it shows enrollments
 * made while the screen was away.
 */
package com.solnetec.net.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnetec.net.mobile.Mobile;

import org.json.JSONObject;

/**
 * The launcher: enrolls this phone by a scanned QR code or by the typed domain and words, and
 * connects or disconnects the VPN.
 */
public class MainActivity extends Activity {

    /**
     * Request codes that tell results apart: SCAN and CONSENT come back through onActivityResult,
     * and NOTIFICATIONS tags the permission request.
     */
    private static final int SCAN = 1;
    private static final int CONSENT = 2;
    private static final int NOTIFICATIONS = 4;

    private TextView state;
    private TextView message;
    private EditText domain;
    private EditText words;

    /** An enrollment call into the core, which may refuse it. */
    private interface Enrollment {
        void run(String stateDir, String domain) throws Exception;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        state = new TextView(this);
        state.setTextSize(16);
        root.addView(state);
        domain = new EditText(this);
        domain.setHint("Domain");
        domain.setSingleLine();
        root.addView(domain);
        words = new EditText(this);
        words.setHint("Words");
        root.addView(words);
        // Scanning starts only once a domain is typed, because the scanned code is later enrolled
        // against that domain.
        root.addView(button("Scan QR code", v -> {
            if (domainTyped()) {
                startActivityForResult(new Intent(this, ScanActivity.class), SCAN);
            }
        }));
        root.addView(button("Enroll", v -> {
            // Read and trimmed on the UI thread at the click, so the background run uses the words
            // exactly as they were then.
            String typed = words.getText().toString().trim();
            if (!domainTyped()) {
                return;
            }
            if (typed.isEmpty()) {
                message.setText("Type the words first.");
                return;
            }
            enroll((dir, server) -> Mobile.enrollWords(dir, server, typed, ""));
        }));
        root.addView(button("Connect", v -> {
            // Android asks the person once before an app may run a VPN.
            Intent consent = VpnService.prepare(this);
            if (consent != null) {
                startActivityForResult(consent, CONSENT);
            } else {
                // A null from prepare means consent is already given, so the result path is
                // entered directly with RESULT_OK and a null intent, which the CONSENT branch
                // never reads.
                onActivityResult(CONSENT, RESULT_OK, null);
            }
        }));
        root.addView(button("Disconnect", v -> startService(
                new Intent(this, XsnetVpnService.class).setAction(XsnetVpnService.STOP))));
        message = new TextView(this);
        root.addView(message);
        setContentView(root);
        // The approvals notification needs this permission from Android 13 on.
        if (saved == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // Asked only on a fresh start (saved == null), so a rotation does not ask again.
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showState();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled result, from the scanner or from the consent screen, is dropped without any
        // message.
        if (result != RESULT_OK) {
            return;
        }
        if (request == SCAN) {
            // ScanActivity returns the decoded text under EXTRA_TEXT; enroll reads the domain
            // field again at this moment.
            String code = data.getStringExtra(ScanActivity.EXTRA_TEXT);
            enroll((dir, server) -> Mobile.enroll(dir, server, code));
        } else if (request == CONSENT) {
            startService(new Intent(this, XsnetVpnService.class).setAction(XsnetVpnService.START));
        }
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        return button;
    }

    private boolean domainTyped() {
        if (domain.getText().toString().trim().isEmpty()) {
            message.setText("Type the domain first.");
            return false;
        }
        return true;
    }

    /** Enrollment talks to the enroll server, so it runs off the UI thread. */
    private void enroll(Enrollment enrollment) {
        // The domain and the state folder are read here on the UI thread, because the worker
        // thread below must not touch views.
        String server = domain.getText().toString().trim();
        String stateDir = Agent.stateDir(this);
        message.setText("Enrolling…");
        new Thread(() -> {
            String outcome;
            try {
                enrollment.run(stateDir, server);
                outcome = "Enrolled.";
            } catch (Exception e) {
                Logs.w("enroll", e);
                // The exception's message becomes the visible reason: the screen shows "Enrollment
                // failed: " followed by whatever the core threw.
                outcome = "Enrollment failed: " + e.getMessage();
            }
            // An effectively final copy for the lambda, since outcome is assigned on two paths and
            // cannot be captured itself.
            String shown = outcome;
            runOnUiThread(() -> {
                message.setText(shown);
                showState();
            });
        }, "enroll").start();
    }

    private void showState() {
        // An empty string means nothing is enrolled; otherwise the JSON's "address" is shown, and
        // JSON that can't be parsed or lacks "address" ends in the catch.
        String net = Mobile.network(Agent.stateDir(this));
        try {
            state.setText(net.isEmpty() ? "This phone is not enrolled."
                    : "Enrolled at " + new JSONObject(net).getString("address"));
        } catch (Exception e) {
            Logs.w("network", e);
            state.setText("The enrollment can't be read.");
        }
    }
}
