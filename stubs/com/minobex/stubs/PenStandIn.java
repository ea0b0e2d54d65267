/*
 * All of its work, from advertising to answering writes, runs as tasks posted to Robolectric's
 * main looper, so the pen acts only while a test lets that looper run. Tests set and read its
 * public fields directly, and each answer is built from those fields when the command arrives.
 */
package com.minobex.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.minobex.blepenlib.crc.CheckSumCalculator;
import com.minobex.blepenlib.crc.CrcConfig;
import com.minobex.blepenlib.utils.ByteUtils;
import com.minobex.blepenlib.utils.DesUtils;
import com.minobex.blepenlib.utils.KeyUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the pen, a BLE device that is not here. On Robolectric's Bluetooth shadows it
 * advertises, accepts the GATT connection and its writes, and answers each command of the pen
 * protocol (see the project's notes) from its own state, framed with the project's
 * CheckSumCalculator. It sends the handwriting frames of the strokes it is handed, reports when
 * told to, and in boot mode takes a firmware update block by block.
 */
public class PenStandIn {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String DEFAULT_PASSWORD = "123456";
    private static final long REBOOT_MS = 500;
    /** 2018-01-01 00:00 here, from which the pen counts its clock. */
    public static final long EPOCH_2018 = epoch2018();

    public final String name;
    public final String address;
    public int battery = 80;
    public int memory = 12;
    public String softVersion = "2.8.6";
    public String hardVersion = "1.0.0";
    public String syncNum = "TD60300000012345";
    /** The pen's password: the 8 bytes KeyUtils.encrypt makes of it, as hex. */
    public String password = KeyUtils.encrypt(DEFAULT_PASSWORD);
    public int offTime = 30;
    /** 0 stopped, 1 receiving, 2 storage, 3 real-time, 4 hover. */
    public int mode;
    public boolean bootMode;
    public int mtu = 512;
    private int linkMtu = 23;
    /** Refuses each firmware block it is sent. */
    public boolean refuseBlocks;
    /** The page the pen writes on: section, owner, book, page. */
    public int[] page = {1, 2, 3, 4};
    /** The firmware body it received in boot mode. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public final List<String> received = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<int[][]> stored = new ArrayList<>();
    private final byte[][] sentFrames = new byte[32][];
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean advertising;
    private long clockBase;
    private long clockSetAt;
    private byte[] challenge;
    private int frameNum;
    private int strokeNum;
    private int dropAfter = -1;
    private ByteArrayOutputStream block = new ByteArrayOutputStream();
    private byte[] header;

    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            if (advertising && gatt == null) {
                BluetoothAdapter adapter = adapter();
                if (adapter.getBluetoothLeScanner() != null) {
                    for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement());
                    }
                }
            }
            handler.postDelayed(this, 100);
        }
    };

    public PenStandIn(String name, String address) {
        this.name = name;
        this.address = address;
        // the pen's clock starts two hours behind
        writeClock((System.currentTimeMillis() - EPOCH_2018) / 1000 - 7200);
    }

    /** Switches the pen on: it advertises until a connection is made. */
    public PenStandIn start() {
        device = adapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);
        advertising = true;
        handler.post(advertiser);
        return this;
    }

    /** Sets the pen's clock, in seconds since 2018-01-01 00:00. */
    public void writeClock(long seconds) {
        clockBase = seconds;
        clockSetAt = System.currentTimeMillis();
    }

    /** Switches the pen off: it drops its link and stops advertising. */
    public void switchOff() {
        advertising = false;
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
            gatt = null;
        }
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** The pen's clock, in seconds since 2018-01-01 00:00. */
    public long clock() {
        return clockBase + (System.currentTimeMillis() - clockSetAt) / 1000;
    }

    /**
     * Strokes in pen units, each a list of {x, y}: sent at once while the pen is connected and
     * not stopped, else kept in its memory for storage mode.
     */
    public void write(int[][]... strokes) {
        for (int[][] stroke : strokes) {
            if (gatt != null && mode != 0) {
                sendStroke(stroke);
            } else {
                stored.add(stroke);
            }
        }
    }

    /** The frame after the next n frames is lost on the air (the pen keeps it for a resend). */
    public void loseFrameAfter(int n) {
        dropAfter = n;
    }

    /** An active report: 1 started, 4 disconnecting, 5 low battery, 8 storage low. */
    public void report(int code) {
        send(0x9C, code);
    }

    private static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private ScanResult advertisement() {
        byte[] nameBytes = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[5 + nameBytes.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (nameBytes.length + 1);
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        // Every report carries the same RSSI of -50 and, beyond the fixed leading bytes, only the
        // name, whereas a real radio gives a signal strength that varies from report to report.
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
    }

    private void accept(final BluetoothGatt newGatt) {
        if (!advertising || gatt != null) {
            // nobody answers: the attempt times out
            final BluetoothGattCallback caller = shadowOf(newGatt).getGattCallback();
            // A refused attempt fails after 1 s with status 133. Android gives up on an unanswered
            // connection only after a much longer timeout of its own, so tests see the failure far
            // sooner here.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    caller.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            }, 1000);
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyCharacteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                    gatt = null;
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int requested, int status) {
                linkMtu = Math.min(requested, mtu);
                app.onMtuChanged(g, linkMtu, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] frame = characteristic.getValue().clone();
                if (frame.length > linkMtu - 3) {
                    // a write has to fit in one packet of the link
                    app.onCharacteristicWrite(g, characteristic, BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH);
                    return;
                }
                app.onCharacteristicWrite(g, characteristic, status);
                receive(frame);
            }
        });
        gatt = newGatt;
        mode = 0;
        linkMtu = 23;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shadowOf(newGatt).notifyConnection(address);
            }
        }, 20);
    }

    /** The pen drops the link, restarts and advertises again. */
    private void restart(final boolean toBootMode) {
        advertising = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gatt != null) {
                    shadowOf(gatt).notifyDisconnection(address);
                    gatt = null;
                }
                bootMode = toBootMode;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        advertising = true;
                    }
                }, REBOOT_MS);
            }
        }, 50);
    }

    private void receive(byte[] frame) {
        received.add(ByteUtils.bytesToHex(frame));
        if (frame.length < 4 || frame[0] != 0x02 || crc(frame, frame.length - 1) != (frame[frame.length - 1] & 0xFF)) {
            return;
        }
        byte[] p = Arrays.copyOfRange(frame, 3, frame.length - 1);
        switch (frame[1] & 0xFF) {
            case 0x00:
                send(0x80);
                restart(true);
                break;
            case 0x02:
            case 0x42:
                block.write(p, 1, p.length - 1);
                if ((frame[1] & 0xFF) == 0x42) {
                    endBlock();
                }
                break;
            case 0x03:
                send(0x83, 0x06);
                if (header != null) {
                    softVersion = (header[1] & 0xFF) + "." + ((header[0] >> 4) & 0x0F) + "." + (header[0] & 0x0F);
                }
                restart(false);
                break;
            case 0x08:
                send(0x88, bootMode ? 1 : 2);
                break;
            case 0x10:
                if (p.length == 0) {
                    mode = 4;
                }
                send(0x90, 0);
                break;
            case 0x11:
                password(p);
                break;
            case 0x12:
                mode = p[0];
                send(0x92, 0);
                if (mode == 2) {
                    for (int[][] stroke : stored) {
                        sendStroke(stroke);
                    }
                    stored.clear();
                }
                break;
            case 0x14:
                send(0x94, syncNum.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x15:
                send(0x95, le(clock(), 4));
                break;
            case 0x16:
                writeClock(value(p, 0, 4));
                send(0x96, 0);
                break;
            case 0x17:
                send(0x97, mode);
                break;
            case 0x18:
                send(0x98, info());
                break;
            case 0x1A:
                long minutes = value(p, 0, 2);
                if (minutes <= 360) {
                    offTime = (int) minutes;
                }
                send(0x9A, minutes <= 360 ? 0 : 2);
                break;
            case 0x1B:
                send(0x9B, le(offTime, 2));
                break;
            case 0x1F:
                for (int i = 1; i < p.length; i++) {
                    byte[] lost = sentFrames[p[i] & 0x1F];
                    if (lost != null) {
                        notifyApp(lost);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void password(byte[] p) {
        switch (p[0]) {
            case 0x13:
                send(0x91, 0x13, mode);
                break;
            case 0x08:
                if (p[1] == 0x00) {
                    challenge = new byte[8];
                    new SecureRandom().nextBytes(challenge);
                    byte[] key = ByteUtils.hexToBytes(KeyUtils.deriveKey(password, syncNum));
                    send(0x91, concat(new byte[] {0x08, 0x00}, DesUtils.encrypt(challenge, key)));
                } else {
                    boolean verified = challenge != null && Arrays.equals(challenge, Arrays.copyOfRange(p, 2, 10));
                    send(0x91, 0x08, 0x01, verified ? 0 : 1);
                }
                break;
            case 0x09: {
                byte[] plain = DesUtils.decrypt(Arrays.copyOfRange(p, 1, 9), ByteUtils.hexToBytes(KeyUtils.getDefaultKey()));
                boolean ok = crc32(plain) == value(p, 9, 4);
                if (ok) {
                    password = ByteUtils.bytesToHex(plain);
                }
                send(0x91, 0x09, ok ? 0 : 1);
                break;
            }
            case 0x0A: {
                byte[] packed = Arrays.copyOfRange(p, 1, 5);
                byte[] sha = ByteUtils.hexToBytes(KeyUtils.sha256Hex(syncNum));
                byte[] key = new byte[24];
                int index = 0;
                for (int i = 0; i < 32 && index < 16; i++) {
                    // bit 31 - i of the packed values chooses byte i of the hash
                    int bit = 31 - i;
                    if ((packed[bit / 8] & (0x80 >> (bit % 8))) != 0) {
                        key[index++] = sha[i];
                    }
                }
                System.arraycopy(key, 0, key, 16, 8);
                byte[] plain = DesUtils.decrypt(Arrays.copyOfRange(p, 5, 13), key);
                boolean ok = index == 16 && Arrays.equals(packed, Arrays.copyOf(plain, 4))
                        && crc32(packed) == value(plain, 4, 4);
                if (ok) {
                    password = KeyUtils.encrypt(DEFAULT_PASSWORD);
                }
                send(0x91, 0x0A, ok ? 0 : 1);
                break;
            }
            default:
                break;
        }
    }

    private void endBlock() {
        byte[] data = block.toByteArray();
        block = new ByteArrayOutputStream();
        send(0xC2, 0x85);
        if (refuseBlocks) {
            send(0x82, 0x0F);
            return;
        }
        if (data[0] == 0x05) {
            header = Arrays.copyOfRange(data, 1, data.length);
        } else {
            firmware.write(data, 1, data.length - 1);
        }
        send(0x82, 0x06);
    }

    private byte[] info() {
        String[] soft = softVersion.split("\\.");
        String[] hard = hardVersion.split("\\.");
        return concat(new byte[] {(byte) battery, (byte) memory}, le(8L * storedRecords(), 4), new byte[] {
                (byte) (Integer.parseInt(soft[1]) << 4 | Integer.parseInt(soft[2])), (byte) Integer.parseInt(soft[0]),
                (byte) (Integer.parseInt(hard[1]) << 4 | Integer.parseInt(hard[2])), (byte) Integer.parseInt(hard[0])});
    }

    /** Each stroke is sent as its start, page and end records and one record a point. */
    private int storedRecords() {
        int records = 0;
        for (int[][] stroke : stored) {
            records += stroke.length + 3;
        }
        return records;
    }

    private void sendStroke(int[][] stroke) {
        strokeNum++;
        int[] pg = page;
        frame(0x9F, concat(new byte[] {1, (byte) strokeNum, 0, 0}, le(clock(), 4)));
        frame(0x9F, new byte[] {3, (byte) pg[3], (byte) ((pg[2] & 0x0F) << 4 | (pg[3] >> 8 & 0x0F)),
                (byte) (pg[2] >> 4), (byte) pg[1], (byte) (pg[1] >> 8 & 0x0F), (byte) pg[0], (byte) (pg[0] >> 8 & 0x0F)});
        int force = 300;
        for (int[] point : stroke) {
            frame(0x9F, new byte[] {4, (byte) force, (byte) ((force >> 8) & 0x03 | 2 << 2),
                    (byte) point[0], (byte) (point[0] >> 8), (byte) point[1], (byte) (point[1] >> 8)});
        }
        // the stroke's last frame asks the app to check for lost frames
        frame(0xDF, new byte[] {7, 0, 0, 0, 0, 0});
    }

    /** One handwriting frame; the first byte of the payload carries the frame number on top. */
    private void frame(int command, byte[] payload) {
        payload[0] |= (byte) (frameNum << 3);
        byte[] frame = framed(command, payload);
        sentFrames[frameNum] = command == 0xDF ? framed(0x9F, payload) : frame;
        frameNum = (frameNum + 1) % 32;
        if (dropAfter-- == 0) {
            return;
        }
        notifyApp(frame);
    }

    private void send(int command, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        send(command, bytes);
    }

    private void send(int command, byte[] payload) {
        notifyApp(framed(command, payload));
    }

    private void notifyApp(final byte[] frame) {
        final BluetoothGatt target = gatt;
        if (target == null) {
            return;
        }
        // Frames reach the app 5 ms later on the main looper, whereas Android calls
        // BluetoothGattCallback on a binder thread. A frame is also dropped here if the link it
        // was sent on has since closed or been replaced.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gatt == target) {
                    app.onCharacteristicChanged(target, notifyCharacteristic, frame);
                }
            }
        }, 5);
    }

    private static byte[] framed(int command, byte[] payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = 0x02;
        frame[1] = (byte) command;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[frame.length - 1] = (byte) crc(frame, frame.length - 1);
        return frame;
    }

    private static int crc(byte[] data, int length) {
        return (int) new CheckSumCalculator(CrcConfig.config).calculate(data, 0, length);
    }

    private static long epoch2018() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA).parse("2018-01-01 00:00:00 000").getTime();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    private static byte[] le(long value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    private static long value(byte[] bytes, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = value << 8 | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
