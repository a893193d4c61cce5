/*
 * Drives MainActivity's Wi-Fi flow under Robolectric, with a custom WifiManager shadow installed
 * through @Config for every test. Helpers feed scan results into that shadow before the activity
 * starts, build list rows straight from the adapter to read their name and icon, and simulate
 * joining a network by setting connection info and broadcasting a connected network-state intent.
 * The tests cover turning Wi-Fi on and the receiver lifecycle, filtering and signal icons, the
 * reset dialog, rescanning, joining as an open network, and the long-press reply. The long-press
 * test reuses LoadingActivityTest's helpers and manages camera.host and its own CameraStub itself,
 * because this class has no @After.
 */
package com.torvotro.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import camera.CameraStub;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWifiManager.class)
public class MainActivityTest {

    /** Robolectric's Wi-Fi with disconnect() recorded and enableNetwork() able to fail. */
    @Implements(WifiManager.class)
    public static class RecordingWifiManager extends ShadowWifiManager {
        /**
         * Set by disconnect, so a test can check that the activity dropped the current network
         * before joining.
         */
        boolean disconnected;
        /**
         * enableNetwork still calls the superclass first, so getLastEnabledNetwork records the
         * call, and only the returned value turns false.
         */
        boolean enableFails;

        @Implementation
        protected boolean disconnect() {
            disconnected = true;
            // Only the flag changes here; the connection info stays as it was.
            return true;
        }

        @Implementation
        @Override
        protected boolean enableNetwork(int netId, boolean attemptConnect) {
            return super.enableNetwork(netId, attemptConnect) && !enableFails;
        }
    }

    private final WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
    private final RecordingWifiManager shadowWifi = Shadow.extract(wifi);

    /**
     * The capabilities string decides the expected icon family: "[ESS]" alone gets the open icons,
     * and a WPA2 entry gets the pw icons.
     */
    private static ScanResult network(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    /** Starts MainActivity with these networks in reach and lets its scan deliver them. */
    private MainActivity startWith(ScanResult... networks) {
        // Results must be in place before setup, because the activity scans as it starts; the idle
        // then delivers the scan-results broadcast.
        shadowWifi.setScanResults(Arrays.asList(networks));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(MainActivity activity, int position) {
        // A null convertView inflates a new row on every call, so the row reflects the signal
        // level at the time of the call.
        return activity.lv.getAdapter().getView(position, null, activity.lv);
    }

    private static int icon(View row) {
        // getCreatedFromResId returns the drawable resource id the ImageView was set from, which
        // lets the test compare icons as ids.
        return shadowOf(((ImageView) row.findViewById(R.id.signalImageView)).getDrawable()).getCreatedFromResId();
    }

    private void joinedTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowWifi.setConnectionInfo(info);
        // A connected NetworkInfo of Wi-Fi type rides in EXTRA_NETWORK_INFO. The idle then hands
        // the broadcast to the activity's receiver.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithWifiOffTurnsItOnAndScans() {
        // Wi-Fi starts off so that setup must turn it on, as shown by the toast and by
        // isWifiEnabled.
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

        // After pause neither receiver may remain, so both are expected to be registered only
        // while the activity is resumed.
        controller.pause();
        assertFalse(app.hasReceiverForIntent(scanned) || app.hasReceiverForIntent(joined));
    }

    @Test
    public void listsOnlyCamerasWithTheirSignal() {
        // Of four networks, "Home" lacks the prefix and "xG02-C" has it only inside the name. The
        // expected count of 2, in scan order, shows that only a leading "G02-" counts.
        MainActivity activity = startWith(network("G02-A1", "[ESS]"), network("Home", "[WPA2-PSK-CCMP][ESS]"),
                network("G02-B2", "[WPA2-PSK-CCMP][ESS]"), network("xG02-C", "[ESS]"));

        assertEquals(2, activity.lv.getAdapter().getCount());
        View first = row(activity, 0);
        View second = row(activity, 1);
        assertEquals("G02-A1", ((TextView) first.findViewById(R.id.ssid)).getText().toString());
        assertEquals("G02-B2", ((TextView) second.findViewById(R.id.ssid)).getText().toString());
        // Robolectric's default signal level of 1 gives the top icon, 04, and the WPA2 network
        // gets the pw variant.
        assertEquals(R.drawable.ic_wifi_04, icon(first));
        assertEquals(R.drawable.ic_wifi_pw_04, icon(second));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void iconTellsEachLevelOpenOrSecured() {
        MainActivity activity = startWith(network("G02-A1", "[ESS]"), network("G02-B2", "[WPA2-PSK-CCMP][ESS]"));
        int[] open = {R.drawable.ic_wifi_01, R.drawable.ic_wifi_02, R.drawable.ic_wifi_03, R.drawable.ic_wifi_04};
        int[] secured = {R.drawable.ic_wifi_pw_01, R.drawable.ic_wifi_pw_02, R.drawable.ic_wifi_pw_03,
                R.drawable.ic_wifi_pw_04};
        for (int level = 0; level < 4; level++) {
            // level/3f gives 0, 1/3, 2/3 and 1, expected to map to icons 01 through 04. The
            // setting is static, so ending at 1 restores the default for later tests.
            ShadowWifiManager.setSignalLevelInPercent(level / 3f); // the last, 1, is Robolectric's default
            assertEquals(open[level], icon(row(activity, 0)));
            assertEquals(secured[level], icon(row(activity, 1)));
        }
    }

    @Test
    public void noCameraShowsTheResetTutorial() {
        // With no matching network in range, the activity shows a dialog with a custom view and an
        // OK button.
        startWith(network("Home", "[ESS]"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please reset the camera if you can't find the camera's signal.",
                shadowOf(dialog).getTitle().toString());
        assertNotNull(shadowOf(dialog).getView());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void fabEmptiesTheListAndScansAgain() {
        MainActivity activity = startWith(network("G02-A1", "[ESS]"));
        // The old adapter is kept so the test can show that the fab emptied it, not merely
        // detached it.
        WifiAdapter shown = activity.adapter;

        activity.fab.performClick();
        assertNull(activity.lv.getAdapter());
        assertEquals(0, shown.getCount());
        assertEquals("Scanning....", ShadowToast.getTextOfLatestToast());

        // The idle delivers the new scan, which finds the same network again and so yields one
        // row.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.lv.getAdapter().getCount());
    }

    @Test
    public void tappingARowJoinsTheCameraAsAnOpenNetwork() {
        MainActivity activity = startWith(network("G02-A1", "[ESS]"));

        // The click is sent with a null view and id 0; only position 0 picks the network.
        activity.lv.performItemClick(null, 0, 0);

        assertTrue(shadowWifi.disconnected);
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        // The SSID is stored wrapped in double quotes, as WifiConfiguration expects for plain
        // names, and KeyMgmt.NONE marks the network as open.
        assertEquals("\"G02-A1\"", added.SSID);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // The pair records the enabled network id first and the attemptConnect flag second.
        assertEquals(added.networkId, (int) shadowWifi.getLastEnabledNetwork().first);
        assertTrue(shadowWifi.getLastEnabledNetwork().second);
        assertFalse(ShadowToast.showedToast("fail to connect"));
    }

    @Test
    public void joiningReusesAConfiguredNetworkAndToldWhenEnablingFails() {
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        wifi.addNetwork(home);
        WifiConfiguration camera = new WifiConfiguration();
        camera.SSID = "\"G02-A1\"";
        // Two networks are configured before the activity starts. The count staying at 2 after the
        // click shows that the camera's existing entry is reused and not added again.
        int cameraId = wifi.addNetwork(camera);
        MainActivity activity = startWith(network("G02-A1", "[ESS]"));
        // Set after startup, so only the click's enableNetwork fails.
        shadowWifi.enableFails = true;

        activity.lv.performItemClick(null, 0, 0);

        assertEquals(2, wifi.getConfiguredNetworks().size());
        assertEquals(cameraId, (int) shadowWifi.getLastEnabledNetwork().first);
        assertEquals("fail to connect", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void joiningTheChosenCameraStartsTheUploadOnce() {
        MainActivity activity = startWith(network("G02-A1", "[ESS]"), network("G02-B2", "[ESS]"));
        activity.lv.performItemClick(null, 0, 0);

        // Joining a network other than the one chosen starts nothing.
        joinedTo("G02-B2");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        joinedTo("G02-A1");
        assertEquals("start upload", ShadowToast.getTextOfLatestToast());
        assertEquals(LoadingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // getNextStartedActivity consumed the earlier intent, so null here shows that a second
        // join of the same network starts no second upload.
        joinedTo("G02-A1");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void longPressShowsTheCamerasReplyAndLogsAFailure() throws Exception {
        MainActivity activity = startWith(network("G02-A1", "[ESS]"));
        // Set after startup, so only the long press meets the refused address.
        System.setProperty("camera.host", LoadingActivityTest.unreachable());

        activity.lv.getOnItemLongClickListener().onItemLongClick(activity.lv, null, 0, 0);
        LoadingActivityTest.waitFor(() -> !ShadowLog.getLogsForTag("updater").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("updater").get(0).msg.contains("ConnectException"));
        // The latest toast is still the startup "Scanning....", so a failure produces a log entry
        // and no toast.
        assertEquals("Scanning....", ShadowToast.getTextOfLatestToast());

        CameraStub camera = new CameraStub(0);
        System.setProperty("camera.host", camera.address());
        activity.lv.getOnItemLongClickListener().onItemLongClick(activity.lv, null, 0, 0);
        // Waits until any toast other than "Scanning...." appears, which here is the body returned
        // by the server's device-information path.
        LoadingActivityTest.waitFor(() -> !"Scanning....".equals(ShadowToast.getTextOfLatestToast()));
        // Cleanup runs before the final assertion, so a mismatch there leaves no server running
        // and no property set.
        camera.stop();
        System.clearProperty("camera.host");
        // The reply reports 0 bytes because nothing was uploaded to this fresh server.
        assertEquals("camera stand-in, last firmware received: 0 bytes", ShadowToast.getTextOfLatestToast());
    }
}
