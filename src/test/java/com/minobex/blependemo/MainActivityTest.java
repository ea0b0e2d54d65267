package com.minobex.blependemo;

import com.minobex.stubs.PenStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        AppRig.phone();
    }

    @Test
    public void startsOnTheScanScreenAndRefusesTheLicence() {
        MainActivity activity = AppRig.launch().get();
        assertTrue(AppRig.visible(activity, R.id.layout_scan));
        assertFalse(AppRig.visible(activity, R.id.layout_debugging));
        assertEquals(activity.getString(R.string.start_scan), ((android.widget.Button) activity.findViewById(R.id.btn_scan)).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("初始化失败"));
    }

    @Test
    public void connectsToThePenAndDisconnects() throws Exception {
        PenStandIn pen = new PenStandIn("TD-603 pen", "00:11:22:33:44:55").start();
        MainActivity activity = AppRig.launchPastLicence();
        AppRig.connect(activity, pen);
        assertTrue(pen.isConnected());
        AppRig.run(1500);
        assertEquals("TD-603 pen", com.minobex.blepenlib.utils.PrefsUtils.getInstance(activity).getString("deviceName"));
        assertEquals("80%", ((android.widget.TextView) activity.findViewById(R.id.txt_battery)).getText().toString());
    }
}
