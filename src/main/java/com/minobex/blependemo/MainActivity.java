/*
 * Drives a BLE smart-pen demo screen. It scans for pens, connects to one, and offers debug buttons
 * that send pen commands through the BlePenStreamManager singleton. onCreate loads the SDK
 * license, builds the GattCallback and PenStreamCallback pair, binds NotifyService and, if a pen
 * name was saved earlier, queues a reconnect scan as ScanHandler message 101. The connection
 * callbacks switch between the scan layout and the debug layout, save the connected pen's name,
 * and one second later open DrawActivity and start receive mode. Each pen coordinate is posted on
 * the default EventBus and also packed into JSON and sent through the bound service.
 * reconnectState ties the disconnect, scan and connect-fail paths into a retry loop that ends when
 * the scan button is pressed or the activity is destroyed.
 */
package com.minobex.blependemo;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minobex.blepenlib.callback.ChangePasswordCallback;
import com.minobex.blepenlib.callback.CoordModeCallback;
import com.minobex.blepenlib.callback.DownloadCallback;
import com.minobex.blepenlib.callback.GattCallback;
import com.minobex.blepenlib.callback.OffTimeCallback;
import com.minobex.blepenlib.callback.PenStreamCallback;
import com.minobex.blepenlib.callback.ResetPasswordCallback;
import com.minobex.blepenlib.callback.ScanCallback;
import com.minobex.blepenlib.callback.UpdateCallback;
import com.minobex.blepenlib.callback.VerifyPasswordCallback;
import com.minobex.blepenlib.BlePenStreamManager;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.data.CoordinateInfo;
import com.minobex.blepenlib.exception.BleException;
import com.minobex.blepenlib.utils.PrefsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The activity is its own click listener only for the scan button. Every other control gets an
 * anonymous listener in initViews.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
	private static final String TAG = "MainActivity_tag";

	/**
	 * Both listeners are created together in initCallbacks, which runs only when writeBytes
	 * returns true. connectDevice hands both to openPenStream.
	 */
	private GattCallback mConnectListener;
	private PenStreamCallback mPenListener;

	/**
	 * Overwritten by each checkUpdate result with whatever URL comes back. startFirmwareUpdate
	 * refuses to start while this is null or empty.
	 */
	private String mFirmwareUrl;
	/**
	 * Set when a connection is requested in connectDevice and again in onConnected. onStartConnect
	 * reads its name, and onDestroy removes it from the manager.
	 */
	private BleDevice mConnectedDevice;

	private Context mContext;
	private ImageView mImgLoading;		//扫描加载
	private Button mBtnScan;			//扫描按钮
	private Animation mRotateAnim;

	private RelativeLayout mLocationWarnLayout;
	private LinearLayout mScanLayout;
	private DeviceAdapter mDeviceAdapter;

	private FrameLayout mDebugLayout;
	private TextView mBattery;
	private TextView mMemory;
	private ImageView mImgHold;
	private ProgressDialog mFirmwareDialog;
	private ProgressDialog mDialog;
	/**
	 * Set only in onServiceConnected. Coordinate forwarding in onCoordinate sends through it.
	 */
	private NotifyService.LocalBinder mBinder;

	/**
	 * Serial from the most recent onVersionInfo. It stays null until the pen reports its versions,
	 * and it is put into every coordinate JSON as penserial.
	 */
	private String mPenSerial;
	/**
	 * Static and public so the AP-name timer thread can write it and onCoordinate can read it. It
	 * starts as "quick" and is sent as the ap field.
	 */
	public static String apName = "quick";
	/**
	 * Pending debounce timer for the AP-name field. Each text change cancels it, and onDestroy
	 * cancels the last one.
	 */
	private Timer timer;


	/* 服务连接的回调 */
	private ServiceConnection conn = new ServiceConnection() {
		//当该Activity与Service连接成功时回调该方法
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// 获取Service的onBind方法所返回的Binder对象
			mBinder = (NotifyService.LocalBinder) service;

			// Runs each time the service connection is made, passing a fixed string to the
			// binder's connect.
			mBinder.connect("srvhb");

		}
		//当该Activity与Service断开连接时回调该方法
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}
	};


	/**
	 * Used only in onValue, to show the pen's RTC time down to milliseconds.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
	private boolean autoConnect = true;
	/**
	 * Created while the activity is constructed on the main thread, so its messages run on the UI
	 * looper. Only message 101 is handled, and it starts a scan. onDestroy sets it to null, which
	 * is why every sender checks for null first.
	 */
	private ScanHandler handler = new ScanHandler();
	// 重连状态： 0 不重连  1 重连
	private int reconnectState = 0;
	/**
	 * Preference key for the name of the last connected pen. If a value exists at onCreate, an
	 * automatic reconnect starts. Every reconnect match compares scanned names against this value.
	 */
	private final String prefKey = "deviceName";

	/* 初始化回调事件     */
	private void initCallbacks()
	{
		// 蓝牙监听  不需要的可以删除不设置
		mConnectListener = new GattCallback()
		{
			// Shows the shared progress dialog with the pen name. onConnected, onConnectFail and
			// onDisconnected each dismiss it.
			@Override
			public void onStartConnect() {
				// 正在连接显示
				mDialog.setMessage("正在连接蓝牙点阵笔:" + mConnectedDevice.getName());
				mDialog.show();
			}

			// Puts the pen at index 0 of the list, switches to the debug layout, leaves reconnect
			// mode and saves the pen's name.
			@Override
			public void onConnected(BleDevice bleDevice) {

				//连接成功回调
				mConnectedDevice = bleDevice;
				//连接数据更新
				mDialog.dismiss();
				mDeviceAdapter.addDevice(0, bleDevice);
				mDeviceAdapter.notifyDataSetChanged();
				if (mScanLayout.getVisibility() == View.VISIBLE) {
					mScanLayout.setVisibility(View.GONE);
					mDebugLayout.setVisibility(View.VISIBLE);
				}

				//重连
				reconnectState = 0;
				// Once saved, this name is the target of every later reconnect scan, whether a
				// disconnect or the next onCreate starts it.
				PrefsUtils.getInstance(mContext).putString(prefKey, mConnectedDevice.getName());
				// After 1000 ms this opens DrawActivity and then asks the manager to start
				// streaming. If the activity is destroyed first, onDestroy's
				// removeCallbacksAndMessages drops this runnable.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(MainActivity.this, DrawActivity.class);
						mContext.startActivity(intent);

						// 链接成功后调用实时传输
						BlePenStreamManager.getInstance().startReceiveMode();
					}
				}, 1000);
			}

			// Resets the scan spinner and button. While reconnecting, a failure of the saved pen
			// disconnects everything and queues another scan in 5 s, so a reconnect keeps retrying
			// until it succeeds or the user presses scan.
			@Override
			public void onConnectFail(BleDevice bleDevice, BleException exception) {
				mImgLoading.clearAnimation();
				mImgLoading.setVisibility(View.INVISIBLE);
				mBtnScan.setText(getString(R.string.start_scan));
				//连接失败
				mDialog.dismiss();
				Toast.makeText(MainActivity.this, getString(R.string.connect_fail), Toast.LENGTH_LONG).show();
				if (reconnectState > 0) {
					String saveName = PrefsUtils.getInstance(mContext).getString(prefKey);
					// Example: saved name "PenA". A failure from "PenA" schedules a retry, while a
					// failure from "PenB" only shows the toast.
					if (saveName.equals(bleDevice.getName())) {
						BlePenStreamManager.getInstance().disconnectAll();
						if (handler != null) {
							handler.sendEmptyMessageDelayed(101, 5 * 1000);
						}
					}
				}
			}

			// Removes the pen, shows the toast for an active or passive disconnect, and returns to
			// the scan layout.
			@Override
			public void onDisconnected(boolean isActiveDisConnected, BleDevice device) {
				mDialog.dismiss();
				mDeviceAdapter.removeDevice(device);
				mDeviceAdapter.notifyDataSetChanged();
				Log.d(TAG, "isActiveDisConnected:" + isActiveDisConnected +
						"    onDisConnected: " + device.getName());
				Toast.makeText(MainActivity.this, getString(isActiveDisConnected ?
						R.string.active_disconnected : R.string.disconnected), Toast.LENGTH_LONG).show();
				if (mDebugLayout.getVisibility() == View.VISIBLE) {
					mDebugLayout.setVisibility(View.GONE);
					mScanLayout.setVisibility(View.VISIBLE);
				}
				// Clearing after removeDevice empties the whole list, so scanned pens that were
				// still listed disappear as well.
				mDeviceAdapter.clear();
				mDeviceAdapter.notifyDataSetChanged();

				//重连标志
				reconnectState = 1; // 1 标志重连
				// Every disconnect, including one the user started (isActiveDisConnected true),
				// turns on reconnect mode and schedules a scan in 5 s. Pressing the scan button
				// sets reconnectState back to 0. No scan once the activity is destroyed.
				if (handler != null) {
					handler.sendEmptyMessageDelayed(101, 5 * 1000);
				}

			}
		};

		// 笔  Action监听回调
		mPenListener = new PenStreamCallback()
		{
			// type 1：笔的rtc时间，type 2：关机时间
			@Override
			public void onValue(int type, long value)
			{
				// Type 1 carries the pen clock in epoch milliseconds. Example: pen 12:00:00.000
				// against phone 12:01:30.000 is a gap of 90000 ms, which is over 60000, so the
				// phone time is pushed with setRtc. A 30 s gap is left alone. The toast shows the
				// pen's original value, not the corrected one.
				if (type == 1)
				{
					long phoneTime = System.currentTimeMillis();
					if (Math.abs(value - phoneTime) > 60000L)
					{
						// 时间差大于1minute，设置同步时间
						BlePenStreamManager.getInstance().setRtc(phoneTime);
					}
					String date = dateFormat.format(new Date(value));
					Toast.makeText(MainActivity.this, date, Toast.LENGTH_SHORT).show();
				}
				//关机时间
				else if (type == 2)
				{
					// For type 2 the value is shown as minutes. Any other type is ignored.
					Log.d(TAG, "onPenTimeOrPenOffTime: " + value);
					Toast.makeText(MainActivity.this, "关机时间：" +
							value + " minute", Toast.LENGTH_SHORT).show();
				}
			}

			// 笔状态汇报
			@Override
			public void onPenInfo(int batteryPercent, int memoryPercent, int usedBytes) // 已使用的字节数
			{
				// The labels are updated through runOnUiThread, so this callback does not depend
				// on which thread calls it.
				Log.d(TAG, "batteryPercent: " + batteryPercent + "%");

				// runOnUiThread 运行在UI线程，更新控件UI效果
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mBattery.setText(batteryPercent + "%");
						mMemory.setText(memoryPercent + "%，已使用字节数：" + usedBytes);
					}
				});
			}

			@Override
			public void onEvent(int penActionType)
			{
				String text;
				// Codes 1, 2, 5, 8, 9 and 10 are logged with a label. Any other code returns
				// without logging anything.
				switch (penActionType) {
					case 1:
						text = "handleActiveReport: WARN_BOOT_MODE";
						break;
					case 2:
						text = "handleActiveReport: WARN_APP_MODE";
						break;
					case 5:
						text = "handleActiveReport: 电池电量低警告";
						break;
					case 8:
						text = "handleActiveReport: 存储空间警告";
						break;
					case 9:
						text = "handleActiveReport: WARN_VERIFY_MODE";
						break;
					case 10:
						text = "handleActiveReport: WARN_NOT_VERIFY_MODE";
						break;
					default:
						return;
				}
				Log.d(TAG, text);

			}

			// 汇总笔的版本信息
			@Override
			public void onVersionInfo(String hardVersion, final String softVersion, String serial)
			{
				// The serial is stored even when softVersion is empty, but the toast appears only
				// for a non-empty softVersion.
				final String info = "hardVersion：" + hardVersion + "  softVersion:" + softVersion + "   syncNum:" + serial;
				mPenSerial = serial;
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!TextUtils.isEmpty(softVersion))
							Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
					}
				});
			}


			// 主要处理事件方法，   上笔数据回调
			@Override
			public void onCoordinate(CoordinateInfo info)
			{
				// 通过 EventBus 分发坐标数据
				org.greenrobot.eventbus.EventBus.getDefault().post(info);

				// 组装json进行数据传输
				Map<String, Object> data = new HashMap<>();
				// State 0 maps to pendown, 1 to coordinate, and any other value to penup. For
				// example, state 2 gives "penup".
				data.put("action", info.state == 0 ? "pendown"
						: (info.state == 1 ? "coordinate" : "penup"));
				data.put("ap", apName);
				data.put("force", info.coordForce);
				data.put("pageserial", info.pageAddress);
				// This is the serial last stored by onVersionInfo.
				data.put("penserial", mPenSerial);
				// pentype is the fixed value 10 in every message.
				data.put("pentype", 10);
				data.put("ts", info.time);
				data.put("x", info.coordX);
				data.put("y", info.coordY);
				// Built from a HashMap, so the field order in the text need not follow the order
				// of the put calls. Receivers should read fields by name.
				JSONObject dataInfo = new JSONObject(data);

				// 发送消息
				mBinder.sendMessage(dataInfo.toString());

			}
		};

	}
	// ---------------------------  onCreate  --------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// initViews must run before any callback uses mDialog, mDeviceAdapter or the layouts.
		// mContext is set after initViews, which is fine because initViews only reads it later,
		// inside click handlers.
		super.onCreate(savedInstanceState);
		// 布局文件
		setContentView(R.layout.activity_main);
		// 初始化 控件
		initViews();

		// SDK 初始化
		mContext = this;
		// writeBytes loads the license from LicenseXml. If it returns false, the callbacks are
		// never created and only a toast is shown, but the service bind and the reconnect schedule
		// below still run.
		if( BlePenStreamManager.getInstance().writeBytes( this, LicenseXml.getLicenseXml() ) )
		{
			// 设置日志打印
			BlePenStreamManager.getInstance().setLogEnabled(true);

			// 初始化回调事件
			initCallbacks();
		}
		else
		{
			Toast.makeText(this, "初始化失败，请到开放平台申请授权或检查设备是否支持蓝牙BLE", Toast.LENGTH_LONG).show();
		}

		// 绑定服务，并设置为自动创建
		bindService(new Intent(MainActivity.this, NotifyService.class), conn, BIND_AUTO_CREATE);

		// 重连
		final String saveName = PrefsUtils.getInstance(mContext).getString(prefKey);
		Log.d(TAG, "onCreate111: " + saveName);
		// A saved name means a pen was connected before. Reconnect mode starts and a scan is
		// queued 500 ms later, and onScanned then connects any scanned device with that name.
		if (!TextUtils.isEmpty(saveName)) {
			reconnectState = 1;
			handler.sendEmptyMessageDelayed(101, 500);
		}

		// 保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Clears the device list every time the activity resumes, including on return from
	 * DrawActivity or location settings. It then re-checks the location switch to show or hide the
	 * warning bar.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		if (mDeviceAdapter != null) {
			mDeviceAdapter.clear();
			mDeviceAdapter.notifyDataSetChanged();
		}

		if (!isLocationEnabled(mContext))
		{
			mLocationWarnLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			mLocationWarnLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the three providers through the application context. All three states are logged, but
	 * only GPS and network decide the result.
	 */
	public boolean isLocationEnabled(Context context)
	{
		// 系统获取定位开关状态
		LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		boolean isOpenGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isOpenPassive = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
		boolean isOpenNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		Log.d(TAG, "gpsIsOpen: gps" + isOpenGps + "    passive" + isOpenPassive
				+ "     network " + isOpenNetwork);
		// Location counts as enabled if GPS or network is on; the passive provider only hears their
		// fixes and reports enabled even with location off.
		return isOpenGps || isOpenNetwork;
	}
	// -------------------------  自定义的一些处理方法  ----------------------------
	private void showWebPage(String url)
	{
		// Loads the page into a WebView inside a margined layout and shows it in an alert dialog
		// with an empty title. The positive button only closes the dialog.
		WebView webView = new WebView(this);
		webView.loadUrl(url);
		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(20, 20, 20, 0);
		layout.setLayoutParams(lp);
		layout.addView(webView);

		new AlertDialog.Builder(this)
				.setTitle("")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setView(layout)
				.setPositiveButton("知晓", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	// 更新固件进度
	private void updateFirmwareProgress(boolean finish, int progress) {
		// One dialog is reused. finish dismisses it if it is showing. Otherwise a showing dialog
		// gets the new percent, and a missing or dismissed one is recreated. The call that creates
		// the dialog does not set progress, so that first percent appears only on the next call.
		if (finish) {
			if (mFirmwareDialog != null && mFirmwareDialog.isShowing()) {
				mFirmwareDialog.dismiss();
			}
		} else {
			if (mFirmwareDialog != null && mFirmwareDialog.isShowing()) {
				mFirmwareDialog.setProgress(progress);
			} else {
				mFirmwareDialog = new ProgressDialog(mContext);
				mFirmwareDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mFirmwareDialog.setCancelable(false);
				mFirmwareDialog.setCanceledOnTouchOutside(false);
				mFirmwareDialog.setTitle("固件升级提示");
				mFirmwareDialog.setMessage("固件升级过程中请保持手机常亮状态，预计时间2-3分钟，请耐心等待");
				mFirmwareDialog.show();
			}
		}
	}

	//Toolbar添加菜单栏
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids are 1 and 2, with orders Menu.NONE (0) and Menu.FIRST (1).
		menu.add(0, 1, Menu.NONE, "演示模式");
		menu.add(0, 2, Menu.FIRST, "调试模式");
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stores the selected item's order, not its id, as a string under the key "menu".
		// Selecting the first item stores "0", the second stores "1".
		super.onOptionsItemSelected(item);

		// 存储所选菜单的序号
		PrefsUtils.getInstance(mContext).putString("menu", String.valueOf( item.getOrder() ));
		return true;
	}

	/**
	 * 连接设备
	 */
	private void connectDevice(BleDevice device) {
		// The device is recorded before opening so onStartConnect can show its name. openPenStream
		// then reports through the two listeners built in initCallbacks.
		mConnectedDevice = device;
		BlePenStreamManager.getInstance().openPenStream(device, mConnectListener, mPenListener);
	}



	/***
	 * 开始扫描
	 */
	private void startScan() {
		// A new listener is built for each scan. In reconnect mode, scanned devices are not
		// listed, and each one whose name equals the saved name is connected at once. Otherwise
		// every result is added to the list for a manual connect.
		ScanCallback scanListener = new ScanCallback() {
			@Override
			public void onLeScan(BleDevice device) {
				super.onLeScan(device);
			}

			@Override
			public void onScanStarted(final boolean success) {
				// The success flag is not checked. The spinner and the stop label are shown either
				// way, and onScanFinished or onConnectFail restore them.
				mDeviceAdapter.clearScanDevice();
				mDeviceAdapter.notifyDataSetChanged();
				mImgLoading.startAnimation(mRotateAnim);
				mImgLoading.setVisibility(View.VISIBLE);
				mBtnScan.setText(getString(R.string.stop_scan));
			}

			@Override
			public void onScanned(BleDevice result) {
				if (reconnectState > 0) {
					String saveName = PrefsUtils.getInstance(mContext).getString(prefKey);
					// Example: saved "PenA". A scanned "PenB" is ignored, while "PenA" goes
					// straight to connectDevice.
					if (saveName.equals(result.getName())) {
						connectDevice(result);
					}
				} else {
					mDeviceAdapter.addDevice(result);
					mDeviceAdapter.notifyDataSetChanged();
				}

			}

			@Override
			public void onScanFinished(List<BleDevice> results) {
				//结束扫描
				mImgLoading.clearAnimation();
				mImgLoading.setVisibility(View.INVISIBLE);
				mBtnScan.setText(getString(R.string.start_scan));
				// The saved pen is matched by name in onScanned and connected there. A new scan
				// is scheduled only when no device in results carries the saved name. Otherwise
				// the connection attempt already started is left to finish.
				if (reconnectState > 0) {
					final String saveName = PrefsUtils.getInstance(mContext).getString(prefKey);
					int count = 0;
					for (BleDevice device : results) {
						if (saveName.equals(device.getName())) {
							count++;
						}
					}
					if (count == 0 && handler != null) {
						// The delay scales with reconnectState. While it is 1, the retry waits 5 ×
						// 1000 × 1 = 5000 ms.
						handler.sendEmptyMessageDelayed(101, 5 * 1000 * reconnectState);
					}
				}
			}
		};
		BlePenStreamManager.getInstance().startScan(scanListener);
	}

	/**
	 * 检查蓝牙并扫描
	 */
	private void checkBluetoothAndScan() {
		// Checks three gates in order, each returning early: an adapter exists, Bluetooth is on,
		// and on Android 6.0+ location permission is granted. The enable request (0x03) and the
		// permission request (0x02) come back through onActivityResult and
		// onRequestPermissionsResult, which continue to the scan.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Toast.makeText(this, "检查设备是否支持蓝牙BLE", Toast.LENGTH_LONG).show();
			return;
		}
		if (!adapter.isEnabled()) {
			Toast.makeText(this, getString(R.string.please_open_blue), Toast.LENGTH_LONG).show();
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, 0x03);
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
			if (locationPermission != PackageManager.PERMISSION_GRANTED) {
				// The explanation toast appears only when the system says a rationale should be
				// shown. The permission request is made either way.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
					Toast.makeText(this, "自Android 6.0开始需要打开位置权限才可以搜索到Ble设备", Toast.LENGTH_LONG).show();
				}
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0x02);
				return;
			}
		}
		startScan();
	}

	//固件升级
	private void startFirmwareUpdate() {
		// Checked again in the confirm click, because the update check can overwrite mFirmwareUrl
		// while the dialog is open.
		if (TextUtils.isEmpty(mFirmwareUrl)) {
			Toast.makeText(mContext, "请先检查有新版本再更新", Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(mContext).setTitle("注意")
				.setMessage("将进入刷机模式？")
				.setIcon(android.R.drawable.ic_dialog_alert).
						setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (TextUtils.isEmpty(mFirmwareUrl)) {
									Toast.makeText(mContext, "请先检查有新版本再更新", Toast.LENGTH_SHORT).show();
									return;
								}
								// UpdateCallback has two onProgress overloads. The two-argument
								// one carries the final result, where 0 is success and any other
								// code is shown as a failure. The three-argument one reports the
								// percent.
								BlePenStreamManager.getInstance().startUpdate(mFirmwareUrl, new UpdateCallback() {
									@Override
									public void onProgress(final int result, String message) {
										Log.d(TAG, "onUpdateFinished: " + result);
										MainActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// The final result always closes the progress
												// dialog, whether the update succeeded or failed.
												updateFirmwareProgress(true, 100);
												Toast.makeText(mContext, result == 0 ? "版本升级成功,请重新进入程序使用" : result + ",版本升级失败,请重新进入程序重新关开机再来一遍", Toast.LENGTH_LONG).show();
											}
										});
									}
									@Override
									public void onProgress(int state, String message, final int percent) {
										Log.d(TAG, "onUpdating: " + message + "    %" + percent);
										MainActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												updateFirmwareProgress(false, percent);
											}
										});
									}
									@Override
									public void onStart() {
										Log.d(TAG, "onUpdateStart: ");
										MainActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(mContext, "开始升级版本", Toast.LENGTH_SHORT).show();
											}
										});
									}
								});
							}
						}).setNegativeButton("取消", null).show();
	}

	/**
	 * 设置关机时间
	 */
	private void showSetOffTimeDialog() {
		final EditText editText = new EditText(this);
		// The phone input type gives a numeric keypad but still allows symbols such as + and #,
		// which is why the input is parsed and range-checked below.
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		new AlertDialog.Builder(this)
				.setTitle("设置关机时间")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setView(editText)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String input = editText.getText().toString();
						if (TextUtils.isEmpty(input)) {
							Toast.makeText(getApplicationContext(),
									"输入数字不能为空！", Toast.LENGTH_LONG).show();
							return;
						}
						final int offTime;
						try {
							offTime = Integer.parseInt(input);
						} catch (NumberFormatException e) {
							Toast.makeText(getApplicationContext(),
									"请输入数字范围0-360！" + "当前是" + input , Toast.LENGTH_LONG).show();
							return;
						}
						// The accepted range is 0 to 360 inclusive. For example, "360" passes,
						// while "361" and "-1" are rejected. Empty, non-numeric and out-of-range
						// input each end with a toast and no call to the pen.
						if (offTime < 0 || offTime > 360) {
							Toast.makeText(getApplicationContext(),
									"请输入数字范围0-360！" + "当前是" + input , Toast.LENGTH_LONG).show();
							return;
						}
						BlePenStreamManager.getInstance().setOffTime(offTime, new OffTimeCallback() {
							@Override
							public void onResult(int code) {
								// Result code 0 means success and 1 means failure. Any other code
								// is shown as an invalid value.
								if (code == 0) {
									Toast.makeText(getApplicationContext(),
											"设置关机时间成功！当前是" + offTime + " minute", Toast.LENGTH_LONG).show();
								} else if (code == 1) {
									Toast.makeText(getApplicationContext(),
											"设置关机时间失败！", Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(getApplicationContext(),
											"非法设置值！", Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				})
				.setNegativeButton("取消", null)
				.show();

	}

	/**
	 * 校验密码
	 */
	private void showVerifyPasswordDialog() {
		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		new AlertDialog.Builder(this)
				.setTitle("请输入笔密码")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setView(editText)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String passwordText = editText.getText().toString();
						if (TextUtils.isEmpty(passwordText)) {
							Toast.makeText(getApplicationContext(),
									"输入密码不能为空！" + passwordText, Toast.LENGTH_LONG).show();
							return;
						}
						Log.d(TAG, "verifyPassword");
						// The typed password goes through the manager's encrypt before
						// verifyPassword. The callback's reason text is shown as it arrives.
						String encrypt = BlePenStreamManager.getInstance().encrypt(passwordText);
						BlePenStreamManager.getInstance().verifyPassword(encrypt, new VerifyPasswordCallback() {
							@Override
							public void onVerifyResult(int code, String reason) {
								Log.d(TAG, "onVerifyPassword:" + reason);
								Toast.makeText(getApplicationContext(), "onVerifyPassword：" + reason, Toast.LENGTH_LONG).show();
							}
						});
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	/**
	 * 修改密码
	 */
	private void showChangePasswordDialog() {
		final EditText editText = new EditText(this);
		final EditText editText2 = new EditText(this);
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		editText.setHint("请输入笔新密码");
		editText2.setInputType(InputType.TYPE_CLASS_PHONE);
		editText2.setHint("请再输入笔新密码");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(editText);
		layout.addView(editText2);
		new AlertDialog.Builder(this)
				.setTitle("请输入笔原始密码和两遍新密码")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String newPassword = editText.getText().toString();
						final String newPassword2 = editText2.getText().toString();
						// Both fields must be non-empty and identical. Only the first field's text
						// is encrypted and sent.
						if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(newPassword2)) {
							Toast.makeText(getApplicationContext(),
									"输入密码不能为空！", Toast.LENGTH_LONG).show();
							return;
						}
						if (!newPassword.equals(newPassword2)) {
							Toast.makeText(getApplicationContext(),
									"输入的两遍新密码不一致！", Toast.LENGTH_LONG).show();
							return;
						}
						Log.d(TAG, "changePassword: newPassword");
						Log.d(TAG, "changePassword: newPassword2");
						String encrypt = BlePenStreamManager.getInstance().encrypt(newPassword);
						BlePenStreamManager.getInstance().changePassword(encrypt, new ChangePasswordCallback() {
							@Override
							public void onChangeResult(int code, String reason) {
								Log.d(TAG, "onChangePassword:" + reason);
								Toast.makeText(getApplicationContext(), "onChangePassword：" + reason, Toast.LENGTH_LONG).show();
							}
						});
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	/**
	 * 事件处理接口
	 */
	@Override
	public void onClick(View v) {
		// Any press of the scan button leaves reconnect mode. The button's current label picks the
		// action: the start label runs the checks and a scan, and the stop label calls
		// disconnectAll.
		switch (v.getId()) {
			case R.id.btn_scan: {
				reconnectState = 0;
				if (mBtnScan.getText().equals(getString(R.string.start_scan))) {
					// 检查蓝牙 和 开启扫描
					checkBluetoothAndScan();
				} else if (mBtnScan.getText().equals(getString(R.string.stop_scan))) {
					// 停止扫描
					BlePenStreamManager.getInstance().disconnectAll();
				}
			}
			break;
		}
	}
	@Override
	public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request 0x02, the location request from checkBluetoothAndScan, is handled. A grant
		// scans right away. A denial at most shows the rationale toast.
		switch (requestCode) {
			case 0x02: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission Granted
					startScan();
				} else {
					// Permission Denied
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						Toast.makeText(this, "自Android 6.0开始需要打开位置权限才可以搜索到Ble设备", Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
	}


	/**
	 * 初始化控件和资源
	 */
	private void initViews() {
		// Toolbar  APP标题
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setSubtitle("云笔写 云同步 云批改");
		setSupportActionBar(toolbar);


		// Tapping the warning opens the system location settings. onResume re-checks the switch
		// when the user returns, and request code 1 is not handled in onActivityResult.
		mLocationWarnLayout = findViewById(R.id.ly_location_warn);
		mLocationWarnLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent settingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(settingIntent,1);
			}
		});
		//扫描页
		mScanLayout = findViewById(R.id.layout_scan);
		//调试页
		mDebugLayout = findViewById(R.id.layout_debugging);



		//扫描按钮
		mBtnScan = findViewById(R.id.btn_scan);
		// onClick compares the label against this string to choose its action, so the label text
		// and the behaviour must stay in step.
		mBtnScan.setText(getString(R.string.start_scan));
		mBtnScan.setOnClickListener(this);
		//服务协议和隐私政策
		TextView serviceAgreement = findViewById(R.id.service_agreement);
		// setFlags replaces the paint's existing flags with underline plus anti-aliasing.
		serviceAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		serviceAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWebPage("https://www.vendor.example/user.html");
			}
		});
		TextView privateStatement = findViewById(R.id.private_statement);
		privateStatement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		privateStatement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWebPage("https://www.vendor.example/policy.html");
			}
		});

		/*
			ap 名称输入，停止输入200ms后生效
	    */
		final EditText apNameEdit = findViewById(R.id.ap_name);
		apNameEdit.setText(MainActivity.apName);
		apNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (timer != null) {
					timer.cancel();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Debounce: each text change cancels the pending timer, and a non-empty text
				// schedules a new Timer, since a cancelled one cannot be reused. apName is written
				// 200 ms after the last edit. Clearing the field cancels without scheduling, so
				// apName keeps its previous value.
				if (s.length() >= 1) {
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// Runs on the Timer's own thread and reads the field's text as it is
							// when the timer fires.
							MainActivity.apName = s.toString();
						}
					}, 200);
				}
			}
		});

		//加载动画
		mImgLoading = findViewById(R.id.img_loading);
		mRotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		mRotateAnim.setInterpolator(new LinearInterpolator());

		// One progress dialog is shared by all the connection callbacks.
		mDialog = new ProgressDialog(this);


		// DeviceAdapter 按钮显示和点击事件
		mDeviceAdapter = new DeviceAdapter(MainActivity.this);
		// Connect disconnects every pen and then connects the chosen one, and does nothing if that
		// device is already connected. Disconnect removes the device from the manager only if it
		// is connected.
		mDeviceAdapter.setListener(new DeviceAdapter.OnDeviceActionListener() {
			@Override
			public void onConnect(BleDevice device) {
				//连接
				if (!BlePenStreamManager.getInstance().isConnected(device)) {
					BlePenStreamManager.getInstance().disconnectAll();
					connectDevice(device);
				}
			}

			@Override
			public void onDisConnect(BleDevice device) {
				//断开
				if (BlePenStreamManager.getInstance().isConnected(device)) {
					BlePenStreamManager.getInstance().removeDevice(device);
				}
			}

			@Override
			public void onDetail(BleDevice device) {
			}
		});
		//设备列表
		ListView list = findViewById(R.id.list_device);
		list.setAdapter(mDeviceAdapter);


		//debugging
		mBattery = findViewById(R.id.txt_battery);
		mMemory = findViewById(R.id.txt_memory);
		mImgHold = findViewById(R.id.img_hold);


		findViewById(R.id.btn_read_memory_cache).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// This button stops realtime streaming.
				BlePenStreamManager.getInstance().stopRealtime();
			}
		});

		findViewById(R.id.enter_draw).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//进入绘图页
				Intent intent = new Intent(MainActivity.this, DrawActivity.class);
				MainActivity.this.startActivity(intent);

			}
		});

		findViewById(R.id.btn_close_stream).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Asks the pen for its clock. onValue handles the pen's RTC time as type 1.
				BlePenStreamManager.getInstance().requestRtc();
			}
		});
		findViewById(R.id.btn_disconnect_ble).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//立即校准rtc
				BlePenStreamManager.getInstance().setRtc(System.currentTimeMillis());
			}
		});
		findViewById(R.id.btn_pen_info).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//查询笔状态
				BlePenStreamManager.getInstance().requestPenStatus();
			}
		});
		findViewById(R.id.btn_delete_memory_cache).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				BlePenStreamManager.getInstance().deleteMemoryCache();
			}
		});

		findViewById(R.id.btn_check_updata).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//查询新固件
				BlePenStreamManager.getInstance().checkUpdate(true, new DownloadCallback() {
					@Override
					public void onResult(final int state, String downloadUrl, final String reason) {
						// Replaces any earlier URL with whatever the check returns, including an
						// empty one. Only the reason text is shown, on the UI thread.
						mFirmwareUrl = downloadUrl;
						MainActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, reason, Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
			}
		});
		findViewById(R.id.btn_updata).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFirmwareUpdate();
			}
		});
		findViewById(R.id.btn_set_off_time).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//设置
				showSetOffTimeDialog();
			}
		});
		findViewById(R.id.btn_get_off_time).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//查询
				BlePenStreamManager.getInstance().requestOffTime();
			}
		});
		findViewById(R.id.btn_verify_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showVerifyPasswordDialog();
			}
		});

		findViewById(R.id.btn_change_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showChangePasswordDialog();
			}
		});
		findViewById(R.id.btn_reset_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// No input is needed here. The reason text from the result is logged and shown.
				BlePenStreamManager.getInstance().resetPassword(new ResetPasswordCallback() {
					@Override
					public void onResetResult(int code, String reason) {
						Log.d(TAG, "onResetPassword:" + reason);
						Toast.makeText(getApplicationContext(), "onResetPassword：" + reason, Toast.LENGTH_LONG).show();
					}
				});
			}
		});

		findViewById(R.id.btn_get_coord_mode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BlePenStreamManager.getInstance().requestCoordMode(new CoordModeCallback() {
					@Override
					public void onResult(int mode, String description) {
						Log.d(TAG, "onPenCooordMode: " + description);
						Toast.makeText(mContext,description,Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 0x03, the Bluetooth-enable request, is handled. On success the whole check
		// chain runs again and can still stop at the permission step.
		if (requestCode == 0x03) {
			// 获取蓝牙是否开启信息
			if (resultCode == RESULT_OK) {
				//蓝牙开了
				checkBluetoothAndScan();
			} else {
				Toast.makeText(mContext, "拒绝蓝牙权限", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/*
		定时器 重连等待
 	*/
	class ScanHandler extends Handler {
		/**
		 * Message 101 is sent from onCreate, after every disconnect, after a failed reconnect of
		 * the saved pen, and after a reconnect scan that did not see the saved name.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 101:
					checkBluetoothAndScan();
					break;
			}
		}
	}

	/**
	 * 被销毁
	 */
	@Override
	protected void onDestroy()
	{
		// 断开连接, when a pen was ever chosen
		if (mConnectedDevice != null) {
			// mConnectedDevice is also set when a connection is only requested, so this removal
			// runs even if that attempt never connected.
			BlePenStreamManager.getInstance().removeDevice(mConnectedDevice);
		}
		unbindService(conn);
		if (timer != null) {
			timer.cancel();
		}

		Log.d(TAG, "onDestroy: " + "MainActivity");
		// removeCallbacksAndMessages(null) also drops the pending DrawActivity launch that
		// onConnected posts.
		if (handler != null) {
			// 清除等待中的重连消息
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		super.onDestroy();
	}



}
