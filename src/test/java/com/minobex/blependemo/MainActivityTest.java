/*
 * Tests MainActivity's scan, connect and disconnect flow against a PenStandIn, on a phone prepared
 * by AppRig in setUp. Tests that need a working pen go past the licence check with
 * AppRig.launchPastLicence. Results are read from the visible layouts, toasts, the connecting
 * dialog, saved preferences and the pen's own state.
 */
package com.minobex.blependemo;

import android.app.ProgressDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.minobex.blepenlib.utils.PrefsUtils;
import com.minobex.stubs.PenStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        AppRig.phone();
    }

    @Test
    public void startsOnTheScanScreenAndRefusesTheLicence() {
        // Without the licence step, the scan layout stays up and the latest toast reports that
        // initialisation failed.
        MainActivity activity = AppRig.launch().get();
        assertTrue(AppRig.visible(activity, R.id.layout_scan));
        assertFalse(AppRig.visible(activity, R.id.layout_debugging));
        assertEquals(activity.getString(R.string.start_scan), ((android.widget.Button) activity.findViewById(R.id.btn_scan)).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("初始化失败"));
    }

    @Test
    public void tappingThePenConnectsIt() throws Exception {
        PenStandIn pen = new PenStandIn("TD-603 pen", "00:11:22:33:44:55").start();
        MainActivity activity = AppRig.launchPastLicence();
        AppRig.scanFor(activity, pen).findViewById(R.id.btn_connect).performClick();
        // 450 ms after the tap, the connecting ProgressDialog is still on screen; the rest of the
        // connection is awaited below.
        AppRig.run(450);
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());

        AppRig.until("connected", 3000, () -> AppRig.visible(activity, R.id.layout_debugging));
        assertFalse(connecting.isShowing());
        assertFalse(AppRig.visible(activity, R.id.layout_scan));
        // A successful connection saves the pen's name under deviceName.
        assertEquals(pen.name, PrefsUtils.getInstance(activity).getString("deviceName"));
        // After another 1500 ms, MainActivity has started DrawActivity, switched the pen to mode 1
        // and shown its battery and memory.
        AppRig.run(1500);
        assertEquals(DrawActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, pen.mode);
        assertEquals("80%", ((TextView) activity.findViewById(R.id.txt_battery)).getText().toString());
        assertEquals("12%，已使用字节数：0", ((TextView) activity.findViewById(R.id.txt_memory)).getText().toString());
    }

    @Test
    public void aPenThatDoesNotAnswerFailsToConnect() throws Exception {
        PenStandIn pen = new PenStandIn("TD-603 pen", "00:11:22:33:44:55").start();
        MainActivity activity = AppRig.launchPastLicence();
        android.view.View row = AppRig.scanFor(activity, pen);
        // The pen goes off after it was listed, so the tap gets no answer. 2000 ms later the
        // connect-fail toast is shown and the scan button reads start_scan again.
        pen.switchOff();
        row.findViewById(R.id.btn_connect).performClick();
        AppRig.run(2000);
        assertEquals(activity.getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(AppRig.visible(activity, R.id.layout_debugging));
        assertEquals(activity.getString(R.string.start_scan), ((android.widget.Button) activity.findViewById(R.id.btn_scan)).getText().toString());
    }

    @Test
    public void removingThePenDisconnectsIt() throws Exception {
        PenStandIn pen = new PenStandIn("TD-603 pen", "00:11:22:33:44:55").start();
        MainActivity activity = AppRig.launchPastLicence();
        AppRig.connect(activity, pen);
        ListView list = activity.findViewById(R.id.list_device);
        // The row's disconnect button drops the link, returns to the scan layout and empties the
        // device list.
        AppRig.row(list, pen.address).findViewById(R.id.btn_disconnect).performClick();
        AppRig.run(200);
        assertFalse(pen.isConnected());
        assertEquals(activity.getString(R.string.active_disconnected), ShadowToast.getTextOfLatestToast());
        assertTrue(AppRig.visible(activity, R.id.layout_scan));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void closingTheAppWithoutOrWithAPenDropsIt() throws Exception {
        // A launch and close with no pen connected must pass without error. The second launch
        // connects, and its destroy must end the pen's connection.
        AppRig.launch().pause().stop().destroy();
        PenStandIn pen = new PenStandIn("TD-603 pen", "00:11:22:33:44:55").start();
        ActivityController<MainActivity> controller = AppRig.launch();
        AppRig.connect(AppRig.pastLicence(controller.get()), pen);
        controller.pause().stop().destroy();
        AppRig.run(200);
        assertFalse(pen.isConnected());
    }
}
