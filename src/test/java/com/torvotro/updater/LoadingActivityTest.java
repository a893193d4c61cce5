/*
 * Runs LoadingActivity under Robolectric against a local HTTP server whose host:port reaches the
 * activity through the camera.host system property, which is set before each test and cleared
 * after it. Each test builds the activity and then polls with waitFor, which alternates short
 * sleeps with draining the main looper so that work posted from background threads can land. The
 * completed helper forces the time field to 1 so the final dialog comes without waiting out the
 * full count. The tests cover the upload and countdown, the countdown stopping on destroy, a
 * refused connection, and the OK button with and without the other app installed.
 */
package com.torvotro.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import camera.CameraStub;

import java.util.function.BooleanSupplier;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    private CameraStub camera;

    /** Runs the main looper until done, for at most 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At 200 rounds of 50 ms the wait tops out near 10 s. The condition is checked before each
        // round, so a condition that is already true returns with no idle. A timeout ends the loop
        // silently and leaves the failure to the caller's assertions.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Idling runs callbacks queued on the main looper, which is the test's own thread.
            // Without it, results posted by background work would stay queued while this thread
            // sleeps.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The address of a camera that no longer answers. */
    static String unreachable() throws Exception {
        // Port 0 lets the OS pick a free port. Stopping the server at once leaves an address that
        // refuses connections, which is what the failure tests need.
        CameraStub gone = new CameraStub(0);
        gone.stop();
        return gone.address();
    }

    @Before
    public void startCamera() throws Exception {
        camera = new CameraStub(0);
        // Tests that need an unreachable camera overwrite this value before they build the
        // activity.
        System.setProperty("camera.host", camera.address());
    }

    @After
    public void stopCamera() {
        camera.stop();
        // Clearing the property keeps a stale address from reaching later tests.
        System.clearProperty("camera.host");
    }

    private static AlertDialog completed(LoadingActivity activity) throws InterruptedException {
        // Any dialog counts as done here, so this relies on no other dialog having been shown
        // earlier in the same test.
        activity.time = 1;
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void uploadsTheFirmwareThenCountsDownToTheCompletedDialog() throws Exception {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.state1.getVisibility());
        assertEquals(View.GONE, activity.state2.getVisibility());

        AlertDialog dialog = completed(activity);

        // The server must have received exactly the bytes of the bundled asset, with an
        // octet-stream content type.
        assertArrayEquals(IOUtils.toByteArray(activity.getAssets().open("aoni_1_2_7")), camera.firmware);
        assertEquals("application/octet-stream", camera.firmwareType);
        assertEquals(View.GONE, activity.state1.getVisibility());
        assertEquals(View.VISIBLE, activity.state2.getVisibility());
        // After the count the label reads 0, and the layout has switched from the first state view
        // to the second.
        assertEquals("0", activity.text.getText().toString());
        assertEquals("Upgrade Completed Successfully.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void leavingDuringTheCountdownStopsIt() throws Exception {
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        LoadingActivity activity = controller.get();
        // state2 becoming visible marks the end of the upload and the start of the countdown, so
        // teardown happens mid-count.
        waitFor(() -> activity.state2.getVisibility() == View.VISIBLE);

        controller.pause().stop().destroy();
        // time is set after destroy. If a tick still fired, time would drop below 1 and the dialog
        // would appear; the 1.5 s sleep and the idle give any pending tick the chance to run.
        activity.time = 1;
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, activity.time);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unreachableCameraFinishesWithAToast() throws Exception {
        // Replaces the working address from startCamera before the activity starts, so its first
        // connection is refused.
        System.setProperty("camera.host", unreachable());
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        waitFor(activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertEquals("connect fail, please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void okLaunchesTheCameraAppWhenInstalled() throws Exception {
        // A MAIN/LAUNCHER filter on this component gives the package a launcher entry, which is
        // the form Android resolves when it is asked for a package's launch intent.
        ComponentName monitor = new ComponentName("com.torvotro.android.babymonitor", "com.torvotro.android.babymonitor.Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(monitor);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(monitor, launcher);
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        completed(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the test checks which activities were started.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(monitor, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void okWithoutTheCameraAppOnlyFinishes() throws Exception {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        completed(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // No launcher entry is registered here, so nothing starts, yet the activity still
        // finishes.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
