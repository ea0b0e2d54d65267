package com.minobex.blependemo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;

import com.minobex.blepenlib.utils.PrefsUtils;
import com.minobex.stubs.PenStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private PenStandIn pen;

    @Before
    public void setUp() throws Exception {
        AppRig.phone();
        pen = new PenStandIn("TD-603 one", "00:11:22:33:44:01").start();
    }

    /**
     * The label is the tests' sign of a running scan: stop_scan while scanning, start_scan
     * otherwise.
     */
    private static String scanText(MainActivity activity) {
        return ((Button) activity.findViewById(R.id.btn_scan)).getText().toString();
    }

    @Test
    public void scanListsEachPenOnceAndStopEndsIt() throws Exception {
        PenStandIn other = new PenStandIn("TD-603 two", "00:11:22:33:44:02").start();
        MainActivity activity = AppRig.launchPastLicence();
        AppRig.click(activity, R.id.btn_scan);
        assertEquals(activity.getString(R.string.stop_scan), scanText(activity));
        assertNotNull(activity.findViewById(R.id.img_loading).getAnimation());
        // PenStandIn reports each started pen to every scan callback every 100 ms, so this second
        // brings about ten reports per pen. The count of 2 checks that repeated reports of one
        // address make only one row.
        AppRig.run(1000);
        ListView list = activity.findViewById(R.id.list_device);
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(AppRig.row(list, pen.address));
        assertNotNull(AppRig.row(list, other.address));

        AppRig.click(activity, R.id.btn_scan);
        assertEquals(activity.getString(R.string.start_scan), scanText(activity));
        assertNull(activity.findViewById(R.id.img_loading).getAnimation());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndScansAfterward() throws Exception {
        // With Bluetooth off, the press shows the please_open_blue toast and calls
        // startActivityForResult with ACTION_REQUEST_ENABLE instead of scanning, so the label
        // stays start_scan.
        shadowOf(AppRig.adapter()).setEnabled(false);
        MainActivity activity = AppRig.launchPastLicence();
        AppRig.click(activity, R.id.btn_scan);
        assertEquals(activity.getString(R.string.please_open_blue), ShadowToast.getTextOfLatestToast());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertEquals(activity.getString(R.string.start_scan), scanText(activity));

        // The adapter is switched on before RESULT_OK is handed back. 500 ms later a scan is
        // running, and its list holds only the pen from setUp.
        shadowOf(AppRig.adapter()).setEnabled(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        AppRig.run(500);
        assertEquals(activity.getString(R.string.stop_scan), scanText(activity));
        assertEquals(1, ((ListView) activity.findViewById(R.id.list_device)).getAdapter().getCount());
    }

    @Test
    public void savedPenIsConnectedAtLaunchAndAgainAfterADisconnect() throws Exception {
        // The pen's name is stored under deviceName before launch, and the app then connects to it
        // without any press.
        PrefsUtils.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).putString("deviceName", pen.name);
        MainActivity activity = AppRig.launchPastLicence();
        AppRig.until("the saved pen connected", 5000, () -> AppRig.visible(activity, R.id.layout_debugging));
        assertTrue(pen.isConnected());

        // Report 4 is the pen's disconnecting report. The app goes back to the scan layout within
        // 200 ms and then reconnects by itself within 8000 ms.
        pen.report(4);
        AppRig.run(200);
        assertTrue(AppRig.visible(activity, R.id.layout_scan));
        AppRig.until("the saved pen connected again", 8000, () -> AppRig.visible(activity, R.id.layout_debugging));
        assertTrue(pen.isConnected());
    }

    @Test
    public void savedPenThatIsAwayIsLookedForAgain() throws Exception {
        // The saved pen is built but not started, so it neither advertises nor accepts a link. A
        // nameless pen at address 04 advertises alongside the setUp pen.
        PenStandIn away = new PenStandIn("TD-603 away", "00:11:22:33:44:03");
        new PenStandIn(null, "00:11:22:33:44:04").start();
        PrefsUtils.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).putString("deviceName", away.name);
        MainActivity activity = AppRig.launchPastLicence();
        // After 11000 ms the first scan has ended without the saved pen; only then is that pen
        // switched on.
        AppRig.run(11000);
        assertEquals(activity.getString(R.string.start_scan), scanText(activity));
        away.start();
        // The app scans again by itself and connects the pen whose name was saved, leaving the
        // setUp pen, whose name differs, unconnected.
        AppRig.until("the saved pen connected on the next scan", 8000, () -> away.isConnected());
        assertTrue(!pen.isConnected());
    }

    @Test
    public void locationOffShowsTheWarningThatOpensSettings() {
        AppRig.location(false);
        MainActivity activity = AppRig.launch().get();
        assertTrue(AppRig.visible(activity, R.id.ly_location_warn));
        activity.findViewById(R.id.ly_location_warn).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
