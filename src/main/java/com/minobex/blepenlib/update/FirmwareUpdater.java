/*
 * Checks a server for newer firmware, then turns a downloaded image into checksummed hex frames
 * for sending to the pen. Both checkUpdate and downloadFirmware do their network work on
 * TaskExecutor and report through callbacks on that worker thread. downloadFirmware resets the
 * shared static state: the packets list, the packet size chosen from the MTU, and the sequence
 * counter that numbers frames continuously across header and body. The result is a list of
 * SparseArrays keyed by frame index: the first holds the header frames, and each later one holds
 * the frames of one body block.
 */
package com.minobex.blepenlib.update;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.minobex.blepenlib.AppEnv;
import com.minobex.blepenlib.callback.DownloadCallback;
import com.minobex.blepenlib.callback.FirmwareDownloadCallback;
import com.minobex.blepenlib.crc.CheckSumCalculator;
import com.minobex.blepenlib.crc.CrcConfig;
import com.minobex.blepenlib.utils.ByteUtils;
import com.minobex.blepenlib.utils.LogUtils;
import com.minobex.blepenlib.utils.TaskExecutor;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdater {
    /**
     * Body bytes per block; each block becomes its own SparseArray in packets.
     */
    private static int blockSize = 1912;
    private static int defaultPacketSize = 15;
    private static int fastPacketSize = 250;
    /**
     * Payload bytes per frame, reset by each downloadFirmware call.
     */
    private static int packetSize = defaultPacketSize;
    private static String downloadUrl;
    /**
     * One byte per frame, incremented across header and body; as a Java byte its bit pattern wraps
     * to 0x00 after 256 frames.
     */
    private static byte sequence = 0x00;
    /**
     * Replaced by downloadFirmware before the download starts and filled by prepareFirmware.
     */
    private static ArrayList<SparseArray<String>> packets;

    public static void onUpdated(String version, String syncNum) {
        LogUtils.log("firmware updated: version " + version + ", pen " + syncNum);
    }

    /**
     * Callback codes: 1 with the download URL when an update is offered, 0 when already current,
     * 400 on a null response, bad JSON, a State other than "0" or an empty Site.
     */
    public static void checkUpdate(String url, final DownloadCallback callback) {
        LogUtils.log("check update: URL--->" + url);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String result = HttpHelper.fetchText(url);
                if (result != null) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        // optString yields "" for missing keys, so a response without State falls
                        // into the 400 branch.
                        String state = obj.optString("State");
                        String newFir = obj.optString("NewFir");
                        String msg = "";
                        if (TextUtils.equals(state, "0")) {
                            if (TextUtils.equals(newFir, "0")) {
                                //有新版本可以升级
                                String data = obj.optString("Data");
                                obj = new JSONObject(data);
                                // Kept in the static downloadUrl as well as handed to the
                                // callback.
                                downloadUrl = obj.optString("Site");

                                String version = obj.optString("Version");
                                if (TextUtils.isEmpty(downloadUrl)) {
                                    callback.onResult(400, null, "请检查手机网络状态");
                                    // Returns before the log line, so this failure is not logged.
                                    return;
                                }
                                callback.onResult(1, downloadUrl, "有最新版本发布，版本号:" + version);
                                msg = "checked update: URL--->" + downloadUrl;
                            } else {
                                callback.onResult(0, null, "当前已经是最新版本");
                                msg = "checked update: 当前已经是最新版本";
                            }
                        } else {
                            callback.onResult(400, null, "请检查手机网络状态");
                            msg = "checked update: 请检查手机网络状态";
                        }
                        LogUtils.log(msg);
                    } catch (JSONException e) {
                        callback.onResult(400, null, "请检查手机网络状态");
                        LogUtils.log("checked update: 请检查手机网络状态");
                    }
                } else {
                    // fetchText returned null after a network error; nothing is logged here.
                    callback.onResult(400, null, "请检查手机网络状态");
                }
            }
        });

    }

    /**
     * The callback is always invoked with packets, which stays empty when the URL is empty or the
     * fetch fails.
     */
    public static void downloadFirmware(final String url, final FirmwareDownloadCallback downloadCallback) {
        Log.d("Updater_tag", "downloadAndUnzip: mDownloadUrl--->" + url);
        packets = new ArrayList<>();
        int mtu = AppEnv.getInstance().getMtu();
        // larger packets only when the negotiated size leaves room for them
        packetSize = defaultPacketSize;
        // Example: mtu 258 meets 8 + 250 and selects 250-byte payloads; mtu 185 or 23 keeps 15.
        if (mtu > 23) {
            if (mtu >= 8 + fastPacketSize) {
                packetSize = fastPacketSize;
            }
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(url)) {
                    downloadCallback.onDownloaded(packets);
                    return;
                }
                byte[] bytes = HttpHelper.fetchBytes(url);
                if (bytes != null && bytes.length > 0) {
                    // Header frames start at sequence 0x00 only when bytes arrived; a failed fetch
                    // leaves the counter as it was.
                    sequence = 0x00;
                    prepareFirmware(bytes);
                    Log.d("Updater_tag", "download: bytes.length: " + bytes.length);
                }
                downloadCallback.onDownloaded(packets);
            }
        });
    }

    private static void prepareFirmware(byte[] data) {
        // the first 0x160 bytes hold the header, the body starts one byte before its end
        byte[] headerData = ByteUtils.subBytes(data, 0, 0x160);
        ByteUtils.decode(headerData, true);

        // The length data.length - 0x15f runs to the end of the image; a 10000-byte image gives a
        // 9649-byte body.
        byte[] bodyData = ByteUtils.subBytes(data, 0x15f, data.length - 0x160 + 1);

        // Keeps the last 0x49 (73) bytes of the decoded header, offsets 0x117 to 0x15f, and marks
        // the first with 0x05.
        headerData = ByteUtils.subBytes(headerData, 0x117, 0x49);
        headerData[0] = 0x05;
        buildHeaderPackets(headerData);
        buildBodyPackets(bodyData);
    }

    /**
     * Frame layout in hex: "02", then "02" for a middle frame or "42" for the last, the payload
     * length plus one, the sequence byte, the payload and a checksum. With 15-byte packets the 73
     * header bytes give 5 frames (four of 15, last of 13, sequence 0x00 to 0x04); with 250 they
     * give one final frame of 73.
     */
    private static void buildHeaderPackets(byte[] headerData) {
        int len = headerData.length;
        int remain = len % packetSize;
        int count = remain == 0 ? len / packetSize : len / packetSize + 1;

        String packet;
        SparseArray<String> packetData = new SparseArray<>();

        for (int i = 0; i < count; i++) {
            byte[] payload;
            String head, frameDataLength;

            // If the length were an exact multiple of packetSize, remain would be 0 and this last
            // frame would carry no payload.
            if (i == (count - 1)) {
                payload = ByteUtils.subBytes(headerData, packetSize * i, remain);
                frameDataLength = ByteUtils.intToHex(remain + 1);
                head = "0242" + frameDataLength + ByteUtils.byteToHex(sequence++);
            } else {
                payload = ByteUtils.subBytes(headerData, packetSize * i, packetSize);
                frameDataLength = Integer.toHexString(packetSize + 1);
                head = "0202" + frameDataLength + ByteUtils.byteToHex(sequence++);
            }
            String content = head + ByteUtils.bytesToHex(payload);
            byte[] data = ByteUtils.hexToBytes(content);
            // The checksum covers every frame byte before it; single-digit results are padded to
            // two hex digits.
            String crcStr = Long.toHexString(new CheckSumCalculator(CrcConfig.config).calculate(data, 0, data.length));
            if (crcStr.length() == 1) {
                crcStr = "0" + crcStr;
            }
            packet = content + crcStr;
            packetData.put(i, packet);
        }
        packets.add(packetData);
    }

    /**
     * Every block except the last takes blockSize + 1 bytes starting at i * 1912, and each block
     * starts with a 0x06 marker. Example: a 9649-byte body gives 5 full blocks and a final block
     * of 89 bytes. With 15-byte packets a full 1913-byte block gives 128 frames, the last carrying
     * 8 bytes; with 250 it gives 8 frames, the last carrying 163.
     */
    private static void buildBodyPackets(byte[] bodyData) {
        int len = bodyData.length;
        int remain = len % blockSize;
        int count = remain == 0 ? len / blockSize : len / blockSize + 1;

        byte[] data;
        int times, rem;
        String frameDataLength, packet;
        for (int i = 0; i < count; i++) {
            SparseArray<String> packetData;
            if (i == (count - 1)) {
                // When the body divides evenly, the final block takes a full 1912 bytes rather
                // than 0.
                data = ByteUtils.subBytes(bodyData, blockSize * i, remain == 0 ? blockSize : remain);
                data[0] = 0x06;
                // the last block always gets one more, possibly empty, packet
                times = data.length / packetSize + 1;
                // Example: an 89-byte final block with 15-byte packets gives times 6 and rem 14,
                // so the last frame carries 14 bytes.
                rem = data.length % packetSize;
                packetData = new SparseArray<>();
                for (int j = 0; j < times; j++) {
                    if (j == (times - 1)) {
                        byte[] contentByteValue = ByteUtils.subBytes(data, packetSize * j, rem);
                        // Empty when the block length is an exact multiple of packetSize; the
                        // frame is then header plus checksum, with length field 1.
                        if (contentByteValue.length < 1) {
                            frameDataLength = ByteUtils.intToHex(rem + 1);
                            packet = "0242" + frameDataLength + ByteUtils.byteToHex(sequence++);
                        } else {
                            frameDataLength = ByteUtils.intToHex(rem + 1);
                            packet = "0242" + frameDataLength + ByteUtils.byteToHex(sequence++) + ByteUtils.bytesToHex(contentByteValue);
                        }
                    } else {
                        byte[] contentByteValue = ByteUtils.subBytes(data, packetSize * j, packetSize);
                        frameDataLength = Integer.toHexString(packetSize + 1);
                        packet = "0202" + frameDataLength + ByteUtils.byteToHex(sequence++) + ByteUtils.bytesToHex(contentByteValue);
                    }

                    byte[] checkByteValue = ByteUtils.hexToBytes(packet);
                    String crcBody = Long.toHexString(new CheckSumCalculator(CrcConfig.config).calculate(checkByteValue, 0, checkByteValue.length));
                    if (crcBody.length() == 1) {
                        crcBody = "0" + crcBody;
                    }
                    packet = packet + crcBody;
                    packetData.put(j, packet);
                }
                packets.add(packetData);
            } else {
                // each full block overlaps the next by one byte, which is overwritten with 0x06
                data = ByteUtils.subBytes(bodyData, blockSize * i, blockSize + 1);
                data[0] = 0x06;
                // Ceiling division, so a partial tail gets its own frame.
                times = data.length % packetSize == 0 ? data.length / packetSize : data.length / packetSize + 1;
                rem = data.length % packetSize;
                packetData = new SparseArray<>();

                for (int j = 0; j < times; j++) {
                    byte[] contentByteValue;
                    if (j == (times - 1)) {
                        //最后一包
                        contentByteValue = ByteUtils.subBytes(data, packetSize * j, rem);
                        frameDataLength = ByteUtils.intToHex(rem + 1);
                        packet = "0242" + frameDataLength + ByteUtils.byteToHex(sequence++);
                    } else {
                        contentByteValue = ByteUtils.subBytes(data, packetSize * j, packetSize);
                        frameDataLength = Integer.toHexString(packetSize + 1);
                        packet = "0202" + frameDataLength + ByteUtils.byteToHex(sequence++);
                    }
                    // Payload is appended before the checksum so the checksum covers it.
                    packet += ByteUtils.bytesToHex(contentByteValue);

                    byte[] checkByteValue = ByteUtils.hexToBytes(packet);
                    String crcBody = Long.toHexString(new CheckSumCalculator(CrcConfig.config).calculate(checkByteValue, 0, checkByteValue.length));
                    if (crcBody.length() == 1) {
                        crcBody = "0" + crcBody;
                    }
                    packet = packet + crcBody;
                    packetData.put(j, packet);
                }
                packets.add(packetData);
            }
        }
    }
}
