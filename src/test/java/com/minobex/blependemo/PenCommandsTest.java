/*
 * Presses MainActivity's debug-panel buttons with a PenStandIn connected in setUp, and checks each
 * answer in toasts, texts, the log or the pen's fields. press follows each click with 300 ms more,
 * so the pen's reply has arrived before it is read. Commands that open a dialog go through
 * AppRig.answerDialog, which fills the fields and confirms.
 */
package com.minobex.blependemo;

import android.widget.TextView;

import com.minobex.stubs.PenStandIn;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The debug panel's buttons, each answered by the stand-in pen. */
@RunWith(RobolectricTestRunner.class)
public class PenCommandsTest {
    private PenStandIn pen;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppRig.phone();
        pen = new PenStandIn("TD-603 pen", "00:11:22:33:44:66").start();
        activity = AppRig.launchPastLicence();
        AppRig.connect(activity, pen);
        AppRig.run(1500);
    }

    private void press(int id) {
        AppRig.click(activity, id);
        // Extra looper time on top of the 20 ms in click, for the pen's reply.
        AppRig.run(300);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void penStatusFillsBatteryMemoryAndVersion() {
        pen.battery = 55;
        pen.memory = 40;
        press(R.id.btn_pen_info);
        assertEquals("55%", text(R.id.txt_battery));
        assertEquals("40%，已使用字节数：0", text(R.id.txt_memory));
        // The pen-info toast carries the hardware and software versions and the pen's syncNum.
        assertEquals("hardVersion：1.0.0  softVersion:2.8.6   syncNum:" + pen.syncNum, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void penClockIsShownAndSetWhenOff() {
        // The pen's clock counts seconds from PenStandIn.EPOCH_2018; penMillis turns it into the
        // instant the toast must format.
        long penMillis = PenStandIn.EPOCH_2018 + pen.clock() * 1000;
        press(R.id.btn_close_stream);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA).format(new Date(penMillis)),
                ShadowToast.getTextOfLatestToast());
        // After the first press, the pen's clock is within 2 seconds of the phone's time.
        long now = (System.currentTimeMillis() - PenStandIn.EPOCH_2018) / 1000;
        assertTrue(Math.abs(pen.clock() - now) <= 2);

        // A pen set 30 seconds behind stays behind after another press; the disconnect button then
        // brings it back to now.
        pen.writeClock(now - 30);
        press(R.id.btn_close_stream);
        assertEquals(now - 30, pen.clock(), 2);

        press(R.id.btn_disconnect_ble);
        assertEquals(now, pen.clock(), 2);
    }

    /** Enters the text in the auto-off dialog: the toast that answers it. */
    private String setOffTime(String input) {
        press(R.id.btn_set_off_time);
        AppRig.answerDialog(input);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void autoOffTimeIsCheckedSetAndRead() {
        // Empty input is refused. Input outside 0 to 360, or not a number at all, is refused with
        // a toast that echoes it, and the pen keeps its 30 minutes.
        assertEquals("输入数字不能为空！", setOffTime(""));
        assertEquals("请输入数字范围0-360！当前是400", setOffTime("400"));
        assertEquals("请输入数字范围0-360！当前是*", setOffTime("*"));
        assertEquals(30, pen.offTime);

        // An accepted value is echoed in minutes and stored on the pen.
        assertEquals("设置关机时间成功！当前是45 minute", setOffTime("45"));
        assertEquals(45, pen.offTime);

        press(R.id.btn_get_off_time);
        assertEquals("关机时间：45 minute", ShadowToast.getTextOfLatestToast());
    }

    private void verify(String password) {
        press(R.id.btn_verify_password);
        AppRig.answerDialog(password);
    }

    @Test
    public void passwordsAreVerifiedChangedAndReset() {
        verify(PenStandIn.DEFAULT_PASSWORD);
        assertEquals("onVerifyPassword：验证密码成功", ShadowToast.getTextOfLatestToast());
        verify("999");
        assertEquals("onVerifyPassword：验证密码失败", ShadowToast.getTextOfLatestToast());

        press(R.id.btn_change_password);
        // Two different new passwords are refused before anything reaches the pen.
        AppRig.answerDialog("2468", "2469");
        assertEquals("输入的两遍新密码不一致！", ShadowToast.getTextOfLatestToast());
        press(R.id.btn_change_password);
        AppRig.answerDialog("2468", "2468");
        assertEquals("onChangePassword：修改密码成功", ShadowToast.getTextOfLatestToast());
        // After a change, the new password verifies and the default no longer does; reset then
        // restores the default.
        verify("2468");
        assertEquals("onVerifyPassword：验证密码成功", ShadowToast.getTextOfLatestToast());
        verify(PenStandIn.DEFAULT_PASSWORD);
        assertEquals("onVerifyPassword：验证密码失败", ShadowToast.getTextOfLatestToast());

        press(R.id.btn_reset_password);
        assertEquals("onResetPassword：重置密码成功", ShadowToast.getTextOfLatestToast());
        verify(PenStandIn.DEFAULT_PASSWORD);
        assertEquals("onVerifyPassword：验证密码成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modeQueriesReachThePenAndAreAnswered() {
        press(R.id.btn_get_coord_mode);
        assertEquals("开始接收坐标", ShadowToast.getTextOfLatestToast());

        press(R.id.btn_delete_memory_cache);
        press(R.id.btn_read_memory_cache);
        press(R.id.btn_pen_info);
        // The last three frames the pen received follow the order of the three presses.
        int n = pen.received.size();
        assertEquals("021700BF", pen.received.get(n - 3));
        assertEquals("02100101C9", pen.received.get(n - 2));
        assertEquals("0218007C", pen.received.get(n - 1));
    }

    @Test
    public void activeReportsReachTheAppAndDisconnectDropsTheLink() {
        // Reports 5 and 8 are logged under MainActivity_tag as the low-battery and storage
        // warnings; report 4 ends the connection and shows the active-disconnect toast.
        pen.report(5);
        pen.report(8);
        AppRig.run(100);
        String logs = ShadowLog.getLogsForTag("MainActivity_tag").toString();
        assertTrue(logs.contains("电池电量低警告"));
        assertTrue(logs.contains("存储空间警告"));

        pen.report(4);
        AppRig.run(200);
        assertFalse(pen.isConnected());
        assertEquals(activity.getString(R.string.active_disconnected), ShadowToast.getTextOfLatestToast());
    }
}
