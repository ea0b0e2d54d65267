/*
 * Drives a Bluetooth LE pen as a singleton, exchanging frames made of 0x02, a command byte, a
 * payload length, the payload and a checksum byte. Outgoing frames pass through PenMessageHandler
 * on the main looper. Plain writes go into commandQueue; frames that need an answer go into
 * responseQueue, whose head waits for a reply carrying its command plus 0x80 and is re-sent after
 * each 2 s timeout until then. Notifications enter handleBleData, which checks the checksum,
 * matches replies and dispatches on the command byte to coordinate, status, password and firmware
 * handlers. openPenStream must run first, because its connection reaches initPenStream, which
 * creates the queues and enables notifications.
 */
package com.minobex.blepenlib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.minobex.blepenlib.callback.ChangePasswordCallback;
import com.minobex.blepenlib.callback.CoordModeCallback;
import com.minobex.blepenlib.callback.DownloadCallback;
import com.minobex.blepenlib.callback.FirmwareDownloadCallback;
import com.minobex.blepenlib.callback.GattCallback;
import com.minobex.blepenlib.callback.NotifyCallback;
import com.minobex.blepenlib.callback.OffTimeCallback;
import com.minobex.blepenlib.callback.PenStreamCallback;
import com.minobex.blepenlib.callback.RenameCallback;
import com.minobex.blepenlib.callback.ResetPasswordCallback;
import com.minobex.blepenlib.callback.ScanCallback;
import com.minobex.blepenlib.callback.UpdateCallback;
import com.minobex.blepenlib.callback.VerifyPasswordCallback;
import com.minobex.blepenlib.callback.WriteCallback;
import com.minobex.blepenlib.crc.CheckSumCalculator;
import com.minobex.blepenlib.crc.CrcConfig;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.data.CoordinateInfo;
import com.minobex.blepenlib.exception.BleException;
import com.minobex.blepenlib.update.FirmwareUpdater;
import com.minobex.blepenlib.utils.ByteUtils;
import com.minobex.blepenlib.utils.DesUtils;
import com.minobex.blepenlib.utils.KeyUtils;
import com.minobex.blepenlib.utils.LogUtils;
import com.minobex.blepenlib.utils.PrefsUtils;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.CRC32;

public class BlePenStreamManager {
	/**
	 * Coordinate packages that arrived ahead of expectAnalyzeNum while losses were outstanding.
	 * Only the head is checked when draining, so they are released in arrival order.
	 */
	private ConcurrentLinkedQueue<byte[]> dataQueue;
	/**
	 * Package numbers (0 to 31) detected as missing. While it is non-empty, parsing waits for
	 * expectAnalyzeNum, and its size plus one becomes the payload length of the resend request.
	 */
	private ConcurrentLinkedQueue<Integer> lostNumQueue;
	/**
	 * Reloaded from preferences in handleIapResponse and only used in a log line.
	 */
	private String deviceKey;
	private String deviceMac;
	/**
	 * commandQueue holds frames written without waiting for a reply and is advanced by
	 * onWriteSuccess. responseQueue holds frames that need a reply and is advanced in
	 * handleBleData when the matching response arrives. Both stay null until initPenStream runs.
	 */
	private LinkedList<String> commandQueue,responseQueue;

	private ConcurrentLinkedQueue<Integer> expectQueue;
	private BleDevice bleDevice;
	/**
	 * Set by stopRealtime and cleared by a 0x92 reply. While it is set, loss tracking, offline
	 * byte counting and the pen-down code 0 are all skipped.
	 */
	private boolean realtimeStopped;
	/**
	 * True from notification setup until the next 0x88 reply. That reply then reports the boot
	 * state through onEvent instead of starting or ending a firmware write.
	 */
	private boolean reconnecting;
	private int strokeNum;
	private String softVersion;
	private String hardVersion;
	private String penSyncNum;
	private String penId;
	private String passwordKey;
	private boolean updating=false;
	/**
	 * Expected size of stored data for the current offline transfer. It is copied from
	 * offlineDataLength when receive or storage mode is confirmed, and zero disables byte
	 * counting.
	 */
	private int offlineDataAllSize;
	private int offlineDataLength;
	/**
	 * Milliseconds of the latest parsed item. Pen-down records set it absolutely, and later points
	 * and errors add steps of 4 ms.
	 */
	private long timestamp;
	/**
	 * Set on each notification setup so that only the first 0x98 reply after it runs the version
	 * event check.
	 */
	private boolean versionCheckPending;
	/**
	 * Grows by 8 for each record or extra point parsed during an offline transfer.
	 */
	private int offlineDataCurrentSize;
	private boolean offlineDataValid;
	/**
	 * Set when a reply matches the head of responseQueue. The case 0 timeout re-sends the head
	 * only while this is false.
	 */
	private boolean ackReceived;
	/**
	 * Head of responseQueue when the latest reply came in. A 0x90 or 0x92 reply uses it to tell
	 * which request it confirmed.
	 */
	private String lastCommand;
	/**
	 * Last absolute position and force. Relative-move records and repeat events build on these
	 * values.
	 */
	private int penX;
	private int penY;
	private int forceValue;
	/**
	 * Number of the last coordinate package accepted, 0 to 31, or -1 when none has been seen since
	 * the stream was reset.
	 */
	private int packageNum = -1;
	/**
	 * Set when a 0x88 reply reports state 1 and cleared by state 2. While it is true, case 7 of
	 * the handler drops most reply-tracked commands instead of writing them.
	 */
	private boolean receiving=false;
	/**
	 * Package number that must be parsed next while lostNumQueue is non-empty. It wraps modulo 32.
	 */
	private int expectAnalyzeNum;
	/**
	 * Timeouts of frames with command byte 0x42. It is reset when such a frame is queued, and the
	 * fifth timeout ends the update.
	 */
	private int resendCount;
	private int expectNum;
	/**
	 * Firmware image from FirmwareUpdater. Each entry is one block of hex frames, written in full
	 * before the pen confirms it with a 0x82 reply.
	 */
	private ArrayList<SparseArray<String>> packageList;
	private NotifyCallback notifyCallback;
	private GattCallback gattCallback;
	private WriteCallback writeCallback;
	private UpdateCallback updateCallback;
	private VerifyPasswordCallback verifyPasswordCallback;
	private ChangePasswordCallback changePasswordCallback;
	private ResetPasswordCallback resetPasswordCallback;
	private PenStreamCallback streamCallback;
	private RenameCallback renameCallback;
	private OffTimeCallback offTimeCallback;
	private CoordModeCallback coordModeCallback;

	private PenMessageHandler handler;
	/**
	 * Whether a pen-down has been emitted for the current stroke. Point records report code 0 only
	 * while it is false, and a stroke-end record clears it.
	 */
	private boolean keyFlag=false;
	private static BlePenStreamManager instance = new BlePenStreamManager();
	private int packageCount=0;
	/**
	 * Mode tag copied into each CoordinateInfo. Values 0 to 3 come from the frame a 0x92 reply
	 * confirms, and 4 comes from a 0x90 reply to the hover frame.
	 */
	private int receiveMode = 0;
	/**
	 * Parses the reference instant that all pen times count from. SimpleDateFormat uses the
	 * default time zone, so pen seconds are read against local time.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
	/**
	 * Seeded by each pen-down record and updated by each stroke-end record from its 2-byte
	 * checksum, keeping only the low 8 bits.
	 */
	private int checksumByte = -1;
	/**
	 * Index of the firmware block being written. It moves past the last index once the reboot
	 * frame is sent.
	 */
	private int packageCurrentItem;
	/**
	 * Counts failed boot-mode reconnects; more than 2 ends the update. It is forced to 100 when
	 * block writing starts, so every later check of that limit passes.
	 */
	private int reconnectCount=0;
	/**
	 * True while the pen is believed to be in its boot loader. It changes the 0x98 report and the
	 * retry paths of the reconnect logic.
	 */
	private boolean inBootMode=false;

	private BlePenStreamManager() {
		// Binding the handler to the main looper makes every queue step, retry timer and delayed
		// disconnect run on the main thread.
		handler = new PenMessageHandler(Looper.getMainLooper());
	}
	/**
	 * The instance is created eagerly, so the null check only matters if the field is ever
	 * cleared.
	 */
	public static BlePenStreamManager getInstance() {
		synchronized (BlePenStreamManager.class) {
			if (instance == null) instance = new BlePenStreamManager();
		}
		return instance;
	}
	/**
	 * Posts every frame of one block as what-1 messages, so they pass through commandQueue one
	 * write at a time in index order. Progress is 100*item/total; for example, block 3 of 12 gives
	 * 25.
	 */
	private void writePackage(int packageCurrentItem){
		if(packageList!=null&&packageList.size()>0){
			int totalSize=packageList.size();
			updateCallback.onProgress(3,"3、写入固件信息:"+packageCurrentItem+"/"+totalSize,100*packageCurrentItem/totalSize);
			LogUtils.log("3、写入固件信息:"+packageCurrentItem+"/"+totalSize);
			SparseArray<String> packArray=packageList.get(packageCurrentItem);
			if(packArray!=null){
				int size = packArray.size();
				for(int i=0;i<size;i++){
					String text = packArray.get(i);
					Message message = Message.obtain();
					message.what=1;
					message.obj=text;
					if(handler!=null){
						handler.sendMessageDelayed(message,1);
					}
				}
			}
		}
	}
	/**
	 * Entry point for every notification. The trailing byte must equal the checksum of all earlier
	 * bytes, or the frame is dropped. Reply matching runs first, and the frame is then dispatched
	 * on its command byte whether or not it matched.
	 */
	private  synchronized void   handleBleData(byte[] penData){
		if(penData==null||penData.length<2){
			LogUtils.log("ignore handleBLEData penData.length < 2");
			return;
		}
		long penDataCrc=new CheckSumCalculator(CrcConfig.config).calculate(penData, 0, penData.length-1);
		int penDataCrcSrc=penData[penData.length-1]&0xFF;
		if(penDataCrcSrc!=penDataCrc){
			LogUtils.log("ignore handleBLEData: crc-->"+penDataCrc+"         srcCrc-->"+penDataCrcSrc);
			return;
		}
		int command=penData[1]&0xFF;
		if(responseQueue!=null&&responseQueue.size()>0) {
			lastCommand = responseQueue.getFirst();
			// The queued hex string carries its command byte in characters 2 and 3. For example, a
			// queued 0218007C expects a 0x98 reply.
			if (command - 0x80 == Integer.parseInt(lastCommand.substring(2, 4), 16)) {
				ackReceived = true;
				// Cancels the 2 s timeout that case 7 armed for this head, so it is not written
				// again.
				handler.removeMessages(0);
				responseQueue.remove();
				// The next waiting frame is written only after the previous one is answered, so at
				// most one reply-tracked frame is in flight.
				if(responseQueue!=null&&responseQueue.size()>0) {
					String nextCommand = responseQueue.getFirst();
					Message message = Message.obtain();
					message.what = 7;
					message.obj = nextCommand;
					handler.sendMessageDelayed(message,1);
				}
			}else{
				// A reply for some other command leaves the head waiting, and its timer will send
				// it again.
				ackReceived=false;
			}
		}
		switch (command){
			case 0x80:
				handleIapResponse(penData);
				break;
			case 0x88:
				handleAppLocation(penData);
				break;
			case 0x9F:
			case 0xDF:
				handleCoordDataV2(penData);
				break;
			case 0xC2:
				handleExpectResend(penData);
				break;
			case 0x82:
				handlePenWriteResult(penData);
				break;
			case 0x83:
				handleOtaRestart(penData);
				break;
			case 0x8F:
				handleIapReset(penData);
				break;
			case 0x90:
				handleIgnored(penData);
				// receiveMode 4 is set only when the acknowledged head was the frame sent by
				// startHoverMode.
				if("021000D4".equalsIgnoreCase(lastCommand)){
					receiveMode=4;
				}
				break;
			case 0x91:
				handlePasswordData(penData);
				break;
			case 0x92:
				Log.d("BlePenStreamManager_tag", "handleBLEData: 92:"+lastCommand);
				// The active mode is taken from the frame the reply acknowledged, not from the
				// reply bytes. Receive and storage modes arm offline byte counting with the length
				// from the last 0x98 reply, while the other two disable it.
				if(lastCommand!=null){
					if(lastCommand.equalsIgnoreCase("0212010018")){
						receiveMode=0;
						offlineDataCurrentSize=0;
						offlineDataAllSize=0;
					}else if(lastCommand.equalsIgnoreCase("021201011F")){
						receiveMode=1;
						offlineDataCurrentSize=0;
						offlineDataAllSize=offlineDataLength;
					}else if(lastCommand.equalsIgnoreCase("0212010216")){
						receiveMode=2;
						offlineDataCurrentSize=0;
						offlineDataAllSize=offlineDataLength;
					}else if(lastCommand.equalsIgnoreCase("0212010311")){
						receiveMode=3;
						offlineDataCurrentSize=0;
						offlineDataAllSize=0;
					}
				}
				// Package numbering and loss tracking restart after any mode change, so the next
				// package opens a new sequence.
				resetStreamState(penData);
				break;
			case 0x94:
				handleSyncNumData(penData);
				break;
			case 0x95:
				handleGetRtc(penData);
				break;
			case 0x96:
				handleSetRtcResult(penData);
				break;
			case 0x97:
				handleDeleteMemoryResult(penData);
				break;
			case 0x98:
				handlePenInfoData(penData);
				break;
			case 0x99:
				Log.d("BlePenStreamManager_tag", "handleBLEData: ");
				// Any 0x99 frame counts as a successful rename; its payload is not read.
				renameCallback.onResult(1,"修改名字成功请重启笔");
				break;
			case 0x9A:
				handleSetOfftimeResult(penData);
				break;
			case 0x9B:
				handleGetOfftimeResult(penData);
				break;
			case 0x9C:
				handleActiveReport(penData);
				break;
		}
	}
	/**
	 * Handles 0x91 replies by the sub-type at byte 3. 0x08 is the two-step password check, 0x09
	 * and 0x0A report change and reset results at byte 4, and 0x13 reports the coordinate mode at
	 * byte 4. Values other than those listed call no callback.
	 */
	private void handlePasswordData(byte[] penData) {
		int payloadDataLength = penData.length;
		if(payloadDataLength<5){
			LogUtils.log("ignore handPasswordData payloadDataLength<5");
			return;
		}
		int typeCode = penData[3]&0xFF;
		switch (typeCode) {
			case 0x08:
				int resultCode = penData[4]&0xFF;
				switch (resultCode) {
					// Challenge step. The bytes from index 5 are decrypted with a key derived from
					// passwordKey and penSyncNum and sent back, so verifyPassword and a 0x94 reply
					// must both have come first.
					case 0:
						if(payloadDataLength<14){
							LogUtils.log("ignore handPasswordData payloadDataLength<14");
							return;
						}
						String pkgHexString = ByteUtils.bytesToHex(ByteUtils.subBytes(penData, 5, 8));
						Log.d("BlePenStreamManager_tag", "handPasswordData: formatHexString:" + pkgHexString);
						String tdesKey = KeyUtils.deriveKey(passwordKey, penSyncNum);
						byte[] resultDecrypt = DesUtils.decrypt(ByteUtils.hexToBytes(pkgHexString), ByteUtils.hexToBytes(tdesKey));
						Log.d("BlePenStreamManager_tag", "handPasswordData: randomNum:" + ByteUtils.bytesToHex(resultDecrypt));
						sendPasswordPacket(resultDecrypt);
						break;
					// Final step: byte 5 is 0 when the password passed and 1 when it failed.
					case 1:
						if(payloadDataLength<6){
							LogUtils.log("ignore handPasswordData payloadDataLength<6");
							return;
						}
						int pkgParam = penData[5] & 0XFF;//0x00--验证通过；0x01--验证未通过
						switch (pkgParam) {
							case 0:
								verifyPasswordCallback.onVerifyResult(pkgParam, "验证密码成功");
								break;
							case 1:
								verifyPasswordCallback.onVerifyResult(pkgParam, "验证密码失败");
								break;
						}
						break;
				}
				break;
			case 0x09:
				int changeParam = penData[4] & 0XFF;//0x00--修改成功；0x01--修改失败
				switch (changeParam) {
					case 0:
						changePasswordCallback.onChangeResult(changeParam, "修改密码成功");
						break;
					case 1:
						changePasswordCallback.onChangeResult(changeParam, "修改密码失败");
						break;
				}
				break;
			case 0x0A:
				int resetParam = penData[4] & 0XFF;//0x00--重置成功；0x01--重置失败
				switch (resetParam) {
					case 0:
						resetPasswordCallback.onResetResult(resetParam, "重置密码成功");
						break;
					case 1:
						resetPasswordCallback.onResetResult(resetParam, "重置密码失败");
						break;
				}
				break;
			case 0x13:
				int coordMode=penData[4]& 0XFF;
				switch (coordMode){
					case 0:
						coordModeCallback.onResult(coordMode,"停止接收坐标");break;
					case 1:
						coordModeCallback.onResult(coordMode,"开始接收坐标");break;
					case 2:
						coordModeCallback.onResult(coordMode,"接收存储模式");break;
					case 3:
						coordModeCallback.onResult(coordMode,"接收实时模式");break;
					case 4:
						coordModeCallback.onResult(coordMode,"悬浮模式");break;
				}
				break;
		}
	}

	/**
	 * Handles the 0x83 reply to the reboot frame. The link is dropped and boot state cleared
	 * either way. Sub-code 0x06 reports progress 0 and records the new version with
	 * FirmwareUpdater when softVersion and penSyncNum are both known; any other code reports stage
	 * 4.
	 */
	private void handleOtaRestart(byte[] penData) {

		int payloadDataLength=penData.length;
		if(payloadDataLength<5){
			LogUtils.log("ignore handlePenReStart payloadDataLength<5");
			return;
		}
		int payload0 = penData[3]&0xFF;
		inBootMode=false;
		removeDevice(bleDevice);
		switch(payload0){
			case 0x06:
				LogUtils.log("OTA升级成功");
				updateCallback.onProgress(0,"OTA升级成功");
				updating=false;
				inBootMode=false;
				gattCallback.onDisconnected(false,bleDevice);
				if(!TextUtils.isEmpty(softVersion)&&!TextUtils.isEmpty(penSyncNum)) {
					FirmwareUpdater.onUpdated(softVersion, penSyncNum);
				}
				break;
			default:
				LogUtils.log("OTA升级失败");
				updateCallback.onProgress(4,"OTA升级失败");
				updating=false;
				inBootMode=false;
				gattCallback.onDisconnected(false,bleDevice);
				break;
		}
	}
	/**
	 * Handles a 0xC2 reply whose byte 3 is the frame index the pen expects next in the current
	 * block. The frame whose fourth byte (hex characters 6 and 7) equals it is found, and it and
	 * every later frame of the block are queued again. Before the last block, 5 and 0x85 resend
	 * nothing. In the last block, block size plus 5 resends nothing; for example, 10 frames and an
	 * expected index of 15. An index that matches no frame also resends nothing.
	 */
	private synchronized void handleExpectResend(byte[] penData) {
		// Cancels the pending 0x42 timeout, since the pen has answered.
		handler.removeMessages(8);
		int payloadDataLength=penData.length;
		if(payloadDataLength<5){
			LogUtils.log("ignore handlePenExpert payloadDataLength<5");
			return;
		}
		expectNum = penData[3]&0xFF;
		if(packageCurrentItem<packageList.size()-1){
			SparseArray<String> packIndexArray = packageList.get(packageCurrentItem);
			int arraySize=packIndexArray.size();
			if(5!=expectNum&&0x85!=expectNum){
				int startIndex=-1;
				for(int i=0;i<arraySize;i++){
					int resendIndex = Integer.parseInt(packIndexArray.get(i).substring(6,8),16)&0XFF;
					if(expectNum==resendIndex){
						startIndex=i;
						break;
					}
				}
				if(startIndex!=-1){
					for(int i=startIndex;i<arraySize;i++){
						String pkgHexString = packIndexArray.get(i);
						Message message = Message.obtain();
						Log.d("BlePenStreamManager_tag", "handlePenExpert:reAdd message"+message);
						message.what=1;
						message.obj=pkgHexString;
						handler.sendMessageDelayed(message,1);
					}
				}

			}
		}else if(packageCurrentItem==packageList.size()-1){
			SparseArray<String> packIndexArray = packageList.get(packageCurrentItem);
			int arraySize=packIndexArray.size();
			if(expectNum!=arraySize+5){
				int startIndex=-1;
				for(int i=0;i<arraySize;i++){
					int resendIndex = Integer.parseInt(packIndexArray.get(i).substring(6,8),16)&0XFF;
					if(expectNum==resendIndex){
						startIndex=i;
						break;
					}
				}
				if(startIndex!=-1){
					for(int i=startIndex;i<arraySize;i++){
						String pkgHexString = packIndexArray.get(i);
						Message message = Message.obtain();
						Log.d("BlePenStreamManager_tag", "handlePenExpert:reAdd message"+pkgHexString);
						message.what=1;
						message.obj=pkgHexString;
						handler.sendMessageDelayed(message,1);
					}
				}
			}
		}
	}

	/**
	 * Handles a 0x82 reply confirming a block. Sub-code 0x06 writes the next block, or after the
	 * last one sends the reboot frame. For example, with 12 blocks, a confirmation at index 10
	 * writes block 11, and one at index 11 sends the reboot frame. Sub-code 0x0F, or a frame
	 * shorter than 5 bytes, aborts the update, drops the link and reports stage 4.
	 */
	private void handlePenWriteResult(byte[] penData) {
		int payloadDataLength=penData.length;
		if(payloadDataLength<5){
			LogUtils.log("ignore handlePenWriteResult payloadDataLength<5");
			inBootMode=false;
			removeDevice(bleDevice);
			updateCallback.onProgress(4,"OTA升级失败");
			updating=false;
			gattCallback.onDisconnected(false,bleDevice);
			return;
		}
		int payload0 = penData[3]&0xFF;

		switch (payload0){
			case 0x06:
				int totalSize = packageList.size();
				if(packageCurrentItem==totalSize-1){
					LogUtils.log("updata last package restart application"+" size:"+totalSize+"   packageCurrentItem:"+packageCurrentItem);
					packageCurrentItem++;
					updateCallback.onProgress(4,"4、笔端重启",100);
					sendRebootAfterUpdate();
				}else{
					if(packageCurrentItem<totalSize-1){
						packageCurrentItem++;
						LogUtils.log("updating "+" size:"+totalSize+"   packageCurrentItem:"+packageCurrentItem);
						writePackage(packageCurrentItem);
					}
				}
				break;
			case 0x0F:
				inBootMode=false;
				removeDevice(bleDevice);
				updateCallback.onProgress(4,"OTA升级失败");
				updating=false;
				gattCallback.onDisconnected(false,bleDevice);
				break;
		}

	}

	/**
	 * Handles the 0x80 reply to the frame sent by sendShutdownCmd. The link is dropped after 1 s,
	 * the address saved by initPenStream is reloaded, and 3 s later case 4 of the handler scans to
	 * reconnect in boot mode.
	 */
	private void handleIapResponse(byte[] penData) {
		int payloadDataLength=penData.length;
		if(payloadDataLength<4){
			LogUtils.log("ignore handlePenIAP payloadDataLength<4");
			return;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				removeDevice(bleDevice);
			}
		},1000);
		deviceKey=PrefsUtils.getInstance(AppEnv.getInstance().getContext()).getString("bleDeviceKey");
		deviceMac=PrefsUtils.getInstance(AppEnv.getInstance().getContext()).getString("bleDeviceMac");
		// Removing any pending case-4 message first means only one scan is started.
		handler.removeMessages(4);
		handler.sendEmptyMessageDelayed(4,3000);
	}
	/**
	 * Any 0x8F reply of at least 4 bytes is answered with the 0x19 reboot frame.
	 */
	private void handleIapReset(byte[] penData){
		int payloadDataLength=penData.length;
		if(payloadDataLength<4){
			LogUtils.log("ignore handlePenIAP payloadDataLength<4");
			return;
		}
		sendRebootCmd();
	}
	/**
	 * Handles the 0x88 reply to sendQueryStatusCmd, whose byte 3 is 1 or 2. During an update, this
	 * reply decides the next step.
	 */
	private void handleAppLocation(byte[] penData) {
		int payloadDataLength=penData.length;
		if(payloadDataLength<5){
			LogUtils.log("ignore handleAppLocation payloadDataLength<5");
			return;
		}
		int cmdIndex = penData[3]&0xFF;
		switch (cmdIndex){
			// State 1. If boot mode was already set by the reconnect path, block 0 is written
			// after 100 ms. Otherwise it is written at once unless this reply follows a fresh
			// notification setup, which only reports the event. writePackage does nothing when no
			// firmware is loaded.
			case 1:
				receiving=true;
				if(inBootMode){
					streamCallback.onEvent(cmdIndex);
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							packageCurrentItem=0;
							writePackage(packageCurrentItem);
							reconnectCount=100;

						}
					},100);
				}else{
					inBootMode=true;
					if(!reconnecting){
						packageCurrentItem=0;
						writePackage(packageCurrentItem);
						reconnectCount=100;
					}else{
						streamCallback.onEvent(cmdIndex);
					}
				}
				break;
			// State 2 clears the boot flags. During an update with no fresh setup, it sends the
			// frame whose 0x80 reply starts the boot reconnect.
			case 2:
				receiving=false;
				inBootMode=false;
				if(!reconnecting) {
					if(updating)
						sendShutdownCmd();
				}else{
					streamCallback.onEvent(cmdIndex);
				}
				break;
		}
		// reconnecting therefore only affects the first 0x88 reply after notifications are
		// enabled.
		reconnecting=false;
	}
	/**
	 * Handles the 0x96 reply to setRtc. Byte 3 of 0 means the clock was set; the result is only
	 * logged.
	 */
	private void handleSetRtcResult(byte[] penData) {
		int payloadDataLength=penData.length;
		int payloadLength= penData[2];
		if(payloadDataLength<payloadLength+4){
			LogUtils.log("ignore handSetPenRTCResult payloadDataLength<payloadLength+4");
			return;
		}
		if(payloadDataLength<5){
			LogUtils.log("ignore handSetPenRTCResult payloadDataLength<5");
			return;
		}
		int resultCodeIndex =3;
		int resultCode = penData[resultCodeIndex]&0xFF;
		if (resultCode == 0) {
			LogUtils.log("handSetPenRTCResult: 设置时间成功");
		} else {
			LogUtils.log("handSetPenRTCResult: 设置时间失败");
		}
	}
	//解析时间
	private void handleGetRtc(byte[] penData) {
		// Bytes 3 to 6 are a little-endian count of seconds from the reference instant. For
		// example, 0x3C,0,0,0 gives 60 s, which is reported to onValue(1, …) as the reference plus
		// 60000 ms.
		int payloadDataLength=penData.length;
		int payloadLength= penData[2];
		if(payloadDataLength<payloadLength+4){
			LogUtils.log("ignore handGetPenRTC payloadDataLength<payloadLength+4");
			return;
		}
		if(payloadDataLength<8){
			LogUtils.log("ignore handGetPenRTC payloadDataLength<8");
			return;
		}
		int timeIndex0 =3;
		int timeIndex1 =4;
		int timeIndex2 =5;
		int timeIndex3 =6;
		timestamp = 1000L*((penData[timeIndex3]&0XFF)<<24
				| (penData[timeIndex2]&0XFF)<<16
				| (penData[timeIndex1]&0XFF)<<8
				| (penData[timeIndex0]&0XFF));
		try {
			Date date = timeFormat.parse("2018-01-01 00:00:00 000");
			timestamp=date.getTime()+timestamp;
			streamCallback.onValue(1,timestamp);
			String formatTime = timeFormat.format(new Date(timestamp));
			LogUtils.log("handleCoordDataV1: get formatTime"+formatTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Handles a 0x9C report the pen sends on its own. Code 4 drops the link, 5 and 8 are passed to
	 * onEvent, and 1 is only logged.
	 */
	private synchronized void handleActiveReport(byte[] penData) {
		int payloadDataLength=penData.length;
		int payloadLength= penData[2];
		if(payloadDataLength<payloadLength+4){
			LogUtils.log("ignore handleActiveReport payloadDataLength<payloadLength+4");
			return;
		}
		if(payloadDataLength<5){
			LogUtils.log("ignore handleActiveReport payloadDataLength<5");
			return;
		}
		int resultCodeIndex =3;
		int resultCode = penData[resultCodeIndex];
		switch (resultCode){
			case 1://0x01	设备启动
				LogUtils.log("handleActiveReport: 设备启动");
				break;
			case 4://0x04	断开蓝牙连接
				LogUtils.log("handleActiveReport: 断开蓝牙连接");
				removeDevice(bleDevice);
				break;
			case 5:
				streamCallback.onEvent(5);
				break;
			case 8:
				streamCallback.onEvent(8);
				break;

		}
	}
	/**
	 * A 0x90 reply matters only through the lastCommand check in handleBleData.
	 */
	private void handleIgnored(byte[] penData) {

	}
	/**
	 * Runs after each 0x92 reply. It clears loss tracking, package numbering, the stroke flag and
	 * boot mode, and it clears realtimeStopped.
	 */
	private void resetStreamState(byte[] penData) {
		realtimeStopped=false;
		offlineDataValid=false;
		offlineDataCurrentSize=0;
		keyFlag=false;
		packageNum=-1;
		inBootMode=false;
		// Fresh queues drop any buffered packages and lost numbers from the previous mode.
		dataQueue = new ConcurrentLinkedQueue<byte[]>();
		lostNumQueue = new ConcurrentLinkedQueue<Integer>();
		expectQueue = new ConcurrentLinkedQueue<Integer>();
		packageCurrentItem = 0;
	}
	/**
	 * Handles the 0x97 reply to deleteMemoryCache. It zeroes the offline counters so later
	 * packages are no longer counted against the old total.
	 */
	private void handleDeleteMemoryResult(byte[] penData) {
		int payloadDataLength=penData.length;
		int payloadLength= penData[2];
		if(payloadDataLength<payloadLength+4){
			LogUtils.log("ignore handDelectMemoryResult payloadDataLength<payloadLength+4");
			return;
		}
		offlineDataAllSize=0;
		offlineDataCurrentSize=0;
		offlineDataValid = false;
	}
	/**
	 * Handles the 0x94 reply to requestSyncNum. Every byte between the 3-byte header and the
	 * checksum becomes one char of penSyncNum; for example, a 19-byte frame gives 15 characters.
	 * penSyncNum feeds password key derivation, the reset key and the version record after an
	 * update.
	 */
	private void handleSyncNumData(byte[] penData) {
		int payloadDataLength=penData.length;
		if(payloadDataLength<18){
			LogUtils.log("ignore handDelectMemoryResult payDataLength<18");
			return;
		}
		StringBuilder payDataStringBuilder=new StringBuilder();
		int payDataIndex=payloadDataLength-1;
		for(int i=3;i<payDataIndex;i++){
			int charByte = penData[i]&0xFF;
			char chr=(char)charByte;
			payDataStringBuilder.append(chr);
		}
		penSyncNum=payDataStringBuilder.toString();
		LogUtils.log("handPenSyncNumData: "+penSyncNum);
	}
	/**
	 * Queued with reply tracking; the pen's answer comes back as 0x99.
	 */
	private void sendRebootCmd() {
		Message message = Message.obtain();
		message.what=6;
		message.obj="02190069";
		if(handler!=null){
			handler.sendMessageDelayed(message,10);
		}
	}

	/**
	 * Handles the 0x9A reply to setOffTime and passes byte 3 to offTimeCallback when one is set.
	 */
	private void handleSetOfftimeResult(byte[] penData) {
		int payloadDataLength=penData.length;
		if(payloadDataLength<5){
			LogUtils.log("ignore handPenOfftimeData payDataLength<6");
			return;
		}
		int resultCode = penData[3]&0xFF;
		LogUtils.log("handSetPenOfftimeData: resultCode"+resultCode);
		if(offTimeCallback!=null){
			offTimeCallback.onResult(resultCode);
		}

	}
	/**
	 * The 0x00 frame sent at state 2 of an update. Its 0x80 reply triggers the boot reconnect in
	 * handleIapResponse.
	 */
	private void sendShutdownCmd() {
		Message message = Message.obtain();
		message.what=6;
		message.obj="02000083";
		if(handler!=null){
			handler.sendMessageDelayed(message,10);
		}
	}
	/**
	 * Handles the 0x9B reply to requestOffTime. Bytes 3 and 4 form a little-endian value; for
	 * example, 0x2C,0x01 gives 300, which goes to onValue(2, …).
	 */
	private void handleGetOfftimeResult(byte[] penData){
		int payloadDataLength=penData.length;
		if(payloadDataLength<6){
			LogUtils.log("ignore handGetPenOfftimeData payDataLength<6");
			return;
		}
		long resultCode =(penData[3]&0XFF)+((penData[4]&0XFF)<<8) ;
		Log.d("BlePenStreamManager_tag", "handGetPenOfftimeData: "+resultCode);
		if(streamCallback!=null){
			streamCallback.onValue(2,resultCode);
		}
	}
	
	/**
	 * The 0x08 frame answered by 0x88. It is sent to start an update and after each notification
	 * setup.
	 */
	private void sendQueryStatusCmd() {
		Message message = Message.obtain();
		message.what=6;
		message.obj="0208002B";
		if(handler!=null){
			handler.sendMessageDelayed(message,10);
		}
	}
	/**
	 * Handles the 0x98 reply to requestPenStatus. The length byte picks the layout: 0x0A puts
	 * battery at index 3, 0x0C at index 5, and any other value at index 0. Memory, a 4-byte
	 * little-endian stored-data length, two software version bytes and two hardware version bytes
	 * follow, so the frame needs at least offset plus 10 bytes.
	 */
	private synchronized void handlePenInfoData(byte[] penData) {
		int payloadDataLength=penData.length;
		int payloadLength= penData[2];
		if(payloadDataLength<payloadLength+4){
			LogUtils.log("ignore handleActiveReport payloadDataLength<payloadLength+4");
			return;
		}
		int payLoadOffsetIndex=0;
		if(payloadLength==0x0A){
			payLoadOffsetIndex=3;

		}else if(payloadLength==0x0C){
			payLoadOffsetIndex=5;
		}
		if(payloadDataLength<payLoadOffsetIndex+10){
			LogUtils.log("ignore handPenInfoData payloadDataLength too short");
			return;
		}
		LogUtils.log("handPenInfoData: "+ByteUtils.bytesToHex(penData,true));
		int penInfoStartIndex=3+payLoadOffsetIndex;
		int batteryPowerIndex=penInfoStartIndex-3;
		int batteryLevel=penData[batteryPowerIndex]&0xFF;
		// Masking keeps the level non-negative, so only readings above 100 are replaced by 0.
		if(batteryLevel>100||batteryLevel<0){
			batteryLevel=0;
		}
		int memorySpaceIndex=penInfoStartIndex-2;
		int memoryLevel=penData[memorySpaceIndex]&0xFF;
		int timeOffsetIndexStart =penInfoStartIndex-1;
		offlineDataLength=(penData[timeOffsetIndexStart]&0XFF)
				+((penData[timeOffsetIndexStart+1]&0XFF)<<8)
				+((penData[timeOffsetIndexStart+2]&0XFF)<<16)
				+((penData[timeOffsetIndexStart+3]&0XFF)<<24);
		// The second version byte leads, followed by the high and low nibbles of the first. For
		// example, bytes 0x86,0x02 give softVersion 2.8.6 and vNumString 286.
		int softVersion0=penData[timeOffsetIndexStart+4]>>4&0x0F;
		int softVersion1=penData[timeOffsetIndexStart+4]&0x0F;
		int softVersion2=penData[timeOffsetIndexStart+5]&0XFF;
		softVersion=softVersion2+"."+softVersion0+"."+softVersion1;
		String vNumString=""+softVersion2+softVersion0+softVersion1;
		int hardVersion0=penData[timeOffsetIndexStart+6]>>4&0x0F;
		int hardVersion1=penData[timeOffsetIndexStart+6]&0x0F;
		int hardVersion2=penData[timeOffsetIndexStart+7]&0XFF;
		hardVersion=hardVersion2+"."+hardVersion0+"."+hardVersion1;
		// In boot mode, stored length and memory are reported as -1, and the software version
		// carries the boot- prefix that checkUpdate strips.
		if(inBootMode){
			offlineDataLength=-1;
			softVersion="boot-"+softVersion;
			memoryLevel=-1;
		}else{
			// Runs only on the first 0x98 after notifications were enabled. A device whose first
			// six name characters hold the model string below, or that has no name, gets event 9
			// when the version digits read as a number reach 286, and event 10 otherwise.
			if(versionCheckPending){
				String model = bleDevice.getName();
				String penType="TD-603";
				if(model!=null){
					CharSequence subSequence = model.subSequence(0, 6);
					penType=subSequence.toString();
					Log.d("BlePenStreamManager_tag", "checkVersion: "+penType);

				}
				if(penType.contains("TD-603")) {
					if (Integer.parseInt(vNumString) >= 286) {
						streamCallback.onEvent(9);
					} else {
						streamCallback.onEvent(10);
					}
				}
			}
		}
		streamCallback.onVersionInfo(hardVersion,softVersion,penSyncNum);
		streamCallback.onPenInfo(batteryLevel,memoryLevel,offlineDataLength);
		LogUtils.log("handPenInfoData: mHardVersion-->"+hardVersion+"   mSoftVersion："+softVersion+"    mPenSyncNum："+penSyncNum);
		LogUtils.log("handPenInfoData: batteryNum-->"+batteryLevel+"   memoryNum"+memoryLevel+"    offLineDataLength"+offlineDataLength );
		versionCheckPending=false;
	}
	/**
	 * Builds a 0x1F frame that goes out without reply tracking. The length byte is the lost count
	 * plus one, followed by packageNum+1 and each lost number, all masked to 5 bits, then the
	 * checksum. For example, lost 6 and 7 with packageNum 9 gives 021F 03 0a 06 07 plus the
	 * checksum.
	 */
	private void sendLostPackageRequest( ) {
		Message message = Message.obtain();
		message.what=1;
		StringBuilder stringBuilder=new StringBuilder();
		int needToQuery=1;
		int packageNumTemp;
		if(lostNumQueue!=null){
			needToQuery= lostNumQueue.size()+1;
		}
		int needLength = needToQuery & 0x1F;
		String needQueryString = Integer.toHexString(needLength);
		if (1 == needQueryString.length()) {
			needQueryString = "0" + needQueryString;
		}
		packageNumTemp = packageNum+1 & 0x001F;
		String packageNumString =Integer.toHexString(packageNumTemp);
		if (1 == packageNumString.length()) {
			packageNumString = "0" + packageNumString;
		}
		CheckSumCalculator checkSumCalculator = new CheckSumCalculator( CrcConfig.config);

		if(lostNumQueue!=null) {
			stringBuilder.append("021F").append(needQueryString).append( packageNumString );
			for(Integer num:lostNumQueue){
				String hex = Integer.toHexString(num & 0x1F);
				if(hex.length()==1){
					hex="0"+hex;
				}
				stringBuilder.append(hex);
			}
		}else{
			stringBuilder.append("021F").append(needQueryString).append( packageNumString );
		}
		byte[] bytes = ByteUtils.hexToBytes(stringBuilder.toString());
		String s = Long.toHexString(checkSumCalculator.calculate(bytes, 0, bytes.length));
		if(s.length()==1){
			s="0"+s;
		}
		stringBuilder.append(s);
		message.obj=stringBuilder.toString();
		if(handler!=null){
			handler.sendMessageDelayed(message,1);
		}
	}

	/**
	 * Handles 0x9F and 0xDF coordinate packages. The package number is the top 5 bits of byte 3.
	 * Gaps in the 0 to 31 sequence are recorded in lostNumQueue, and while any are outstanding,
	 * packages are parsed only in number order and the rest wait in dataQueue.
	 */
	private synchronized void  handleCoordDataV2(byte[] penData) {
		LogUtils.log("handleCoordDataV2: "+ByteUtils.bytesToHex(penData,true));
		if(timeFormat==null){
			timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
		}
		int payloadDataLength=penData.length;
		int payloadLength= penData[2]&0xFF;
		if(payloadDataLength<payloadLength+4){
			LogUtils.log("ignore handleCoordDataV2 payloadDataLength<payloadLength+4");
			return;
		}
		int	packageNumTemp = (penData[3]&0XFF)>>3;
		// A repeat of the last number is not parsed again. As 0xDF, it only repeats the resend
		// request.
		if(packageNum==packageNumTemp){
			LogUtils.log("ignore handleCoordDataV2 mPackageNum == packageNum  重复询问"+packageNumTemp);
			int commandIndex = penData[1] & 0XFF;
			switch (commandIndex) {
				case 0xDF:
					sendLostPackageRequest();
					break;
			}
			return;
		}

		// With no previous package, packageNum is set to the one before this package, so the first
		// package never counts as a gap; a first package of 0 gives 31.
		if(packageNum == -1){
			if(packageNumTemp==0){
				packageNum=31;
			}else{
				packageNum=(packageNumTemp - 1) % 32;
			}
		}
		// temp is the number expected next, and packageNumEnd is the exclusive end of the gap to
		// record. For example, packageNum 5, temp 6 and incoming 9 add 6, 7 and 8 to lostNumQueue
		// and set packageNum to 9. Numbers more than 16 past temp, or below it, record nothing and
		// leave packageNum as it was.
		int temp = (packageNum + 1) % 32;
		int packageNumEnd;
		if (temp < packageNum) {// packageNum 31 temp 0
			packageNumEnd = packageNumTemp + 32;
		} else {
			packageNumEnd = packageNumTemp;
		}

		if (!realtimeStopped&&temp <= packageNumEnd && packageNumTemp <= (temp + 16)) {
			if (temp != packageNumTemp) {
				for (int i = temp; i < packageNumEnd; i++) {
					int index = i % 32;
					if (!lostNumQueue.contains(index)) {
						lostNumQueue.add(index);
						Log.d("BlePenStreamManager_tag", "handleCoordDataV2: lost add"+index);
						for(Integer integer:lostNumQueue) {
							Log.d("BlePenStreamManager_tag", "handleCoordDataV2: lost list "+integer);
						}
					}
				}
			}
			packageNum = packageNumTemp;
		}

		int commandIndex = penData[1]&0XFF;
		// A 0xDF package always moves packageNum to its own number and sends a resend request,
		// even when the window check above rejected it.
		if(commandIndex==0xDF){
			packageNum = packageNumTemp;
			sendLostPackageRequest();
		}

		// No losses outstanding: the package is parsed now, and the following number becomes the
		// one expected.
		if(lostNumQueue.isEmpty()){
			handleCoordPayload(penData);
			expectAnalyzeNum=(packageNumTemp+1) % 32;
		}else if(packageNumTemp==expectAnalyzeNum){
			Log.d("BlePenStreamManager_tag", "handleCoordDataV2: packageNum-->"+packageNumTemp+"      mExpertAnalyzeNum-->"+expectAnalyzeNum);
			handleCoordPayload(penData);
			if(lostNumQueue.contains(packageNumTemp)){
				lostNumQueue.remove(Integer.valueOf(packageNumTemp));
				Log.d("BlePenStreamManager_tag", "handleCoordDataV2:   lost list remove  mExpertAnalyzeNum-->"+expectAnalyzeNum);
			}
			expectAnalyzeNum=(expectAnalyzeNum+1) % 32;
			byte[] peek = dataQueue.peek();
			while(peek!=null){
				int items = (peek[3]&0XFF)>>3;
				if(expectAnalyzeNum==items){
					handleCoordPayload(peek);
					dataQueue.poll();
					Log.d("BlePenStreamManager_tag", "handleCoordDataV2: concurrentLostNumLinkedQueue.poll() mExpertAnalyzeNum:"+expectAnalyzeNum);
					expectAnalyzeNum=(expectAnalyzeNum+1) % 32;
					peek = dataQueue.peek();
				}else{
					break;
				}
			}
		}else{
			// Any other package waits in dataQueue until the numbers before it have been parsed.
			dataQueue.offer(penData);
			Log.d("BlePenStreamManager_tag", "handleCoordDataV2: concurrentDataLinkedQueue.offer 存储  "+packageNum);
		}
	}
	/**
	 * Walks the records of one package from index 3 to the end of the payload. A head byte's low 3
	 * bits give the record type and its top 5 bits a repeat count for types 4 to 6; the count is
	 * forced to 1 when the record is first in the package. A type outside 1 to 7, or a record that
	 * runs past the array, ends parsing of the package.
	 */
	private synchronized void handleCoordPayload(byte[] penData) {
		int payloadLength= penData[2]&0XFF;
		Log.d("BlePenStreamManager_tag", "handleCoordDataV2:mPackageNum--->"+packageNum);
		int payloadIndex=3;
		while (payloadIndex<payloadLength+3){
			// data bytes of the record start right after its head byte
			int dataIndex=payloadIndex+1;
			// During a receive- or storage-mode transfer, each record adds 8 to
			// offlineDataCurrentSize. Once it passes offlineDataAllSize, the transfer is marked
			// invalid and both counters reset. For example, with 16 expected, the third record
			// reaches 24 and clears them.
			if(offlineDataAllSize>0&&!realtimeStopped&&(receiveMode==1 || receiveMode==2)){
				offlineDataCurrentSize+=8;
				LogUtils.log("handleCoordDataV2 size: offLineDateCurrentSize"+ offlineDataCurrentSize+"         offLineDataAllSize"+ offlineDataAllSize);
				offlineDataValid = offlineDataCurrentSize <= offlineDataAllSize;
				if(!offlineDataValid){
					offlineDataAllSize=0;
					offlineDataCurrentSize=0;
				}
			}
			int headIndex = penData[payloadIndex] & 0x07;
			switch (headIndex){
				// Pen-down: stroke number, checksum seed, a sub-second count and a 4-byte
				// little-endian second count from the reference instant. The time is seconds*1000
				// plus count*4 ms; for example, 100 s and count 25 give 100100 ms past the
				// reference. It emits code 0 at (0,0).
				case 1: {
					if(dataIndex+7>penData.length){
						return;
					}
					strokeNum = penData[dataIndex] & 0xFF;
					checksumByte= penData[dataIndex+1]&0xFF;
					int packNum= penData[dataIndex+2]&0xFF;
					timestamp = (penData[dataIndex+3] & 0XFF)
							| (penData[dataIndex+4] & 0XFF) << 8
							| (penData[dataIndex+5] & 0XFF) << 16
							| (penData[dataIndex+6] & 0XFF) << 24;
					timestamp=timestamp*1000L+packNum*4;
					try {
						Date date = timeFormat.parse("2018-01-01 00:00:00 000");
						timestamp=date.getTime()+timestamp;
						String formatTime = timeFormat.format(new Date(timestamp));
						LogUtils.log("handleCoordDataV2 size01 penDown strokeNum--->"+strokeNum+"    formatTime"+formatTime);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					keyFlag = true;
					CoordinateInfo coordinateInfo = new CoordinateInfo(receiveMode,0,penId,0,0,0, strokeNum,timestamp,offlineDataValid,offlineDataAllSize,offlineDataCurrentSize);
					streamCallback.onCoordinate(coordinateInfo);
					break;
				}
				// Repeats the last position with code -24; the record is 3 bytes long.
				case 2: {
					CoordinateInfo coordinateInfo = new CoordinateInfo(receiveMode,-24,penId,penX,penY,forceValue, strokeNum,timestamp,offlineDataValid,offlineDataAllSize,offlineDataCurrentSize);
					streamCallback.onCoordinate(coordinateInfo);
					payloadIndex+=3;
					continue;
				}
				// Seven bytes form penId as four decimal parts built from whole bytes and 4-bit
				// halves. For example, idByte6 0x01 and idByte5 0x10 give a first part of 272.
				// penId is attached to every later CoordinateInfo.
				case 3: {
					if(dataIndex+7>penData.length){
						return;
					}
					int idByte0=penData[dataIndex]&0XFF;
					int idByte1=penData[dataIndex+1]&0XFF;
					int idByte2=penData[dataIndex+2]&0XFF;
					int idByte3=penData[dataIndex+3]&0XFF;
					int idByte4=penData[dataIndex+4]&0XFF;
					int idByte5=penData[dataIndex+5]&0XFF;
					int idByte6=penData[dataIndex+6]&0XFF;
					penId =String.format("%s.%s.%s.%s",
							String.valueOf(((idByte6&0XF)<<8)+idByte5),
							String.valueOf(((idByte4&0XF)<<8)+idByte3),
							String.valueOf(((idByte1&0XF0)>>4)+(idByte2<<4)),
							String.valueOf(idByte0+((idByte1&0XF)<<8)));
					break;
				}
				// Absolute points of 6 bytes each. Force is byte 0 plus the low 2 bits of byte 1
				// (0 to 1023), and the time step is the top 6 bits of byte 1 in 4 ms units; for
				// example, 0xFF,0x07 gives force 1023 and 4 ms. The head byte is counted into the
				// first point's 7-byte step.
				case 4: {
					int pointCount = (penData[payloadIndex]>>3)&0X1F;
					if(payloadIndex==3) pointCount=1;
					for(int pointIndex=0;pointIndex<pointCount;pointIndex++){
						if(pointIndex==0){
							payloadIndex+=7;
						}else{
							payloadIndex+=6;
							if(offlineDataAllSize>0&&!realtimeStopped&& (receiveMode==1 || receiveMode==2) ){
								offlineDataCurrentSize+=8;
								offlineDataValid = offlineDataCurrentSize <= offlineDataAllSize;
								if(!offlineDataValid){
									offlineDataAllSize=0;
									offlineDataCurrentSize=0;
								}
							}
						}
						if(dataIndex+6>penData.length){
							return;
						}
						forceValue = (penData[dataIndex]&0XFF)+((penData[dataIndex+1]&0X03)<<8);
						long timeOffset = (penData[dataIndex+1]>>2)&0X3F;
						byte pointByte0 = penData[dataIndex+2];
						byte pointByte1 = penData[dataIndex+3];
						byte pointByte2 = penData[dataIndex+4];
						byte pointByte3 = penData[dataIndex+5];
						dataIndex+=6;
						// x and y are little-endian 16-bit values
						ByteBuffer pointBuffer = ByteBuffer.allocate(8);
						// Putting each pair into the big-endian buffer in swapped order yields the
						// little-endian value. For example, bytes 0x34,0x12 read back as 0x1234,
						// which is 4660.
						pointBuffer.put(pointByte1).put(pointByte0).put(pointByte3).put(pointByte2);
						penX = pointBuffer.getShort(0)&0XFFFF;
						penY = 0XFFFF&pointBuffer.getShort(2);
						timestamp+=timeOffset*4L;
						String formatTime = timeFormat.format(new Date(timestamp));
						LogUtils.log("handleCoordDataV2   x="+penX+"   y="+penY+"    strokeNum==="+strokeNum+"   mForceNum==="+forceValue+" formatTime"+formatTime);
						int  code;
						// The first point after a pen-up reports code 0 and the rest report code
						// 1; while realtimeStopped is set, every point reports 1.
						if(!keyFlag&&!realtimeStopped) {
							keyFlag=true;
							code=0;
						}else{
							code=1;
						}

						CoordinateInfo coordinateInfo = new CoordinateInfo(receiveMode, code, penId, penX, penY, forceValue, strokeNum, timestamp,offlineDataValid,offlineDataAllSize,offlineDataCurrentSize);
						streamCallback.onCoordinate(coordinateInfo);
					}
					continue;
				}
				// Error records of 2 bytes each: an error code and a time step byte in 4 ms units.
				// They only advance timestamp and are logged; nothing reaches streamCallback.
				case 5: {
					int errorCount =(penData[payloadIndex]>>3)&0X1F;
					if(payloadIndex==3) errorCount=1;
					for(int errorIndex=0;errorIndex<errorCount;errorIndex++){
						if(errorIndex==0){
							payloadIndex +=3;
						}else{
							payloadIndex +=2;
							if(offlineDataAllSize>0&&!realtimeStopped&&(receiveMode==1 || receiveMode==2)){
								offlineDataCurrentSize+=8;
								offlineDataValid = offlineDataCurrentSize <= offlineDataAllSize;
								if(!offlineDataValid){
									offlineDataAllSize=0;
								}
							}
						}
						if(dataIndex+2>penData.length){
							return;
						}
						String errorMsg = "";
						int errorCode = penData[dataIndex];
						switch (errorCode){
							case 5:
								errorMsg="非点阵纸";
								break;
							case 1:
								errorMsg="解码失败(0)";
								break;
							case 2:
								errorMsg="解码错误(非0)";
								break;
						}
						long timeOffset = penData[dataIndex+1]&0XFF;
						dataIndex+=2;
						timestamp+=timeOffset*4L;
						String formatTime = timeFormat.format(new Date(timestamp));
						LogUtils.log("handleCoordDataV2   errorMsg="+errorMsg+"    strokeNum==="+strokeNum+" formatTime"+formatTime);
					}
					continue;
				}
				// Relative moves of 4 bytes each, with force and time step packed as in type 4,
				// then x and y steps. For example, penX 500 and a step byte of 0xFE give 498.
				case 6: {
					int moveCount = (penData[payloadIndex]>>3)&0X1F;
					if(payloadIndex==3) moveCount=1;
					for(int moveIndex=0;moveIndex<moveCount;moveIndex++){
						if(moveIndex==0){
							payloadIndex+=5;
						}else{
							payloadIndex+=4;
							if(offlineDataAllSize>0&&!realtimeStopped&&(receiveMode==1 || receiveMode==2)){
								offlineDataCurrentSize+=8;
								offlineDataValid = offlineDataCurrentSize <= offlineDataAllSize;
								if(!offlineDataValid){
									offlineDataAllSize=0;
								}
							}
						}
						if(dataIndex+4>penData.length){
							return;
						}
						forceValue = (penData[dataIndex]&0XFF)+((penData[dataIndex+1]&0X03)<<8);
						long timeOffset = (penData[dataIndex+1]>>2)&0X3F;
						timestamp+=timeOffset*4L;
						String formatTime = timeFormat.format(new Date(timestamp));
						// signed offsets relative to the previous point
						byte penXOffset = penData[dataIndex+2];
						byte penYOffset = penData[dataIndex+3];
						dataIndex+=4;
						penX+=penXOffset;
						penY+=penYOffset;
						LogUtils.log("handleCoordDataV2   x="+penX+"   y="+penY+"    strokeNum==="+strokeNum+"   mForceNum==="+forceValue+" formatTime"+formatTime);
						int  code;
						if(!keyFlag&&!realtimeStopped) {
							keyFlag=true;
							code=0;
						}else{
							code=1;
						}

						CoordinateInfo coordinateInfo = new CoordinateInfo(receiveMode, code, penId, penX, penY, forceValue, strokeNum, timestamp,offlineDataValid,offlineDataAllSize,offlineDataCurrentSize);
						streamCallback.onCoordinate(coordinateInfo);
					}
					continue;
				}
				// Pen-up: reports code 2 at (0,0) before the bounds check and clears keyFlag so
				// the next point starts a stroke. It then folds the 2-byte little-endian checksum
				// into checksumByte; the record is 6 bytes long.
				case 7: {
					CoordinateInfo coordinateInfo = new CoordinateInfo(receiveMode, 2, penId, 0, 0, 0, strokeNum, timestamp, offlineDataValid, offlineDataAllSize, offlineDataCurrentSize);
					streamCallback.onCoordinate(coordinateInfo);
					keyFlag=false;
					if(dataIndex+5>penData.length){
						return;
					}
					int check0=(penData[dataIndex])&0XFF;
					int check1=(penData[dataIndex+1])&0XFF;
					byte reservedByte0=penData[dataIndex+2];
					byte reservedByte1=penData[dataIndex+3];
					byte reservedByte2=penData[dataIndex+4];
					int checkSum = check0  + (check1<<8);
					checksumByte=((checksumByte+checkSum)&0xFF);
					payloadIndex+=6;
					continue;
				}
				default:
					return;
			}
			// Types 1 and 3 advance here, over the head plus 7 data bytes.
			payloadIndex+=8;
		}
	}
	public String encrypt(String password){
		return KeyUtils.encrypt(password);
	}
	/**
	 * Sends the value as 2 little-endian bytes in a 0x1A frame, answered by 0x9A. For example, 600
	 * becomes 0x58,0x02; bits above 16 are dropped.
	 */
	public void setOffTime(int time, OffTimeCallback callback){
		this.offTimeCallback=callback;
		Message message = Message.obtain();
		message.what=6;
		byte[] timeBytes=new byte[2];
		for (int i = 0; i < timeBytes.length; i++) {
			timeBytes[i] = (byte) time;
			time = time >> 8;
		}
		String timePrefix = ByteUtils.bytesToHex(timeBytes, false);
		String dataString = "021A02"+timePrefix;
		CheckSumCalculator checkSumCalculator = new CheckSumCalculator( CrcConfig.config);
		byte[] bytes = ByteUtils.hexToBytes(dataString);
		String s = Long.toHexString(checkSumCalculator.calculate(bytes, 0, bytes.length));
		if(s.length()==1){
			s="0"+s;
		}
		message.obj = dataString+s;
		if(handler!=null){
			handler.sendMessageDelayed(message,30);
		}
	}
	/**
	 * Converts epoch milliseconds to whole seconds past the reference instant, adds one, and sends
	 * the result as 4 little-endian bytes in a 0x16 frame answered by 0x96. For example, 10500 ms
	 * past the reference gives 10, then 11.
	 */
	public void setRtc(long time) {
		Message message = Message.obtain();
		message.what = 6;
		try {
			Date date = timeFormat.parse("2018-01-01 00:00:00 000");
			time -= date.getTime();
			time /= 1000;
			++time;
			byte[] timeBytes = new byte[4];
			for (int i = 0; i < timeBytes.length; i++) {
				timeBytes[i] = (byte) time;
				time = time >> 8;
			}

			String timePrefix = ByteUtils.bytesToHex(timeBytes, false);
			String dataString = "021604" + timePrefix;
			CheckSumCalculator checkSumCalculator = new CheckSumCalculator( CrcConfig.config);
			byte[] bytes = ByteUtils.hexToBytes(dataString);
			String s = Long.toHexString(checkSumCalculator.calculate(bytes, 0, bytes.length));
			if (s.length() == 1) {
				s = "0" + s;
			}
			message.obj = dataString + s;
			if (handler != null) {
				handler.sendMessageDelayed(message, 10);
			}
		}catch (ParseException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The answer arrives as a 0x91 reply of type 0x13, whose byte 4 selects the message passed to
	 * the callback.
	 */
	public void requestCoordMode(CoordModeCallback callback){
		if (callback == null) {
			throw new IllegalArgumentException("blePenCoordModeCallback can not be Null!");
		}
		this.coordModeCallback = callback;
		Message message = Message.obtain();
		message.what = 6;
		message.obj = "02110113DC";
		if(handler!=null){
			handler.sendMessageDelayed(message,10);
		}
	}
	/**
	 * Sends a 0x11 frame of sub-type 0x0A carrying the packed random bytes in clear, followed by 8
	 * bytes encrypted with a key drawn from the hash of penSyncNum. The result arrives as a 0x91
	 * reply of type 0x0A.
	 */
	public void resetPassword(ResetPasswordCallback callback){
		if (callback == null) {
			throw new IllegalArgumentException("blePenResetPasswordCallback can not be Null!");
		}
		resetPasswordCallback = callback;

		byte[] randomBits = KeyUtils.generateRandom();
		byte[] packedRandom=KeyUtils.packBits(randomBits) ;

		String randomHex = ByteUtils.bytesToHex(packedRandom);

		// The CRC32 of the packed random bytes is split into 4 bytes, lowest first.
		CRC32 crc32=new CRC32();
		crc32.update(packedRandom);
		long crcValue= crc32.getValue();
		byte[] crcBytes=new byte[4];
		for(int index=0;index<crcBytes.length;index++){
			crcBytes[index]=(byte) crcValue;
			crcValue>>=8;
		}
		String crcString = ByteUtils.bytesToHex(crcBytes, false);
		Log.d("BlePenStreamManager_tag", "resetPassword: crcString   "+crcString);
		byte[] plainBytes=new byte[8];

		// The plain block is the packed random bytes followed by those CRC bytes.
		int index=0;
		for(int i=0;i<packedRandom.length;i++){
			plainBytes[index++]=packedRandom[i];
		}
		for(int i=0;i<crcBytes.length;i++){
			plainBytes[index++]=crcBytes[i];
		}

		String sha256String = KeyUtils.sha256Hex(penSyncNum);
		byte[] sha256Bytes = ByteUtils.hexToBytes(sha256String);
		int length = sha256Bytes.length;
		Log.d("BlePenStreamManager_tag", "resetPassword: sha256Bytes lenth  "+length);
		Log.d("BlePenStreamManager_tag", "resetPassword: randomBinary lenth  "+randomBits.length);
		// The key keeps each hash byte whose matching random bit, counted from the end of
		// randomBits, is 1. The first 8 kept bytes are then appended again after them.
		byte[] desKey=new byte[24];
		index=0;
		for(int i=0;i<length;i++){
			if(randomBits[length-i-1]==1){
				desKey[index++]=sha256Bytes[i];
			}
		}
		int m=0;
		while(m<8){
			desKey[index++]=desKey[m++];
		}
		Log.d("BlePenStreamManager_tag", "resetPassword: encryptData  "+ByteUtils.bytesToHex(plainBytes));

		byte[] encrypt = DesUtils.encrypt(plainBytes, desKey);
		Log.d("BlePenStreamManager_tag", "resetPassword: encrypt  "+encrypt.length);
		String encryptString = ByteUtils.bytesToHex(encrypt);
		Log.d("BlePenStreamManager_tag", "resetPassword: "+encryptString);
		//得到CRCSUM校验值
		CheckSumCalculator checkSumCalculator = new CheckSumCalculator( CrcConfig.config);
		// The frame checksum covers the header, the clear random bytes and the cipher text.
		byte[] bytes = ByteUtils.hexToBytes("02110D0A"+randomHex+encryptString);
		String checkSum = Long.toHexString(checkSumCalculator.calculate(bytes, 0, bytes.length));
		if(checkSum.length()==1){
			checkSum="0"+checkSum;
		}
		Message message = Message.obtain();
		message.what = 6;
		message.obj = "02110D0A"+randomHex+encryptString+checkSum;
		if (handler != null) {
			handler.sendMessageDelayed(message, 10);
		}
	}
	public void startScan(ScanCallback callback) {
		AppEnv.getInstance().startScan(callback);
	}
	/**
	 * Throws on null. Otherwise the disconnect is posted to the main looper, so it runs after the
	 * current handler work rather than inside this call.
	 */
	public void removeDevice(BleDevice device) {
		if (device == null) {
			throw new IllegalArgumentException("bleDevice can not be Null!");
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AppEnv.getInstance().disconnect(device);
			}
		},0);
	}
	/**
	 * The connect is posted 400 ms later on the main looper. A null connectionCallback throws
	 * before penStreamCallback is stored, while a null penStreamCallback throws after the connect
	 * has already been posted.
	 */
	public void openPenStream(final BleDevice device, final GattCallback connectionCallback, final PenStreamCallback penStreamCallback) {
		if(device!=null){
			this.bleDevice=device;
		}
		if (connectionCallback == null) {
			throw new IllegalArgumentException("BleGattCallback can not be Null!");
		}else{
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					gattCallback=connectionCallback;
					// the connection leads to initPenStream; gattCallback hears onConnected from onNotifySuccess
					AppEnv.getInstance().connect(device,new GattCallback() {
						@Override
						public void onStartConnect() { connectionCallback.onStartConnect(); }
						@Override
						public void onConnectFail(BleDevice device, BleException exception) { connectionCallback.onConnectFail(device, exception); }
						@Override
						public void onConnected(BleDevice device) { initPenStream(device); }
						@Override
						public void onDisconnected(boolean isActiveDisConnected, BleDevice device) { connectionCallback.onDisconnected(isActiveDisConnected, device); }
					});
				}
			},400);
		}

		if (penStreamCallback == null) {
			throw new IllegalArgumentException("BlePenStreamCallback can not be Null!");
		}else{
			this.streamCallback=penStreamCallback;
		}
	}
	/**
	 * password is a hex string. It is encrypted with the default key, and a little-endian CRC32 of
	 * the plain bytes follows the cipher text in a 0x11 frame of sub-type 0x09, answered by a 0x91
	 * reply of type 0x09.
	 */
	public void changePassword(String password,ChangePasswordCallback callback) {
		if (password == null) {
			throw new IllegalArgumentException("newPassword can not be Null!");
		}
		if (callback == null) {
			throw new IllegalArgumentException("blePenChangePasswordCallback can not be Null!");
		}else{
			this.changePasswordCallback=callback;
		}
		Message message = Message.obtain();
		message.what = 6;
		String key=KeyUtils.getDefaultKey();
		byte[] data=ByteUtils.hexToBytes(password);
		byte[] encrypt = DesUtils.encrypt(data, ByteUtils.hexToBytes(key));
		String encryptData = ByteUtils.bytesToHex(encrypt);
		Log.d("BlePenStreamManager_tag", "changePassword: randomNum:"+encryptData);
		//第三部计算明文数据的CRC
		CRC32 crc32=new CRC32();
		crc32.update(data);
		long crcValue= crc32.getValue();
		byte[] crcBytes=new byte[4];
		for(int index=0;index<crcBytes.length;index++){
			crcBytes[index]=(byte) crcValue;
			crcValue>>=8;
		}
		String crcString = ByteUtils.bytesToHex(crcBytes, false);
		Log.d("BlePenStreamManager_tag", "changePassword: crc32String   "+crcString);


		//得到CRCSUM校验值
		CheckSumCalculator checkSumCalculator = new CheckSumCalculator( CrcConfig.config);
		byte[] hexToBytes = ByteUtils.hexToBytes("02110D09" + encryptData + crcString);
		String checkSum = Long.toHexString(checkSumCalculator.calculate(hexToBytes, 0, hexToBytes.length));
		if(checkSum.length()==1){
			checkSum="0"+checkSum;
		}

		message.obj = "02110D09" + encryptData + crcString + checkSum;
		if (handler != null) {
			handler.sendMessageDelayed(message, 10);
		}
	}

	/**
	 * Stores key for the challenge step and sends the frame that makes the pen reply with a 0x91
	 * challenge of type 0x08, code 0; handlePasswordData finishes the exchange.
	 */
	public void verifyPassword(String key,VerifyPasswordCallback callback) {
		if (key == null) {
			throw new IllegalArgumentException("decrypt can not be Null!");
		}

		if (callback == null) {
			throw new IllegalArgumentException("blePenVerifyPasswordCallback can not be Null!");
		}else{
			this.verifyPasswordCallback=callback;
		}
		passwordKey=key;
		Message message = Message.obtain();
		message.what = 6;
		message.obj = "02110208009E";
		if (handler != null) {
			handler.sendMessageDelayed(message, 10);
		}
	}
	/**
	 * Starts a firmware update unless one is running. A null or empty url, or a null callback,
	 * returns silently. After download, the blocks go into packageList and the status query is
	 * sent, whose 0x88 reply drives the rest; an empty download clears the update flags.
	 */
	public void startUpdate(String url,final UpdateCallback callback) {
		if(TextUtils.isEmpty(url)||callback==null){
			Log.d("BlePenStreamManager_tag", "updata: url/callback为null");
			return;
		}
		if(updating) {
			Log.d("BlePenStreamManager_tag", "now is updating,please wait delay!");
			return;
		}else{
			updating=true;
			LogUtils.log("updating.. isUpdate:"+updating);
		}
		this.updateCallback=callback;
		FirmwareUpdater.downloadFirmware(url, new FirmwareDownloadCallback() {
			@Override
			public void onDownloaded(ArrayList list) {
				if (list != null && list.size() > 0) {
					callback.onStart();
					callback.onProgress(1,"1、下载解压缩",0);
					LogUtils.log("开始升级 下载解压缩");
					BlePenStreamManager.this.packageList = list;
					sendQueryStatusCmd();
					callback.onProgress(2,"2、进入boot并重启",0);
					LogUtils.log("进入boot并重启");
				} else {
					callback.onProgress(1,"1、下载解压缩失败");
					LogUtils.log("下载解压缩失败");
					BlePenStreamManager.this.updating=false;
					BlePenStreamManager.this.inBootMode=false;
				}
			}
		});
	}
	public void setLogEnabled(boolean enabled){
		AppEnv.getInstance().setLogEnabled(enabled);
	}
	/**
	 * Needs both versions from an earlier 0x98 reply. It builds the query from the first six name
	 * characters, the software version without its boot prefix, and the hardware version; isTest
	 * selects the test endpoint. Removing the prefix changes softVersion itself.
	 */
	public void checkUpdate(boolean isTest, DownloadCallback downloadCallback){
		if(softVersion==null||hardVersion==null){
			return;
		}
		String model = bleDevice.getName();
		String penType="TD-603";
		if(model!=null){
			CharSequence subSequence = model.subSequence(0, 6);
			penType=subSequence.toString();
			Log.d("BlePenStreamManager_tag", "checkVersion: "+penType);

		}
		if(softVersion.startsWith("boot-")){
			softVersion=softVersion.replace("boot-","");
		}
		String defaultUrl="http://update.example:82/Main/Down?pentype="+penType+"&prrv=Official&version="+softVersion+"&hversion="+hardVersion;
		if(isTest){
			defaultUrl="http://update.example:82/Main/TestDown?pentype="+penType+"&prrv=OfficialTest&version="+softVersion+"&hversion="+hardVersion;
		}
		if(downloadCallback!=null){
			FirmwareUpdater.checkUpdate(defaultUrl,downloadCallback);
		}
	}

	/**
	 * Answers the challenge with a 0x11 frame of type 0x08, code 1, carrying the decrypted bytes.
	 */
	public void sendPasswordPacket(byte[] resultDecrypt) {
		Message message = Message.obtain();
		message.what = 6;
		String randomHexString = ByteUtils.bytesToHex(resultDecrypt, false);
		String dataHexString = "02110A0801"+randomHexString;
		CheckSumCalculator checkSumCalculator = new CheckSumCalculator( CrcConfig.config);
		byte[] bytes = ByteUtils.hexToBytes(dataHexString);
		String dataCrc = Long.toHexString(checkSumCalculator.calculate(bytes, 0, bytes.length));
		if(dataCrc.length()==1){
			dataCrc="0"+dataCrc;
		}
		message.obj = dataHexString+dataCrc;
		if (handler != null) {
			handler.sendMessageDelayed(message, 10);
		}
	}

	/**
	 * Runs every queue step on the main looper. The message codes are: 0 reply timeout, 1 add to
	 * commandQueue, 2 write a commandQueue frame, 3 enable notifications, 4 scan for the pen in
	 * boot mode, 5 connect to the found address, 6 add to responseQueue, 7 write the responseQueue
	 * head, 8 re-send a frame with command byte 0x42.
	 */
	class PenMessageHandler extends Handler {
		PenMessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case 0:{
					// Fires 2 s after a reply-tracked write. If no matching reply came, the head
					// is written again 100 ms later, and that write arms a new timeout.
					if(!ackReceived&&responseQueue!=null&&responseQueue.size()>0){
						String command = responseQueue.getFirst();
						Message message = Message.obtain();
						message.what = 7;
						message.obj = command;
						handler.sendMessageDelayed(message,100);
					}
					break;
				}

				case 1:{
					String text = (String)msg.obj;
					LogUtils.log("onWrite add :" + text);
					// Only a frame added to an empty queue is written here; later ones are written
					// from onWriteSuccess as each head completes.
					if (commandQueue !=null) {
						commandQueue.add(text);
						if (commandQueue.size() == 1) {
							Message msgNew = Message.obtain();
							msgNew.what = 2;
							msgNew.obj = text;
							sendMessageDelayed(msgNew, 1);
						}
						// Queuing a 0x42 frame resets its timeout count.
						if(text.startsWith("0242")){
							resendCount = 0;
						}
					}
					break;
				}
				case 2:{
					String text = (String)msg.obj;
					// Writes without removing the frame; onWriteSuccess removes it. Frames with
					// command byte 0x42 also arm a case-8 message after 2 s, which a 0xC2 reply
					// cancels.
					AppEnv.getInstance().write(bleDevice,"0000fff0-0000-1000-8000-00805f9b34fb", "0000fff3-0000-1000-8000-00805f9b34fb", ByteUtils.hexToBytes(text),writeCallback);
					if(text.startsWith("0242")){
						ackReceived=false;
						Message message = Message.obtain();
						message.what = 8;
						message.obj = text;
						handler.sendMessageDelayed(message,2000);
					}
					break;
				}
				case 3:{
					Log.d("BlePenStreamManager_tag", "opening notify : ");
					// Enables notifications on the pen's notify characteristic; each notification
					// reaches handleBleData through notifyCallback.
					AppEnv.getInstance().enableNotify(bleDevice,"0000fff0-0000-1000-8000-00805f9b34fb","0000fff2-0000-1000-8000-00805f9b34fb", notifyCallback);
					break;
				}
				case 4:{
					// Boot reconnect: every link is dropped and a scan looks for the address saved
					// in deviceMac.
					inBootMode=true;
					AppEnv.getInstance().disconnectAll();
					AppEnv.getInstance().startScan(new ScanCallback() {
						@Override
						public void onScanStarted(boolean success) {
							Log.d("BlePenStreamManager_tag", "onScanStarted: ");
						}
						@Override
						public void onScanned(BleDevice device) {
							// A match schedules a connect to it 2 s later through case 5.
							if(device.getAddress().equals(deviceMac)){
								AppEnv.getInstance().disconnectAll();
								Message message = Message.obtain();
								message.what = 5;
								message.obj = device.getAddress();
								handler.sendMessageDelayed(message,2000);
								Log.d("BlePenStreamManager_tag", "onScanned"+device.getAddress());
							}
						}
						@Override
						public void onScanFinished(List<BleDevice> scanResultList) {
							int size = scanResultList.size();
							boolean found=false;
							for(int i=0;i<size;i++){
								if(scanResultList.get(i).getAddress().equals(deviceMac)){
									found=true;
								}
							}
							// Not found: more than 2 misses ends the update with stage 2;
							// otherwise the scan is repeated after 1 s.
							if(!found){
								reconnectCount++;
								if (reconnectCount > 2) {
									updateCallback.onProgress(2,"进入boot并重启重连失败");
									updating=false;
									inBootMode=false;
									gattCallback.onDisconnected(false,bleDevice);
								}else{
									handler.sendEmptyMessageDelayed(4,1000);
								}
							}
						}
					});
					break;

				}
				case 5:{
					String address = (String) msg.obj;
					Log.d("BlePenStreamManager_tag", "connecting : " + address);
					if(address!=null){
						// Builds a fresh device object from the address and connects. Failures and
						// drops of the saved address in boot mode count toward the reconnect limit
						// and retry the scan after 3 s.
						BluetoothDevice remoteDevice = AppEnv.getInstance().getBluetoothAdapter().getRemoteDevice(address);
						BleDevice remoteBleDevice = new BleDevice(remoteDevice,0,null,0L);
						AppEnv.getInstance().connect(remoteBleDevice, new GattCallback() {
							@Override
							public void onStartConnect() {
								Log.d("BlePenStreamManager_tag", "onStartConnect: ");
							}
							@Override
							public void onConnectFail(BleDevice device,BleException exception) {
								if(device.getAddress().equals(deviceMac)&&inBootMode){
									Log.d("BlePenStreamManager_tag", "onConnectFail: "+device.getAddress());
									reconnectCount++;
									if (reconnectCount > 2) {
										updateCallback.onProgress(2,"进入boot并重启重连失败");
										updating=false;
										inBootMode=false;
										gattCallback.onDisconnected(false,bleDevice);
										return;
									} else {
										handler.removeMessages(4);
										handler.sendEmptyMessageDelayed(4, 3000);
									}
								}
							}
							@Override
							public void onConnected(BleDevice device) {
								Log.d("BlePenStreamManager_tag", "onConnectSuccess: "+device.getAddress()+"   --->"+System.currentTimeMillis());
								// Once connected, notifications are enabled 1 s later; this
								// happens only after openPenStream has set streamCallback.
								if(streamCallback!=null){
									sendEmptyMessageDelayed(3,1000);
									inBootMode=true;
								}
							}
							@Override
							public void onDisconnected(boolean isActiveDisConnected, BleDevice device) {
								Log.d("BlePenStreamManager_tag", "onDisConnected: "+device.getAddress());
								if(device.getAddress().equals(deviceMac)&&inBootMode){
									reconnectCount++;
									if(reconnectCount>2){// 重连失败
										updateCallback.onProgress(2,"进入boot并重启重连失败");
										updating=false;
										gattCallback.onDisconnected(false,bleDevice);
										inBootMode=false;
										return;
									}
									handler.sendEmptyMessageDelayed(4,3000);
								}
							}
						});
					}
					break;
				}
				case 8:{
					// Counts timeouts of a 0x42 frame. The fifth fails the update and reports
					// stage 4; before that, the frame is written again directly, outside
					// commandQueue.
					resendCount+=1;
					if((resendCount >= 5)){
						LogUtils.log("onWrite reexecute 0242 五次无效返回失败:" );
						updateCallback.onProgress(4,"进入boot并重启重连失败");
						updating = false;
						gattCallback.onDisconnected(false,bleDevice);
						inBootMode=false;
						return;
					}
					String text = (String) msg.obj;
					Message message = Message.obtain();
					message.what = 2;
					message.obj = text;
					sendMessageDelayed(message,0);
					LogUtils.log("onWrite reexecute 0242 :" + text);
					break;
				}

				case 6:{
					String text = (String)msg.obj;
					// A hex string identical to one already waiting is not queued twice. Before
					// initPenStream, responseQueue is null and every frame is dropped here.
					if(responseQueue!=null&&!responseQueue.contains(text)){
						responseQueue.add(text);
						if(responseQueue.size()==1){
							Message message = Message.obtain();
							message.what = 7;
							message.obj = text;
							handler.sendMessageDelayed(message,1);
						}
					}else{
						LogUtils.log("onWrite add with response but repeat so ignore :" + text);
					}
					break;
				}
				case 7:{
					String text = (String)msg.obj;
					// While receiving is set, commands 0x10 and above other than 0x18 are dropped
					// unsent, and once reconnectCount passes 2, 0x18 is dropped as well. Commands
					// below 0x10 are always written. A dropped head makes way for the next one
					// after 100 ms.
					int command = Integer.parseInt(text.substring(2, 4), 16);
					boolean readWriteCommand = command>=0x10&&command!=0x18;
					boolean notReadCommand = command>=0x10;
					if (receiving&&readWriteCommand) {
						LogUtils.log("boot mode not support remove:" +text);
						boolean needRemove = responseQueue!=null&&responseQueue.size() > 0;
						if(needRemove){
							responseQueue.remove();
						}
						if(responseQueue!=null&&responseQueue.size()>0){
							String nextCommand = responseQueue.getFirst();
							Message message = Message.obtain();
							message.what = 7;
							message.obj = nextCommand;
							handler.sendMessageDelayed(message,100);
						}
					}else if (receiving && reconnectCount > 2 &&notReadCommand) {
						LogUtils.log("boot write not support remove:" +text);
						boolean needRemove = responseQueue!=null&&responseQueue.size() > 0;
						if(needRemove){
							responseQueue.remove();
						}
						if(responseQueue!=null&&responseQueue.size()>0){
							String nextCommand = responseQueue.getFirst();
							Message message = Message.obtain();
							message.what = 7;
							message.obj = nextCommand;
							handler.sendMessageDelayed(message,100);
						}
					}else{
						// The written head stays in responseQueue until a matching reply or the
						// case-0 timeout.
						AppEnv.getInstance().write(bleDevice,"0000fff0-0000-1000-8000-00805f9b34fb", "0000fff3-0000-1000-8000-00805f9b34fb", ByteUtils.hexToBytes(text),writeCallback);
						ackReceived=false;
						Message message = Message.obtain();
						message.what = 0;
						message.obj = text;
						sendMessageDelayed(message,2000);
					}
					break;
				}
			}
		}
	}

	public boolean writeBytes(Context context, byte[] bytes){
		return AppEnv.getInstance().writeBytes(context,bytes);
	}
	public  boolean isInBootMode(){
		return inBootMode;
	}
	public boolean isConnected(BleDevice bleDevice){
		return AppEnv.getInstance().isConnected(bleDevice);
	}
	/**
	 * Clears the update flags and pending 0x42 re-sends. Frames already queued and later pen
	 * replies are not stopped. Returns the current update callback, which may be null.
	 */
	public UpdateCallback cancelUpdate() {
		updating=false;
		inBootMode=false;
		handler.removeMessages(8);
		return updateCallback;
	}
	/**
	 * Runs once the link is up. It saves name and address for the boot reconnect path, resets
	 * coordinate and firmware state, replaces both queues so anything pending is dropped, builds
	 * the write and notify callbacks, and enables notifications after 1 s.
	 */
	public void initPenStream(BleDevice device){
		this.bleDevice = device;
		String nameAddress = device.getNameAddress();
		Log.d("BlePenStreamManager_tag", "openPenStream: bleDeviceKey: "+nameAddress);
		String address = device.getAddress();
		PrefsUtils.getInstance(AppEnv.getInstance().getContext()).putString("bleDeviceKey",nameAddress);
		PrefsUtils.getInstance(AppEnv.getInstance().getContext()).putString("bleDeviceMac",address);
		keyFlag=false;
		packageNum=-1;
		dataQueue = new ConcurrentLinkedQueue<byte[]>();
		lostNumQueue = new ConcurrentLinkedQueue<Integer>();
		expectQueue = new ConcurrentLinkedQueue<Integer>();
		packageCurrentItem = 0;
		reconnectCount=0;
		commandQueue=null;
		responseQueue=null;
		penSyncNum=null;
		commandQueue = new LinkedList<String>();
		responseQueue = new LinkedList<String>();

		writeCallback = new WriteCallback() {
			@Override
			public void onWriteSuccess(int current, int total, byte[] justWrite) {
				LogUtils.log("onWriteSuccess: "+ByteUtils.bytesToHex(justWrite,true));
				// The head is removed only when its hex equals the bytes just written, ignoring
				// case; the new head is then written.
				if(commandQueue!=null&&commandQueue.size()>0) {
					String command = commandQueue.getFirst();
					if(ByteUtils.bytesToHex(justWrite).equalsIgnoreCase(command)){
						commandQueue.remove();
					}
				}
				if(commandQueue !=null&&commandQueue.size()>0) {
					String command = commandQueue.getFirst();
					Message message = Message.obtain();
					message.what = 2;
					message.obj = command;
					handler.sendMessageDelayed(message,1);
				}
			}

			@Override
			public void onWriteFailure(BleException exception) {
				LogUtils.log("onWrite Failure because " + exception.getDescription());
				int connectionState = AppEnv.getInstance().getConnectionState(bleDevice);
				// Connection state 0 empties both queues. Otherwise the failed head is removed
				// and, unless it is a 0x42 frame with its own timer, written once more after 500
				// ms outside the queue.
				if(connectionState==0){
					commandQueue.clear();
					responseQueue.clear();
					LogUtils.log("onWrite Failure because no device clear cmdlist " + exception.getDescription());
				}
				if(commandQueue !=null&&commandQueue.size()>0) {
					String command = commandQueue.remove();
					if(!command.startsWith("0242")) {
						Message message = Message.obtain();
						message.what = 2;
						message.obj = command;
						handler.sendMessageDelayed(message, 500);
						LogUtils.log("onWrite Failure because " + exception.getDescription()+" and delaed 500ms reWrite once "+command);
					}
				}
			}
		};
		notifyCallback = new NotifyCallback() {
			@Override
			public void onNotifySuccess() {
				LogUtils.log("bleNotifyCallback onNotifySuccess reBootConnect："+inBootMode);
				// Marks the next 0x88 reply as a reconnect report, resets offline counting, arms
				// the version check and requests status before the caller is told the pen is
				// connected.
				reconnecting=true;
				offlineDataCurrentSize=0;
				offlineDataValid=false;
				versionCheckPending = true;
				sendQueryStatusCmd();
				requestPenStatus();
				gattCallback.onConnected(bleDevice);
			}

			@Override
			public void onNotifyFailure(BleException exception) {
				LogUtils.log(deviceKey + " onNotifyFailure " + exception.toString());
				// In boot mode, failures count toward the reconnect limit; otherwise the link is
				// dropped and reported as a connect failure.
				if (inBootMode) {
					reconnectCount++;
					removeDevice(bleDevice);
					if (reconnectCount > 2) {
						updateCallback.onProgress(2,"进入boot并重启重连失败");
						gattCallback.onDisconnected(false,bleDevice);
						updating=false;
						inBootMode=false;
						return;
					}
				} else {
					removeDevice(bleDevice);
					gattCallback.onConnectFail(bleDevice,exception);
				}
			}

			@Override
			public void onNotify(byte[] data) {
				handleBleData(data);
			}
		};
		handler.sendEmptyMessageDelayed(3,1000);
	}
	public void disconnectAll(){
		AppEnv.getInstance().disconnectAll();
	}
	/**
	 * Requests the sync number first when it is unknown and the pen is not in boot mode, then
	 * queues the 0x18 frame whose 0x98 reply fills battery, memory, stored length and versions.
	 */
	public void requestPenStatus() {
		if(TextUtils.isEmpty(penSyncNum)&&!inBootMode){
			requestSyncNum();
		}
		Message message = Message.obtain();
		message.what=6;
		message.obj="0218007C";
		if(handler!=null){
			handler.sendMessageDelayed(message,10);
		}
	}
	/**
	 * realtimeStopped is set at once, before the pen answers; a later 0x92 reply clears it.
	 */
	public void stopRealtime(){
		Message message = Message.obtain();
		message.what=6;
		message.obj="02100101C9";
		if(handler!=null){
			handler.sendMessageDelayed(message,10);
		}
		realtimeStopped=true;
	}
	public void deleteMemoryCache(){
		Message message = Message.obtain();
		message.what=6;
		message.obj="021700BF";
		if(handler!=null){
			handler.sendMessageDelayed(message,10);
		}
	}
	public void requestSyncNum(){
		Message message = Message.obtain();
		message.what=6;
		message.obj="02140080";
		if(handler!=null){
			handler.sendMessageDelayed(message,10);
		}
	}
	public void requestRtc(){
		Message message = Message.obtain();
		message.what=6;
		message.obj="02150095";
		if(handler!=null){
			handler.sendMessageDelayed(message,10);
		}
	}

	/**
	 * Its 0x90 reply sets receiveMode to 4 through the lastCommand check.
	 */
	public void startHoverMode(){
		Message message = Message.obtain();
		message.what=6;
		message.obj="021000D4";
		if(handler!=null){
			handler.sendMessageDelayed(message,10);
		}
	}
	/**
	 * The status query goes first. Because responseQueue sends one frame at a time, its 0x98 reply
	 * updates offlineDataLength before the 0x92 reply copies it into offlineDataAllSize. The 100
	 * ms delay queues this frame after the status frame queued at 10 ms.
	 */
	public void startReceiveMode() {
		requestPenStatus();
		Message message = Message.obtain();
		message.what = 6;
		Log.d("BlePenStreamManager_tag", "startReceiveMode: "+ "021201011F");
		message.obj =  "021201011F";
		if(handler!=null){
			handler.sendMessageDelayed(message,100);
		}
	}
	/**
	 * Its 0x92 reply sets receiveMode 0 and disables offline byte counting.
	 */
	public void stopReceiveMode() {
		Message message = Message.obtain();
		message.what = 6;
		Log.d("BlePenStreamManager_tag", "stopReceiveMode: "+"0212010018");
		message.obj =  "0212010018";
		if(handler!=null){
			handler.sendMessageDelayed(message,10);
		}
	}
	/**
	 * Its 0x92 reply sets receiveMode 3 with offline counting disabled.
	 */
	public void startRealtimeMode(){
		Message message = Message.obtain();
		message.what = 6;
		Log.d("BlePenStreamManager_tag", "receiveRealtimeMode: "+"0212010311");
		message.obj =  "0212010311";
		if(handler!=null){
			handler.sendMessageDelayed(message,10);
		}
	}
	/**
	 * Uses the same ordering as startReceiveMode, so offlineDataAllSize takes the fresh stored
	 * length and receiveMode becomes 2.
	 */
	public void startStorageMode(){
		requestPenStatus();
		Message message = Message.obtain();
		message.what = 6;
		Log.d("BlePenStreamManager_tag", "receiveStorageMode: "+"0212010216");
		message.obj =  "0212010216";
		if(handler!=null){
			handler.sendMessageDelayed(message,100);
		}
	}
	public void requestOffTime() {
		Message message = Message.obtain();
		message.what = 6;
		message.obj =  "021B0043";
		if(handler!=null){
			handler.sendMessageDelayed(message,10);
		}
	}
	/**
	 * Sent after the last firmware block is confirmed; the pen answers with 0x83, handled by
	 * handleOtaRestart.
	 */
	public void sendRebootAfterUpdate() {
		Message message = Message.obtain();
		message.what = 6;
		message.obj =  "020300BC";
		if(handler!=null){
			handler.sendMessageDelayed(message,10);
		}
	}

}
