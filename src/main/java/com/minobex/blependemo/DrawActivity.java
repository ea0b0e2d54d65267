/*
 * Shows pen strokes and pen status from the BLE pen library on a page-shaped canvas, with buttons
 * that switch the pen's receive and transfer modes. onCreate registers with EventBus, reads the
 * saved menu mode and calls initViews. initViews finds the views and posts a task that sizes the
 * page to the paper's ratio and adds the CanvasFrame once the layout has sizes. Each
 * CoordinateInfo then reaches onGetMessage on the main thread, where it is drawn, shown as text
 * and, for offline data, drives the progress bar.
 */
package com.minobex.blependemo;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minobex.blepenlib.BlePenStreamManager;
import com.minobex.blepenlib.data.CoordinateInfo;
import com.minobex.blepenlib.utils.PrefsUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DrawActivity extends AppCompatActivity {

    // 纸张的宽高及高宽比
    public static int sampleWidth = 5600;
    public static int sampleHeight = 7920;
    /**
     * Height over width of the paper, rounded half-up to three decimals: 7920 / 5600 = 1.41428…
     * becomes 1.414.
     */
    public static float aspectRatio = BigDecimal.valueOf((double) sampleHeight / sampleWidth)
            .setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();

    // 输入AP名称后延时保存的定时器
    private Timer delayTimer;
    // 当前书写的书写状态
    private String currentAction;
    private LinearLayout workNumLayout;
    private LinearLayout modeLayout;
    private ImageView holdImage;
    private MyProgress mProgBar;                        // 离线传输进度条
    private TextView mProgtxt;                          // 离线传输进度文字
    private TextView writeText;                         // 标记当前书写的状态,抬笔,落笔,移动
    private TextView timeText;                          // 记录接收到笔数据的时间戳
    private TextView paperAddressText;                  // 标记当前的纸张码
    private TextView forceText;                         // 记录当前按笔的力道
    private TextView coordinateText;                    // 记录当前笔尖的坐标
    private Context context;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
    // 当前手机的宽度 和 高度
    private int screenHeight = 1920;
    private int screenWidth = 1080;
    private Object lock = new Object();

    private boolean menuMode;                           // 标记是否进入调试模式, 默认false=正常模式, true=调试模式
    private LinearLayout noteContainer;                 // CanvasFrame的容器
    private CanvasFrame canvasFrame;
    private CanvasFrame.SignatureView signatureView;

    private void initViews() {
        // 初始化 ToolBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setSubtitle("云笔写 云同步 云批改");
        setSupportActionBar(toolbar);

        // The display size is only a first value; the posted task below replaces screenWidth and
        // screenHeight with the note layout's own size.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            // 屏幕宽度 (单位:像素px)
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        // 1. 根据模式显示或隐藏调试布局
        modeLayout = findViewById(R.id.layout_mode);
        workNumLayout = findViewById(R.id.work_num);
        // menuMode is already read from preferences by onCreate before this runs, so the debug
        // rows start in the saved state; INVISIBLE keeps their space in the layout.
        if (menuMode) {
            modeLayout.setVisibility(View.VISIBLE);
            workNumLayout.setVisibility(View.VISIBLE);
        } else {
            modeLayout.setVisibility(View.INVISIBLE);
            workNumLayout.setVisibility(View.INVISIBLE);
        }
        final RelativeLayout noteLayout = findViewById(R.id.note_layout);
        noteContainer = findViewById(R.id.note);

        // The note layout has no size until it has been laid out, so the sizing and canvas setup
        // are posted to run on a later pass of the main loop instead of here.
        noteContainer.post(new Runnable() {
            public void run() {

                screenHeight = noteLayout.getHeight();
                screenWidth = noteLayout.getWidth();

                int height = screenHeight;
                int width = screenWidth;
                // Fits the largest page of the paper's ratio into the layout: for 1000 x 1200,
                // 1200 is not above 1000 * 1.414 = 1414, so height stays 1200 and width becomes
                // (int)(1200 / 1.414) = 848; a taller layout keeps the width and shrinks the
                // height instead.
                if (height > (int) (width * aspectRatio)) {
                    height = (int) (width * aspectRatio);
                } else {
                    width = (int) (height / aspectRatio);
                }
                RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(width, height);
                rParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                // The new params centre the page, but the container only takes this size on the
                // next layout, which is why the canvas is sized later in a layout listener.
                noteContainer.setLayoutParams(rParams);

                // 2. 添加Canvas容器布局,用于绘制笔迹
                canvasFrame = new CanvasFrame(context);
                signatureView = canvasFrame.signatureView;

                // 3. 设置画布的背景图
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.a51).copy(Bitmap.Config.ARGB_4444, true);
                canvasFrame.signatureView.setSignatureBitmap(bitmap);
                noteContainer.addView(canvasFrame);
                canvasFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            public void onGlobalLayout() {
                                // The listener removes itself on its first call, so the canvas is
                                // sized and the touch listener attached once, using the container
                                // size after the new params took effect.
                                canvasFrame.getViewTreeObserver().removeOnGlobalLayoutListener(
                                        this);
                                canvasFrame.setLayout(noteContainer.getWidth(), noteContainer.getHeight());
                                noteContainer.setOnTouchListener(canvasFrame.touchListener);
                            }
                        });
            }
        });

        // 4. 解析笔数据显示到UI
        timeText = findViewById(R.id.txt_time);
        mProgBar = findViewById(R.id.pgsBar);
        mProgtxt = findViewById(R.id.txt_progress);
        writeText = findViewById(R.id.txt_write);
        holdImage = findViewById(R.id.img_hold);
        paperAddressText = findViewById(R.id.txt_paper_addres);
        forceText = findViewById(R.id.txt_force);
        coordinateText = findViewById(R.id.txt_coordinate);

        //清空画布
        Button clearBtn = findViewById(R.id.btn_clear_canvas);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });
        //开始接收数据
        Button startBtn = findViewById(R.id.btn_start_receive_mode);
        // Each of these mode buttons only forwards to the shared BlePenStreamManager instance;
        // what the pen does in each mode is decided there.
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlePenStreamManager.getInstance().startReceiveMode();
            }
        });
        //停止接受数据
        Button stopBtn = findViewById(R.id.btn_stop_receive_mode);
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlePenStreamManager.getInstance().stopReceiveMode();
            }
        });
        //设置成实时传输模式
        Button realTimeBtn = findViewById(R.id.btn_set_realtime_mode);
        realTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlePenStreamManager.getInstance().startRealtimeMode();
            }
        });
        //设置为存储模式
        Button storageBtn = findViewById(R.id.btn_set_storage_mode);
        storageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlePenStreamManager.getInstance().startStorageMode();
            }
        });
        //set hover mode
        Button hoverBtn = findViewById(R.id.btn_hover_mode);
        hoverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlePenStreamManager.getInstance().startHoverMode();
            }
        });

        //ap name setting.
        EditText apName = findViewById(R.id.ap_name);
        // The field starts from the static MainActivity.apName, which is also where the delayed
        // save below writes, so the value stays after this activity closes.
        apName.setText(MainActivity.apName);
        apName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels the save scheduled by the previous one, so only an edit
                // followed by 200 ms of quiet is written.
                if (delayTimer != null) {
                    delayTimer.cancel();
                }
            }
            @Override
            public void afterTextChanged(final Editable s) {
                // An empty field schedules nothing, so clearing the text keeps the last saved
                // name; the TimerTask runs on the Timer's own thread, not the main thread.
                if (s.length() >= 1) {
                    // 输入停止200ms后再保存AP名称
                    delayTimer = new Timer();
                    delayTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            MainActivity.apName = s.toString();
                        }
                    }, 200);
                }
            }
        });

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw);
        // Registered here and unregistered in onDestroy, so onGetMessage receives events only
        // while this activity exists.
        EventBus.getDefault().register(this);
        // context must be set before the preferences lookup and initViews, whose posted task
        // builds the CanvasFrame and decodes the background with it.
        context = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String menu = PrefsUtils.getInstance(context).getString("menu");
        // A missing or empty "menu" value means normal mode; any stored number other than 0 turns
        // debug mode on.
        menuMode = !TextUtils.isEmpty(menu) && Integer.parseInt(menu) != 0;

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The order values become the stored mode: 演示模式 uses Menu.NONE (0) and 调试模式 uses
        // Menu.FIRST (1), so onOptionsItemSelected saves "0" or "1".
        menu.add(0, 1, Menu.NONE, "演示模式");
        menu.add(0, 2, Menu.FIRST, "调试模式");
        return true;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Cancelling stops a pending AP-name save from firing after the activity is gone.
        if (delayTimer != null) {
            delayTimer.cancel();
        }
    }

    // EventBus接受到解析好的笔迹信息,显示到UI界面
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessage(CoordinateInfo msg) {
        // 绘制点and线; the page is made by a task posted in onCreate, and data can come before it
        if (signatureView != null) {
            signatureView.drawPenData(msg);
        }

        // State 0 is shown as down, 1 as move, and any other value as up.
        currentAction = msg.state == 0 ? "down" : msg.state == 1 ? "move" : " up ";
        // msg.time is passed to Date as milliseconds, and the format prints it down to the
        // millisecond.
        timeText.setText("time:" + timeFormat.format(new Date(msg.time)));
        writeText.setText(currentAction);
        coordinateText.setText(msg.coordX + "/" + msg.coordY);
        forceText.setText(msg.coordForce + "");
        paperAddressText.setText(msg.pageAddress);

        if (msg.offline) {
            // The bar and its text are shown on the first offline point, while the bar is still
            // GONE; later points only update them.
            if (mProgBar.getVisibility() == View.GONE) {
                Log.d("DrawActivity_tag", "run:离线传输开始 ");
                mProgBar.setVisibility(View.VISIBLE);
                mProgtxt.setVisibility(View.VISIBLE);
            }
            // A zero total skips the percentage so nothing is divided by zero; integer maths gives
            // whole percents, e.g. 50 of 200 received is 25.
            if (msg.totalSize != 0) {
                int progress = (msg.receiveSize * 100 / msg.totalSize);
                mProgBar.setProgress(progress);
                mProgtxt.setText(" 上传进度：" + msg.receiveSize + "/" + msg.totalSize);
            }
            // The equality is checked after the update, so the last point still sets the final
            // progress before the bar is hidden; only the bar is hidden here, and with a zero
            // total and zero received it is hidden at once.
            if (msg.receiveSize == msg.totalSize && mProgBar.getVisibility() == View.VISIBLE) {
                mProgBar.setVisibility(View.GONE);
                Log.d("DrawActivity_tag", "run:离线传输完毕 ");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // The item's order, not its id, is saved and then read straight back, so the stored string
        // decides the mode by the same rule as at startup.
        PrefsUtils.getInstance(context).putString("menu", String.valueOf(item.getOrder()));
        String menu = PrefsUtils.getInstance(context).getString("menu");
        boolean isDebug;
        if (TextUtils.isEmpty(menu) || Integer.parseInt(menu) == 0) {
            isDebug = false;
        } else {
            isDebug = true;
        }

        menuMode = isDebug;
        if (menuMode) {
            modeLayout.setVisibility(View.VISIBLE);
            workNumLayout.setVisibility(View.VISIBLE);
        } else {
            modeLayout.setVisibility(View.INVISIBLE);
            workNumLayout.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A showing dialog is dismissed and its reference cleared when the activity pauses.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (progressDialog != null) {
            progressDialog = new ProgressDialog(context);
        }
    }

    private ProgressDialog progressDialog;

}
