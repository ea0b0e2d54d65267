/*
 * Builds the phone environment for the app's Robolectric tests and drives it. phone() resets the
 * library's singletons and turns on Bluetooth, location and the bound NotifyService; launch and
 * pastLicence open MainActivity; run and until advance the main looper in 10 ms slices while also
 * sleeping briefly in real time. The scan, connect and dialog helpers build on those slices, so
 * every click is followed by looper time before its result is read. Tests call phone() first,
 * before starting a pen or launching an activity.
 */
package com.minobex.blependemo;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.minobex.blepenlib.AppEnv;
import com.minobex.blepenlib.BlePenStreamManager;
import com.minobex.stubs.PenStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The phone around the app under test: Bluetooth, location, the bound service, time. */
final class AppRig {
    private AppRig() {
    }

    /** A new phone: the library's singletons start again, Bluetooth and location are on. */
    static Application phone() throws Exception {
        // Clears the static field named instance in both library classes by reflection, so state
        // set in one test is not left there for the next.
        for (Class<?> c : new Class<?>[] {BlePenStreamManager.class, AppEnv.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(adapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location(true);
        // Creates the service and registers its binder for NotifyService's component name, so a
        // bindService call from the app receives this binder.
        NotifyService service = Robolectric.buildService(NotifyService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NotifyService.class),
                service.onBind(new Intent(app, NotifyService.class)));
        return app;
    }

    static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    static void location(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, on);
        }
    }

    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Past the licence check, as the issue allows: MainActivity's own initCallbacks. */
    static MainActivity launchPastLicence() throws Exception {
        return pastLicence(launch().get());
    }

    static MainActivity pastLicence(MainActivity activity) throws Exception {
        Method init = MainActivity.class.getDeclaredMethod("initCallbacks");
        init.setAccessible(true);
        init.invoke(activity);
        return activity;
    }

    /** Lets ms of the phone's time pass, giving background threads room too. */
    static void run(long ms) {
        // Steps in 10 ms slices, which rounds ms up to a multiple of 10: run(25) idles three
        // slices, 30 ms in all. Each slice also sleeps 1 ms of real time, so threads outside the
        // main looper, such as pool threads, can make progress.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep();
        }
    }

    static void until(String what, long maxMs, BooleanSupplier done) {
        // Checks the condition before each 10 ms slice and returns at once if it already holds.
        // With maxMs 2000 it idles at most 200 slices, then checks once more before failing with
        // the text in what.
        for (long t = 0; t < maxMs; t += 10) {
            if (done.getAsBoolean()) {
                return;
            }
            run(10);
        }
        if (!done.getAsBoolean()) {
            fail("not seen within " + maxMs + " ms: " + what);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Gives the work posted by the click 20 ms of looper time before the caller reads the
        // screen.
        run(20);
    }

    static boolean visible(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Scans until the pen is listed: its row. */
    static View scanFor(MainActivity activity, PenStandIn pen) {
        click(activity, R.id.btn_scan);
        ListView list = activity.findViewById(R.id.list_device);
        // Polls for up to 2000 ms. The row is looked up again afterwards because the lambda's
        // result is not kept.
        until("the pen listed", 2000, () -> row(list, pen.address) != null);
        return row(list, pen.address);
    }

    /** Scans, taps the pen's connect button and waits for the debug panel. */
    static void connect(MainActivity activity, PenStandIn pen) {
        scanFor(activity, pen).findViewById(R.id.btn_connect).performClick();
        // The connection counts as done once the debugging layout is visible, with 5000 ms
        // allowed.
        until("connected", 5000, () -> visible(activity, R.id.layout_debugging));
    }

    static View row(ListView list, String address) {
        // populateItems makes the ListView create its rows so getChildCount sees them. Rows are
        // matched on the exact text of txt_mac, and null means the address is not listed.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (address.equals(((android.widget.TextView) row.findViewById(R.id.txt_mac)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (android.widget.Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Reads each toast's text from its shadow's text field by reflection, in the order the
            // toasts were shown.
            texts.add(org.robolectric.util.ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        return texts;
    }

    /** Types into the latest dialog's fields, in order, and presses its positive button. */
    static void answerDialog(String... texts) {
        // Fields are filled in the depth-first order that collect finds them. Fewer texts than
        // fields leave the rest untouched, more texts throw IndexOutOfBoundsException, and no
        // texts just confirms the dialog.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        List<android.widget.EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaves 300 ms for the positive button's work and any toast it shows.
        run(300);
    }

    private static void collect(View view, List<android.widget.EditText> fields) {
        // Stops at an EditText without looking inside it. Other ViewGroups are searched child by
        // child, in order.
        if (view instanceof android.widget.EditText) {
            fields.add((android.widget.EditText) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), fields);
            }
        }
    }
}
