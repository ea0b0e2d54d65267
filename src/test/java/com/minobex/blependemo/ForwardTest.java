/*
 * Checks that pen points are forwarded to a ForwardingServer as JSON messages after a heartbeat,
 * and that a changed AP name reaches the next stroke. Each message's action and the fields of one
 * coordinate are checked in order.
 */
package com.minobex.blependemo;

import android.widget.EditText;

import com.minobex.stubs.ForwardingServer;
import com.minobex.stubs.PenStandIn;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ForwardTest {
    @Test
    public void everyPointGoesToTheForwardingServer() throws Exception {
        try (ForwardingServer server = new ForwardingServer(9530, null)) {
            AppRig.phone();
            // Set before launch, so the first messages carry the AP name quick.
            MainActivity.apName = "quick";
            PenStandIn pen = new PenStandIn("TD-603 pen", "00:11:22:33:44:88").start();
            MainActivity activity = AppRig.launchPastLicence();
            AppRig.connect(activity, pen);
            AppRig.run(1500);
            pen.write(new int[][] {{100, 200}, {110, 220}}, new int[][] {{300, 400}});
            // One heartbeat, plus 4 messages for the two-point stroke (pendown, two coordinates,
            // penup), plus 3 for the one-point stroke.
            AppRig.until("two strokes forwarded", 10000, () -> server.messages().size() == 1 + 4 + 3);

            List<String> messages = server.messages();
            assertEquals("srvhb", messages.get(0));
            String[] actions = {"pendown", "coordinate", "coordinate", "penup", "pendown", "coordinate", "penup"};
            for (int i = 0; i < actions.length; i++) {
                assertEquals(actions[i], new JSONObject(messages.get(i + 1)).getString("action"));
            }
            // Index 3 is the second coordinate of the first stroke: 0 is the heartbeat, 1 pendown,
            // 2 the point (100, 200) and 3 the point (110, 220).
            JSONObject point = new JSONObject(messages.get(3));
            assertEquals("quick", point.getString("ap"));
            assertEquals(300, point.getInt("force"));
            assertEquals("1.2.3.4", point.getString("pageserial"));
            assertEquals(pen.syncNum, point.getString("penserial"));
            assertEquals(10, point.getInt("pentype"));
            assertEquals(110, point.getInt("x"));
            assertEquals(220, point.getInt("y"));
            // ts is in milliseconds. Both sides are turned into seconds since
            // PenStandIn.EPOCH_2018 and must match the pen's clock within 5.
            long seconds = point.getLong("ts") / 1000 - PenStandIn.EPOCH_2018 / 1000;
            assertEquals(pen.clock(), seconds, 5);

            ((EditText) activity.findViewById(R.id.ap_name)).setText("room2");
            AppRig.until("the AP name taken", 10000, () -> "room2".equals(MainActivity.apName));
            pen.write(new int[][] {{500, 600}});
            // Three more messages make 11; index 9 is the new stroke's coordinate, after its
            // pendown at index 8.
            AppRig.until("the next stroke forwarded", 10000, () -> server.messages().size() == 8 + 3);
            assertEquals("room2", new JSONObject(server.messages().get(9)).getString("ap"));
        }
    }
}
