/*
 * Runs firmware checks and updates of a PenStandIn from an UpdateServer through MainActivity's
 * buttons. The outcome is read from toasts, dialogs and the pen's fields. setUp offers version
 * 2.9.0 with a 3000-byte body and connects the pen, whose own version is 2.8.6. The check and
 * update helpers chain the check button, the update button and the confirming dialog, and tearDown
 * closes the server after each test.
 */
package com.minobex.blependemo;

import android.app.ProgressDialog;

import com.minobex.stubs.PenStandIn;
import com.minobex.stubs.UpdateServer;

import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Checking for firmware and updating the stand-in pen from the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    private final byte[] body = new byte[3000];
    private UpdateServer server;
    private PenStandIn pen;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fixed seed keeps the firmware body the same in every run.
        new Random(7).nextBytes(body);
        server = new UpdateServer(82);
        server.offer("TD-603", "2.9.0", body);
        AppRig.phone();
        pen = new PenStandIn("TD-603 pen", "00:11:22:33:44:99").start();
        activity = AppRig.launchPastLicence();
        AppRig.connect(activity, pen);
        AppRig.run(1500);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void check(String expected) {
        AppRig.click(activity, R.id.btn_check_updata);
        // Waits on the latest toast, so an earlier matching toast does not end the wait.
        AppRig.until(expected, 20000, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void checkOffersNewerFirmwareOrSaysUpToDateOrNoNetwork() {
        check("有最新版本发布，版本号:2.9.0");

        // Raising the pen's version and reading its info again makes the same offer count as up to
        // date.
        pen.softVersion = "2.9.0";
        AppRig.click(activity, R.id.btn_pen_info);
        AppRig.run(300);
        check("当前已经是最新版本");

        // With the server closed, the check reports a network problem.
        server.close();
        check("请检查手机网络状态");
    }

    private void update() {
        update("2.9.0");
    }

    private void update(String version) {
        check("有最新版本发布，版本号:" + version);
        AppRig.click(activity, R.id.btn_updata);
        // Confirms the update dialog without typing anything.
        AppRig.answerDialog();
    }

    private void succeeds() {
        // Searches every toast shown, because later toasts can replace the success message as the
        // latest one.
        AppRig.until("the success toast", 30000, () -> AppRig.toasts().contains("版本升级成功,请重新进入程序使用"));
    }

    @Test
    public void updateRunsToTheNewVersion() {
        AppRig.click(activity, R.id.btn_updata);
        // Updating before a check is refused with a toast.
        assertEquals("请先检查有新版本再更新", ShadowToast.getTextOfLatestToast());

        update();
        succeeds();
        assertArrayEquals(body, pen.firmware.toByteArray());
        boolean progressShownAndClosed = false;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Passes when some ProgressDialog advanced past 0 and is no longer showing.
            progressShownAndClosed |= dialog instanceof ProgressDialog && ((ProgressDialog) dialog).getProgress() > 0 && !dialog.isShowing();
        }
        assertTrue(progressShownAndClosed);
        assertEquals("2.9.0", pen.softVersion);
        AppRig.until("reconnected on the new version", 10000,
                () -> AppRig.toasts().contains("hardVersion：1.0.0  softVersion:2.9.0   syncNum:" + pen.syncNum));
    }

    @Test
    public void refusedBlockEndsInFailure() {
        pen.refuseBlocks = true;
        update();
        AppRig.until("the failure toast", 30000, () -> AppRig.toasts().contains("4,版本升级失败,请重新进入程序重新关开机再来一遍"));
        // A refused block leaves the pen on 2.8.6 with no firmware bytes stored.
        assertEquals("2.8.6", pen.softVersion);
        assertTrue(pen.firmware.size() == 0);
    }

    @Test
    public void bodyOfWholeBlocksIsUpdated() {
        // Copies 2 × 1912 − 1 = 3823 bytes. Since body holds only 3000, the last 823 bytes are
        // zeros.
        byte[] whole = Arrays.copyOf(body, 2 * 1912 - 1);
        server.offer("TD-603", "2.9.0", whole);
        update();
        succeeds();
        assertArrayEquals(whole, pen.firmware.toByteArray());
    }

    @Test
    public void laterUpdateOverASmallerMtuFitsItsPackets() {
        update();
        succeeds();
        // 23 bytes is the smallest BLE ATT MTU. The pen reconnects with it before the second
        // update, which must still reach 3.0.0.
        pen.mtu = 23;
        AppRig.until("reconnected on the new version", 10000, () -> AppRig.toasts().contains("hardVersion：1.0.0  softVersion:2.9.0   syncNum:" + pen.syncNum));
        server.offer("TD-603", "3.0.0", body);
        update("3.0.0");
        AppRig.until("updated again", 60000, () -> "3.0.0".equals(pen.softVersion));
    }
}
