/*
 * Runs as a single Robolectric test that keeps both servers open only while the activity starts
 * and the screen is saved.
 */
package com.minobex.stubs;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.minobex.blependemo.MainActivity;
import com.minobex.blependemo.NotifyService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the app's host here, and this class does the host's part only. It
 * switches on a stand-in pen and the stand-in servers, hands the app its bound NotifyService as
 * Android would, launches MainActivity (create, start, resume) and writes what the screen shows,
 * with the latest toast as the system would draw it, to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        new PenStandIn("TD-603 demo", "0C:61:CF:00:00:01").start();
        try (ForwardingServer forwarding = new ForwardingServer(9530, Paths.get("target", "forwarded.txt"));
             UpdateServer update = new UpdateServer(82)) {
            NotifyService service = Robolectric.buildService(NotifyService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NotifyService.class),
                    service.onBind(new Intent(app, NotifyService.class)));

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            screen.draw(canvas);
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null) {
                drawToast(canvas, toast, screen.getWidth(), screen.getHeight());
            }
            File png = new File("target", "screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("MainActivity started; toast: " + toast + "; screen: " + png.getAbsolutePath());
        }
    }

    /**
     * A toast is shown in its own window, not in the activity's decor view, so the drawn screen
     * lacks it. This method paints the text itself, in a rounded box near the bottom, wrapped to
     * 80% of the width.
     */
    private static void drawToast(Canvas canvas, String text, int width, int height) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(width / 28f);
        float line = paint.getTextSize() * 1.3f;
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (int start = 0; start < text.length(); ) {
            int n = paint.breakText(text, start, text.length(), true, width * 0.8f, null);
            lines.add(text.substring(start, start + n));
            start += n;
        }
        float pad = paint.getTextSize() / 2;
        float top = height * 0.85f - line * lines.size();
        paint.setColor(Color.argb(220, 50, 50, 50));
        canvas.drawRoundRect(new RectF(width * 0.1f - pad, top - pad, width * 0.9f + pad, top + line * lines.size() + pad), pad, pad, paint);
        paint.setColor(Color.WHITE);
        for (int i = 0; i < lines.size(); i++) {
            canvas.drawText(lines.get(i), width * 0.1f, top + line * (i + 1) - (line - paint.getTextSize()), paint);
        }
    }
}
