/*
 * Singleton BLE layer: writeBytes stores the application context and the adapter, which connect
 * and startScan need, startScan runs one timed LE scan at a time, and connect opens one GATT
 * connection per device address, held in a Link that is also the connection's
 * BluetoothGattCallback. A connection counts as connected only after service discovery succeeds
 * and an MTU request ends or cannot start; then onConnected fires, and enableNotify and write can
 * find characteristics by service and characteristic UUID strings. GATT events arrive on binder
 * threads and are passed on through the main-looper handler. links, scanCallback, scanResults and
 * mtu are read and changed both by the public methods and by the Link callbacks.
 */
package com.minobex.blepenlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.minobex.blepenlib.callback.GattCallback;
import com.minobex.blepenlib.callback.NotifyCallback;
import com.minobex.blepenlib.callback.ScanCallback;
import com.minobex.blepenlib.callback.WriteCallback;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.exception.BleException;
import com.minobex.blepenlib.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's context and its BLE layer: scanning, GATT connections, notifications and writes.
 * Every callback reaches its caller on the main thread.
 */
public class AppEnv {
    /**
     * Scan length in milliseconds; when it ends, scanTimeout calls finishScan.
     */
    private static final long SCAN_TIME = 10000;
    /**
     * Requested once discovery succeeds; the device may grant less.
     */
    private static final int MAX_MTU = 512;
    /**
     * The standard Client Characteristic Configuration descriptor, written to switch notifications
     * on.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static AppEnv instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Connections by device address. */
    private final Map<String, Link> links = new HashMap<>();
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * 23 is BLE's default ATT MTU; it is a single field for all links, so the last successful
     * negotiation on any link sets it.
     */
    private int mtu = 23;

    private ScanCallback scanCallback;
    private android.bluetooth.le.ScanCallback leScanCallback;
    private List<BleDevice> scanResults;
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            finishScan();
        }
    };

    /**
     * Created on first use; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized AppEnv getInstance() {
        if (instance == null) {
            instance = new AppEnv();
        }
        return instance;
    }

    /** The SDK's start: keeps the context, takes the Bluetooth adapter and checks the licence. */
    public boolean writeBytes(Context context, byte[] licence) {
        // Keeping the application context rather than the caller's avoids tying an Activity to the
        // singleton's lifetime.
        this.context = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        // The licence is checked only when an adapter exists; context and adapter are stored even
        // when the result is false.
        return bluetoothAdapter != null && verifyLicence(licence);
    }

    /**
     * The open platform signs each app's licence with its own key, which this project does not
     * hold: no licence can be verified here, so every one is refused.
     */
    private boolean verifyLicence(byte[] licence) {
        LogUtils.log("licence refused: the platform's key is not available");
        return false;
    }

    public Context getContext() {
        return context;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public int getMtu() {
        return mtu;
    }

    public void setLogEnabled(boolean enabled) {
        LogUtils.setEnabled(enabled);
    }

    public void startScan(final ScanCallback callback) {
        // Starting a scan ends a running one first, and that scan's callback still gets
        // onScanFinished with what it found.
        if (scanCallback != null) {
            finishScan();
        }
        // A disabled adapter is treated like a missing one, so the scan reports failure instead of
        // starting.
        final BluetoothLeScanner scanner = bluetoothAdapter == null || !bluetoothAdapter.isEnabled()
                ? null : bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            // a scan that can't start ends at once
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanStarted(false);
                    callback.onScanFinished(new ArrayList<BleDevice>());
                }
            });
            return;
        }
        scanCallback = callback;
        scanResults = new ArrayList<>();
        // The local copy ties this scan's result tasks to its own list, even after a later scan
        // replaces scanResults.
        final List<BleDevice> results = scanResults;
        leScanCallback = new android.bluetooth.le.ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread: results posted after this scan finished or
                        // was replaced are dropped.
                        if (scanCallback != callback) {
                            return;
                        }
                        byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                        BleDevice device = new BleDevice(result.getDevice(), result.getRssi(), record,
                                result.getTimestampNanos());
                        // onLeScan fires for every advertisement, onScanned only for an address's
                        // first; three advertisements from one pen give three onLeScan calls, one
                        // onScanned and one list entry.
                        callback.onLeScan(device);
                        for (BleDevice found : results) {
                            if (found.getAddress().equals(device.getAddress())) {
                                return;
                            }
                        }
                        results.add(device);
                        callback.onScanned(device);
                    }
                });
            }
        };
        // Posted before startScan, so the handler runs it ahead of any result the scan posts.
        post(new Runnable() {
            @Override
            public void run() {
                callback.onScanStarted(true);
            }
        });
        scanner.startScan(leScanCallback);
        handler.postDelayed(scanTimeout, SCAN_TIME);
    }

    private void finishScan() {
        // Removing the timeout keeps an earlier scan's pending timeout from ending a later scan
        // early.
        handler.removeCallbacks(scanTimeout);
        final ScanCallback callback = scanCallback;
        final List<BleDevice> results = scanResults;
        // With no scan running this is a no-op, so disconnectAll and repeated calls are harmless.
        if (callback == null) {
            return;
        }
        // Cleared before anything is posted, so the guard in onScanResult drops results that are
        // still queued.
        scanCallback = null;
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(leScanCallback);
        }
        post(new Runnable() {
            @Override
            public void run() {
                // The callback receives the same list this scan filled.
                callback.onScanFinished(results);
            }
        });
    }

    public void connect(BleDevice device, GattCallback callback) {
        if (isConnected(device)) {
            // one connection a pen: its callbacks stay with the connection that was made
            LogUtils.log("already connected: " + device.getAddress());
            return;
        }
        // A link that is not connected, such as one still connecting, is closed and replaced by
        // the new attempt.
        Link old = links.remove(device.getAddress());
        if (old != null) {
            old.gatt.close();
        }
        // Unlike the other callbacks, this runs at once on the caller's thread.
        callback.onStartConnect();
        Link link = new Link(device, callback);
        // The link is in the map before connectGatt, so a failure that removes it finds it there.
        links.put(device.getAddress(), link);
        link.gatt = device.getDevice().connectGatt(context, false, link);
    }

    public void enableNotify(BleDevice device, String service, String characteristic, final NotifyCallback callback) {
        Link link = linkOf(device);
        // Only a link past ready() is used; an unknown service or characteristic gives null, and a
        // malformed UUID string makes UUID.fromString throw IllegalArgumentException.
        BluetoothGattCharacteristic c = link == null || !link.connected ? null : link.characteristic(service, characteristic);
        BluetoothGattDescriptor descriptor = c == null ? null : c.getDescriptor(CLIENT_CONFIG);
        // Both steps are needed: the local flag lets the characteristic's notifications reach
        // onCharacteristicChanged, and the descriptor write turns them on at the device.
        if (descriptor == null || !link.gatt.setCharacteristicNotification(c, true)) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onNotifyFailure(new BleException("notification not available"));
                }
            });
            return;
        }
        // Each link keeps a single notify callback, so a later enableNotify replaces it, and
        // notifications from every characteristic go to it.
        link.notifyCallback = callback;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        link.gatt.writeDescriptor(descriptor);
    }

    public void write(BleDevice device, String service, String characteristic, byte[] data, final WriteCallback callback) {
        Link link = linkOf(device);
        BluetoothGattCharacteristic c = link == null || !link.connected ? null : link.characteristic(service, characteristic);
        if (c != null) {
            // One write is tracked per link; a second write before the first completes replaces
            // its callback and data.
            link.writeCallback = callback;
            link.written = data;
            c.setValue(data);
            // When the write starts, its result arrives in onCharacteristicWrite; when it cannot
            // start, control falls through to the failure post.
            if (link.gatt.writeCharacteristic(c)) {
                return;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                // A null callback is accepted and the failure is then not reported.
                if (callback != null) {
                    callback.onWriteFailure(new BleException("write failed"));
                }
            }
        });
    }

    public void disconnect(BleDevice device) {
        Link link = linkOf(device);
        if (link != null) {
            // Marks the disconnect as requested by the app; onDisconnected reports this flag.
            link.active = true;
            // The link stays in links until onConnectionStateChange reports the disconnect.
            link.gatt.disconnect();
        }
    }

    /** Drops every connection and ends a running scan. */
    public void disconnectAll() {
        finishScan();
        // A copy is iterated because Link callbacks remove entries from links on another thread.
        for (Link link : new ArrayList<>(links.values())) {
            disconnect(link.device);
        }
    }

    public List<BleDevice> getConnectedDevices() {
        List<BleDevice> devices = new ArrayList<>();
        // Links still connecting are left out, since connected is set only by ready().
        for (Link link : links.values()) {
            if (link.connected) {
                devices.add(link.device);
            }
        }
        return devices;
    }

    public boolean isConnected(BleDevice device) {
        return getConnectionState(device) == BluetoothProfile.STATE_CONNECTED;
    }

    public int getConnectionState(BleDevice device) {
        Link link = linkOf(device);
        // Only two values come back, STATE_CONNECTED or 0, which equals STATE_DISCONNECTED, so a
        // connecting link reads as disconnected.
        return link != null && link.connected ? BluetoothProfile.STATE_CONNECTED : 0;
    }

    private Link linkOf(BleDevice device) {
        // A null device or an unknown address gives null.
        return device == null ? null : links.get(device.getAddress());
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    /** One GATT connection and the callbacks of its caller. */
    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final GattCallback callback;
        BluetoothGatt gatt;
        /**
         * True from ready() until the disconnect arrives.
         */
        boolean connected;
        /**
         * Set only by disconnect, so a drop the app did not request reports false.
         */
        boolean active;
        NotifyCallback notifyCallback;
        WriteCallback writeCallback;
        /**
         * Bytes of the last write, handed back in onWriteSuccess.
         */
        byte[] written;

        Link(BleDevice device, GattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        BluetoothGattCharacteristic characteristic(String service, String characteristic) {
            // Null when the device has no such service or the service has no such characteristic.
            BluetoothGattService s = gatt.getService(UUID.fromString(service));
            return s == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, int newState) {
            // Connecting only starts discovery; connected stays false until ready() runs after the
            // MTU step.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    failed("service discovery did not start");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // connected separates a drop of a ready link from a failure during setup: a link
                // that drops during discovery gets onConnectFail, not onDisconnected.
                if (connected) {
                    gatt.close();
                    // Removed so that a later connect to this address starts a fresh link.
                    links.remove(device.getAddress());
                    connected = false;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDisconnected(active, device);
                        }
                    });
                } else {
                    failed("connection failed, status " + status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // The disconnect comes back as STATE_DISCONNECTED while connected is still false,
                // so the caller gets onConnectFail.
                gatt.disconnect();
            } else if (!gatt.requestMtu(MAX_MTU)) {
                ready();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int newMtu, int status) {
            // A failed negotiation keeps the previous mtu but still makes the link ready.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtu = newMtu;
            }
            ready();
        }

        private void ready() {
            connected = true;
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnected(device);
                }
            });
        }

        private void failed(final String description) {
            // A link removes only itself, so a newer link that replaced it under the same address
            // stays.
            if (links.get(device.getAddress()) == this) {
                links.remove(device.getAddress());
            }
            gatt.close();
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectFail(device, new BleException(description));
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            final NotifyCallback notify = notifyCallback;
            post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        notify.onNotifySuccess();
                    } else {
                        notify.onNotifyFailure(new BleException("notification not enabled, status " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            final WriteCallback write = writeCallback;
            final byte[] data = written;
            post(new Runnable() {
                @Override
                public void run() {
                    // A write started with a null callback completes without a report.
                    if (write == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Reported as packet 1 of 1, with the bytes that were passed to write.
                        write.onWriteSuccess(1, 1, data);
                    } else {
                        write.onWriteFailure(new BleException("write failed, status " + status));
                    }
                }
            });
        }

        /**
         * Newer platforms pass the value as an argument; older ones call the two-argument form
         * below, which reads it from the characteristic.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            notified(value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            notified(characteristic.getValue());
        }

        private void notified(byte[] value) {
            final NotifyCallback notify = notifyCallback;
            // The copy fixes the value at this notification, since the characteristic's value can
            // change before the posted task runs.
            final byte[] data = value.clone();
            post(new Runnable() {
                @Override
                public void run() {
                    // Without an enabled notify callback, notifications are dropped.
                    if (notify != null) {
                        notify.onNotify(data);
                    }
                }
            });
        }
    }
}
