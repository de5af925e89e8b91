package com.solnetec.net.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.solnetec.net.mobile.Mobile;

import org.json.JSONObject;

import java.io.File;

/**
 * What the core needs to know about this device: where it keeps its state, the device's name and
 * where it stands (its posture).
 */
final class Agent {

    private Agent() {}

    /**
     * The core's state folder. Creates the directory if missing, as XsnetApp.logsDir does.
     */
    static String stateDir(Context c) {
        File d = new File(c.getFilesDir(), "state");
        d.mkdirs();
        return d.getAbsolutePath();
    }

    /** The device's name as the person set it in Android, else the model. */
    static String hostname(Context c) {
        String name = Settings.Global.getString(c.getContentResolver(), Settings.Global.DEVICE_NAME);
        return name == null || name.isEmpty() ? Build.MODEL : name;
    }

    /**
     * Tells the core what Android says of this device without extra permissions. A failure is only
     * logged: the tunnel comes up without a posture.
     */
    static void reportPosture(Context c) {
        try {
            KeyguardManager keyguard = c.getSystemService(KeyguardManager.class);
            Mobile.setPosture(new JSONObject()
                    .put("release", Build.VERSION.RELEASE)
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("security_patch", Build.VERSION.SECURITY_PATCH)
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("screen_lock", keyguard != null && keyguard.isDeviceSecure())
                    .toString());
        } catch (Exception e) {
            Logs.w("posture", e);
        }
    }
}
