package com.torvotro.updater;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);

    @Test
    public void opensWithWifiOffTurnsItOnAndScans() {
        wifi.setWifiEnabled(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        Intent joined = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        assertNotNull(activity.lv);
        assertNotNull(activity.fab);
        assertTrue(wifi.isWifiEnabled());
        assertTrue(ShadowToast.showedToast("wifi is disabled..making it enabled"));
        assertTrue(ShadowToast.showedToast("Scanning...."));
        assertTrue(app.hasReceiverForIntent(scanned) && app.hasReceiverForIntent(joined));

        controller.pause();
        assertFalse(app.hasReceiverForIntent(scanned) || app.hasReceiverForIntent(joined));
    }
}
