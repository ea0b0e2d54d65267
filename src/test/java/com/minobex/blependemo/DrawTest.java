/*
 * Drives DrawActivity with strokes written by a PenStandIn and with finger touches, then checks
 * the rendered page, the status texts and the mode the pen is switched to. setUp prepares the
 * phone, starts the pen and launches MainActivity past its licence. Each test then calls
 * openDrawing, or repeats its steps, to connect and to build DrawActivity from the intent
 * MainActivity started. Pages are rendered to bitmaps, saved under target as PNG files, and probed
 * at pen coordinates converted to pixels. The points list fills from EventBus only in the one test
 * that registers this object.
 */
package com.minobex.blependemo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minobex.blepenlib.data.CoordinateInfo;
import com.minobex.stubs.PenStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Handwriting from the stand-in pen on DrawActivity, opened as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class DrawTest {
    /**
     * A vertical stroke at x 1000 from y 1000 to 4000. Tests probe it at (1000, 2500), between its
     * second and third points.
     */
    private static final int[][] DOWN = {{1000, 1000}, {1000, 2000}, {1000, 3000}, {1000, 4000}};
    /**
     * A horizontal stroke at y 6000 from x 2000 to 4000, probed at (2500, 6000). The point (3000,
     * 3000) lies on neither stroke, so it must stay blank.
     */
    private static final int[][] ACROSS = {{2000, 6000}, {3000, 6000}, {4000, 6000}};
    /**
     * Coordinates posted on the default EventBus while this test object is registered.
     */
    private final List<CoordinateInfo> points = new ArrayList<>();
    private PenStandIn pen;
    private MainActivity main;
    private DrawActivity draw;

    @Subscribe
    public void onPoint(CoordinateInfo info) {
        points.add(info);
    }

    @Before
    public void setUp() throws Exception {
        AppRig.phone();
        pen = new PenStandIn("TD-603 pen", "00:11:22:33:44:77").start();
        main = AppRig.launchPastLicence();
    }

    @After
    public void tearDown() {
        // Only the lost-frame test registers, so the check skips unregistering an object that was
        // never registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void openDrawing() {
        AppRig.connect(main, pen);
        // Leaves time for MainActivity to start DrawActivity after connecting. Robolectric records
        // started activities without creating them, so the intent is taken from the shadow and the
        // activity is built by hand.
        AppRig.run(1500);
        Intent intent = shadowOf(main).getNextStartedActivity();
        draw = Robolectric.buildActivity(DrawActivity.class, intent).setup().get();
        AppRig.run(200);
    }

    private View page() {
        // The drawn page is the first child of the note container.
        return ((ViewGroup) draw.findViewById(R.id.note)).getChildAt(0);
    }

    private Bitmap render(String name) throws Exception {
        View page = page();
        // The bitmap takes the page's laid-out size, so the page must already be measured; a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bitmap));
        // Saves the rendering as target/name.png. The target directory has to exist, or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    /** The page's pixel under a point in pen units. */
    private int pixel(Bitmap page, int x, int y) {
        // Scales pen units to pixels by the page size over DrawActivity.sampleWidth and
        // sampleHeight. It multiplies before dividing, so integer division drops less than one
        // pixel.
        return page.getPixel(x * page.getWidth() / DrawActivity.sampleWidth, y * page.getHeight() / DrawActivity.sampleHeight);
    }

    private static boolean ink(int color) {
        // The low byte is blue and the next byte is green. A pixel counts as ink when both are
        // below 0x40, so black or red ink counts, while white 0xFFFFFFFF, with 0xFF in each, does
        // not.
        return (color & 0xFF) < 0x40 && (color >> 8 & 0xFF) < 0x40;
    }

    private String text(int id) {
        return ((TextView) draw.findViewById(id)).getText().toString();
    }

    @Test
    public void penDataBeforeThePageIsLaidOutShowsInTheTexts() throws Exception {
        AppRig.connect(main, pen);
        AppRig.run(1500);
        // Creates DrawActivity but stops short of start and resume, so the pen's points arrive
        // before the page is laid out.
        ActivityController<DrawActivity> controller = Robolectric.buildActivity(DrawActivity.class, shadowOf(main).getNextStartedActivity()).create();
        draw = controller.get();
        pen.write(DOWN);
        AppRig.run(300);
        // The status text still reaches pen up even though nothing could be drawn yet.
        assertEquals(" up ", text(R.id.txt_write));
        // Completes the lifecycle. The stroke written after this must reach the page as ink.
        controller.start().postCreate(null).resume().visible();
        AppRig.run(200);
        pen.write(ACROSS);
        AppRig.run(300);
        assertTrue(ink(pixel(render("after-layout"), 2500, 6000)));
    }

    @Test
    public void strokesShowAsInkAndClearEmptiesThePage() throws Exception {
        openDrawing();
        pen.write(DOWN, ACROSS);
        AppRig.run(300);
        Bitmap page = render("strokes");
        assertTrue(page.getWidth() > 100);
        assertTrue(ink(pixel(page, 1000, 2500)));
        assertTrue(ink(pixel(page, 2500, 6000)));
        assertTrue(!ink(pixel(page, 3000, 3000)));
        // After the last stroke ends, the texts show pen up, coordinate 0/0, force 0 and the paper
        // address 1.2.3.4.
        assertEquals(" up ", text(R.id.txt_write));
        assertEquals("0/0", text(R.id.txt_coordinate));
        assertEquals("0", text(R.id.txt_force));
        assertEquals("1.2.3.4", text(R.id.txt_paper_addres));
        assertTrue(text(R.id.txt_time).startsWith("time:"));

        // A stroke of a single point also ends with pen up.
        pen.write(new int[][] {{5000, 7000}});
        AppRig.run(300);
        assertEquals(" up ", text(R.id.txt_write));

        draw.findViewById(R.id.btn_clear_canvas).performClick();
        AppRig.run(50);
        // After clearing, the point on DOWN that was ink before is blank again.
        assertTrue(!ink(pixel(render("cleared"), 1000, 2500)));
    }

    @Test
    public void fingerDrawsOnThePage() throws Exception {
        openDrawing();
        View note = draw.findViewById(R.id.note);
        // The touches are in the note's own pixels, straight down its middle from y 50 to y 150.
        // The bitmap is then read at those same coordinates: y 100 lies inside the line and y 200
        // lies past its end.
        long t = android.os.SystemClock.uptimeMillis();
        float x = note.getWidth() / 2f;
        note.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        note.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 150, 0));
        note.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, 150, 0));
        AppRig.run(50);
        Bitmap page = render("touch");
        assertTrue(ink(page.getPixel((int) x, 100)));
        assertTrue(!ink(page.getPixel((int) x, 200)));
    }

    @Test
    public void lostFrameIsAskedForAgainAndDrawnInOrder() throws Exception {
        openDrawing();
        EventBus.getDefault().register(this);
        // loseFrameAfter(3) makes PenStandIn lose a frame of this stroke. The test still expects
        // all four DOWN points in order, and a frame starting with 021F among those the pen
        // received.
        pen.loseFrameAfter(3);
        pen.write(DOWN);
        AppRig.run(500);
        List<String> xy = new ArrayList<>();
        for (CoordinateInfo info : points) {
            // Only points with state 1 enter the order check.
            if (info.state == 1) {
                xy.add(info.coordX + "," + info.coordY);
            }
        }
        assertEquals("[1000,1000, 1000,2000, 1000,3000, 1000,4000]", xy.toString());
        boolean asked = false;
        for (String frame : pen.received) {
            asked |= frame.startsWith("021F");
        }
        assertTrue(asked);
        assertTrue(ink(pixel(render("resent"), 1000, 2500)));
    }

    @Test
    public void storedDataShowsItsProgressInStorageMode() {
        // The strokes are written before the app connects. Pressing the storage-mode button must
        // then leave the bar at 100 and hidden, and the text counting 104 of 104.
        pen.write(DOWN, ACROSS);
        openDrawing();
        draw.findViewById(R.id.btn_set_storage_mode).performClick();
        AppRig.run(500);
        assertEquals(2, pen.mode);
        MyProgress bar = draw.findViewById(R.id.pgsBar);
        assertEquals(100, bar.getProgress());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, draw.findViewById(R.id.txt_progress).getVisibility());
        assertEquals(" 上传进度：104/104", text(R.id.txt_progress));
    }

    @Test
    public void modeButtonsSwitchThePen() {
        openDrawing();
        // Buttons and modes pair by index. The clicks run in this order, and each is checked
        // against pen.mode after 300 ms.
        int[] buttons = {R.id.btn_set_realtime_mode, R.id.btn_stop_receive_mode, R.id.btn_hover_mode,
                R.id.btn_set_storage_mode, R.id.btn_start_receive_mode};
        int[] modes = {3, 0, 4, 2, 1};
        for (int i = 0; i < buttons.length; i++) {
            draw.findViewById(buttons[i]).performClick();
            AppRig.run(300);
            assertEquals(modes[i], pen.mode);
        }
    }

    @Test
    public void menuChoosesDemoOrDebugMode() {
        Toolbar mainBar = main.findViewById(R.id.toolbar);
        // Picks menu item 2 on MainActivity's toolbar before DrawActivity opens; DrawActivity then
        // shows layout_mode.
        mainBar.getMenu().performIdentifierAction(2, 0);
        openDrawing();
        assertEquals(View.VISIBLE, draw.findViewById(R.id.layout_mode).getVisibility());
        Toolbar drawBar = draw.findViewById(R.id.toolbar);
        // Item 1 of DrawActivity's menu hides both layout_mode and work_num, and item 2 brings
        // work_num back.
        drawBar.getMenu().performIdentifierAction(1, 0);
        assertEquals(View.INVISIBLE, draw.findViewById(R.id.layout_mode).getVisibility());
        assertEquals(View.INVISIBLE, draw.findViewById(R.id.work_num).getVisibility());
        drawBar.getMenu().performIdentifierAction(2, 0);
        assertEquals(View.VISIBLE, draw.findViewById(R.id.work_num).getVisibility());
    }
}
