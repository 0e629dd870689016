/*
 * Runs a one-tap Bluetooth scan screen. Tapping the check button logs a statistics event, asks for
 * fine location permission, then starts a BLE scan; the scan's start callback also launches
 * classic discovery and a timed progress bar. The BLE scan callback and the broadcast receiver
 * both turn each found device into a "name:distance" string in blist, with the distance estimated
 * from signal strength. A background thread advances index about every 200 ms and posts messages
 * to mHandler on the main thread; the handler mirrors index into the progress bar and, for a
 * message other than 0x111 with the bar at 100, opens BleListActivity with blist, or
 * NoBleDeviceActivity when blist is empty. isOpen, which the switch presenter updates through
 * bluetoothSwitchState, decides whether the button scans or opens system Bluetooth settings.
 */
package com.valvatec.priavcyshield.mvp.search.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.google.gson.Gson;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.valvatec.priavcyshield.MainActivity;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.ResultBean;
import com.valvatec.priavcyshield.mvp.guid.GuidActivity;
import com.valvatec.priavcyshield.mvp.search.ReminderActivity;
import com.valvatec.priavcyshield.mvp.search.face.FaceSearchActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.sunfusheng.marqueeview.MarqueeView;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BleSearchActivity extends BaseActivity implements View.OnClickListener, BleImp {
    private ImageButton mIbPerson;
    private ImageButton mIbRadar;
    private TextView mTvSearch;
    private TextView mTvFaceCheck;
    private MarqueeView mMarqueeView;
    private ProgressBar mProgressbar;
    private TextView mTvAutoCheck;
    private TextView mTvBlueTitle;
    private View mTvFaceMore;
    private RelativeLayout mRlMarqueeview;
    private ImageView mIvLine;
    /**
     * Duplicate-free copy of blist that keeps the original order; it is rebuilt on every BLE scan
     * result and only logged here.
     */
    private ArrayList<String> mLt;
    /**
     * Every BluetoothDevice seen by the broadcast receiver, without repeats; it is cleared on
     * pause, stop and destroy.
     */
    private List<BluetoothDevice> bluetoothlist = new ArrayList<>();

    /**
     * True when Bluetooth is taken as on; it switches the main button between scanning and opening
     * system settings, and also picks the layout shown in onResume.
     */
    private boolean isOpen;
    private BleSwitch_Presenter mBluetoothSwitch_presenter;//蓝牙开关监听

    private RotateAnimation mRotateAnimation;//图片旋转动画

    /**
     * Created in scanBluetooth only when a scan runs, so a non-null value also means the receiver
     * was registered in that same call.
     */
    private Handler mHandler;
    /**
     * Progress counter from 0 to 100; doWork raises it on the worker thread and onResume resets it
     * to 0.
     */
    private int index = 0;//进度控制参数
    /**
     * Last index value the handler copied into the progress bar; the worker thread reads it to
     * choose which message code to send.
     */
    private int mProgressStaus = 0;//进度条主动参数
    /**
     * Gets one random value from 0 to 99 per progress step; doWork bounds its writes by the array
     * length of 100.
     */
    private int[] randData = new int[100];//随机数
    private LinearLayout mLlEnable;
    private LinearLayout mLlDisable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBluetoothSwitch_presenter = new BleSwitch_Presenter(this, this);
        // Stores the boolean returned when asking the default adapter to enable Bluetooth;
        // bluetoothSwitchState overwrites it whenever the switch state changes.
        isOpen = BluetoothAdapter.getDefaultAdapter().enable();
        mBle = Ble.getInstance();
        //1.初始化View
        mIbPerson = findViewById(R.id.ib_person);
        mIbRadar = findViewById(R.id.ib_radar);
        mTvSearch = findViewById(R.id.tv_search_bluetooth);
        mTvFaceCheck = findViewById(R.id.tv_face_check);
        mMarqueeView = findViewById(R.id.marqueeView);
        mProgressbar = findViewById(R.id.progress_search);
        mTvAutoCheck = findViewById(R.id.tv_auto_check);
        mTvBlueTitle = findViewById(R.id.tv_blue_title);
        mTvFaceMore = findViewById(R.id.tv_face_search_more);
        mRlMarqueeview = findViewById(R.id.rl_marqueeView);
        mIvLine = findViewById(R.id.iv_bluetooth_line);
        mLlEnable = findViewById(R.id.ll_enable);
        mLlDisable = findViewById(R.id.ll_disable);


        //2.设置监听事件
        mIbPerson.setOnClickListener(this);
        mIbRadar.setOnClickListener(this);
        mTvSearch.setOnClickListener(this);
        mTvFaceCheck.setOnClickListener(this);
        mTvFaceMore.setOnClickListener(this);

        //3.设置文字滚动
        initTextAnimation();

        //4.设置图片旋转
        initRotation();

    }


    //Ble蓝牙检测对象
    private Ble<BleDevice> mBle;

    //-------------------------动画设置----------------------------------
    private void initRotation() {
        //1.图片绕自己中心旋转
        mRotateAnimation = new RotateAnimation(0, 3960, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        //2.动画完成后保持位置
        mRotateAnimation.setFillAfter(true);
        //3.动画时间
        mRotateAnimation.setDuration(50000);
        //4.重复次数
        mRotateAnimation.setRepeatCount(50);
        //5.设置线性插值器（匀速旋转）
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        //6.动画运行时与壁纸分离
        mRotateAnimation.setDetachWallpaper(true);
    }

    //-------------------------滚动设置----------------------------------------
    private void initTextAnimation() {
        // The three tips are handed to the marquee once here; onStart and onStop only start and
        // stop its flipping.
        List<String> info = new ArrayList<>();
        info.add("安全第一，小心触电");
        info.add("卫生间，床对面，偷拍泛滥多注意");
        info.add("搜到摄像头，报警不慌张");
        mMarqueeView.startWithList(info);
    }

    //-------------------------生命周期----------------------------------------------

    @Override
    public void onStart() {
        super.onStart();
        // Removes any rotation left on the line image from a previous scan, since setFillAfter
        // keeps the final angle after the animation ends.
        mMarqueeView.startFlipping();
        mIvLine.clearAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTvBlueTitle.setText("蓝牙摄像头检测");
        // Both counters go back to 0 so the next scan's progress starts from empty, and the
        // buttons that scanBluetooth disabled are enabled again.
        index = 0;
        mProgressStaus = 0;
        mIbPerson.setEnabled(true);
        mIbRadar.setEnabled(true);
        mTvSearch.setEnabled(true);
        mTvFaceCheck.setEnabled(true);
        mTvFaceMore.setEnabled(true);
        mTvAutoCheck.setVisibility(View.VISIBLE);
        mRlMarqueeview.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
        mTvSearch.setBackgroundResource(R.drawable.shape_botton_blue_bg);
        // Shows the scan layout when Bluetooth is taken as on, otherwise the layout that prompts
        // the user to open it.
        if (isOpen) {
            mTvSearch.setText("一键检测");
            mTvFaceMore.setVisibility(View.VISIBLE);
            mLlDisable.setVisibility(View.GONE);
            mLlEnable.setVisibility(View.VISIBLE);
            mIbRadar.setVisibility(View.VISIBLE);
        } else {
            mTvSearch.setText("打开蓝牙");
            mTvFaceCheck.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG); //粗体
            mTvFaceMore.setVisibility(View.VISIBLE);
            mLlDisable.setVisibility(View.VISIBLE);
            mLlEnable.setVisibility(View.GONE);
            mIbRadar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Found devices are dropped whenever the screen leaves the foreground, so each visit
        // starts with empty lists.
        if (blist != null) {
            blist.clear();
        }
        if (bluetoothlist != null) {
            bluetoothlist.clear();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mMarqueeView.stopFlipping();
        // Resets the bar so it shows empty when the screen comes back.
        mProgressbar.setProgress(0);
        if (blist != null) {
            blist.clear();
        }
        if (bluetoothlist != null) {
            bluetoothlist.clear();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBluetoothSwitch_presenter != null) {
            mBluetoothSwitch_presenter.onDestroy();
        }
        //检测时（getBluetoothlist）注册了搜索结果的广播接收器，同时建了mHandler
        if (mHandler != null) {
            unregisterReceiver(receiver);
        }
        if (blist != null) {
            blist.clear();
        }
        if (bluetoothlist != null) {
            bluetoothlist.clear();
        }
    }

    @Override
    public int initLayout() {
        return R.layout.activity_bluetooth_search;
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.ib_person:
                startActivity(new Intent(this, PersonCenterActivity.class));
                break;
            case R.id.ib_radar:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                break;

            case R.id.tv_face_search_more:
                Intent intent1 = new Intent(this, GuidActivity.class);
                startActivity(intent1);
                break;
            case R.id.tv_face_check:
                // The face entry acts on its current text: "人脸搜索" leads to face search or the
                // guide, "温馨提示" leads to the reminder screen, and any other text does nothing.
                if (mTvFaceCheck.getText().toString().equals("人脸搜索")) {
                    SharedPreferences check = getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE);
                    // FIRSTCOMIN reads 0 when it was never stored. Only the value 1 opens
                    // FaceSearchActivity; any other value, 0 included, goes through the guide
                    // first.
                    int firstcomin = check.getInt("FIRSTCOMIN", 0);
                    switch (firstcomin) {
                        default:
                            Intent intentguid = new Intent(this, GuidActivity.class);
                            startActivity(intentguid);
                            break;
                        case 1:
                            Intent facesearch = new Intent(this, FaceSearchActivity.class);
                            startActivity(facesearch);
                            break;
                    }
                } else if (mTvFaceCheck.getText().toString().equals("温馨提示")) {
                    Intent intent2 = new Intent(this, ReminderActivity.class);
                    startActivity(intent2);
                }

                break;

            case R.id.tv_search_bluetooth:

                //统计：用户点击检测蓝牙类别
                Statistics(2);

                //申请定位权限
                Acp.getInstance(this).request(new AcpOptions.Builder().setPermissions(Manifest.permission.ACCESS_FINE_LOCATION).build(), new AcpListener() {
                    @Override
                    public void onGranted() {
                        // Scanning starts only after fine location is granted; on denial nothing
                        // happens.
                        search();
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                    }
                });
                break;
        }
    }

    private void search() {
        // BLE scan results feed blist, and the scan's start callback is what starts the busy UI,
        // classic discovery and the progress timer.
        BleScanCallback bleScanCallback = new BleScanCallback<BleDevice>() {
            @Override
            public void onLeScan(BleDevice device, int rssi, byte[] scanRecord) {
                //记录扫到的设备名和估算距离
                double v = (StrictMath.abs(rssi) - 59) / 25.0;
                // Distance is 10 raised to (|rssi| - 59) / 25, printed with two decimals. For
                // example, rssi -84 gives (84 - 59) / 25 = 1 and "10.00"; rssi -59 gives 0 and
                // "1.00".
                Formatter formatter = new Formatter();
                String s = formatter.format("%.2f", Math.pow(10, v)).toString();
                // An entry is added only if the exact name and distance string is not already
                // present, so one device can appear several times if its estimated distance
                // changes.
                if (!blist.contains(device.getBleName() + ":" + s)) {
                    blist.add(device.getBleName() + ":" + s);
                }

                // Rebuilt from blist on every result, keeping first occurrences in order; because
                // blist already holds no repeats, the copy matches it.
                mLt = new ArrayList<>();
                Set set = new HashSet();
                for (String str : blist) {
                    if (set.add(str)) {
                        mLt.add(str);
                    }
                }


                Log.e("测试123456789", "handleMessage: " + mLt.toString());
            }

            @Override
            public void onStart() {
                // scanBluetooth is called from this callback, so progress and discovery start only
                // once the BLE library reports that the scan has started.
                super.onStart();
                Log.e("123456", "onStart: ");

                //扫描中的状态
                scanBluetooth();
            }

            @Override
            public void onStop() {
                super.onStop();
                Log.e("123456", "onStop: ");

            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // Scan failures are only logged here.
                Log.e("123456", "onScanFailed: " + errorCode);
            }
        };
        //开始搜索
        mBle.startScan(bleScanCallback);
    }

    /**
     * Found devices as "name:distance" strings, filled by both the BLE callback and the receiver,
     * and passed to BleListActivity as the "blelist" extra.
     */
    private ArrayList<String> blist = new ArrayList<>();

    private void scanBluetooth() {
        /**
         * 1.点击按钮执行动画
         * 2.进度条执行进度显示
         * 3.进入检测结果页
         */


        if (isOpen) {
            // While scanning, the buttons are disabled so no other screen and no second scan can
            // start; onResume enables them again.
            mTvSearch.setBackgroundResource(R.drawable.shape_botton_blue_pressed);

            mIbPerson.setEnabled(false);
            mIbRadar.setEnabled(false);
            mTvSearch.setEnabled(false);
            mTvFaceCheck.setEnabled(false);
            mTvFaceMore.setEnabled(false);
            // The rotation turns 3960 degrees, eleven full turns, in each 50 s pass and repeats up
            // to 50 times, so it keeps spinning through the scan until onStart clears it.
            mIvLine.startAnimation(mRotateAnimation);
            mTvSearch.setText("检测中");
            mTvAutoCheck.setVisibility(View.GONE);
            mRlMarqueeview.setVisibility(View.VISIBLE);
            mProgressbar.setVisibility(View.VISIBLE);
            mTvAutoCheck.setVisibility(View.GONE);
            mTvBlueTitle.setText("蓝牙检测中");


            // Classic discovery runs alongside the BLE scan, and the worker thread then drives the
            // progress bar through 100 steps of 200 ms, roughly 20 s.
            getBluetoothlist();
            initProgress();
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    int what = msg.what;
                    // Code 0x111 copies index into the bar; any other code first checks whether
                    // the bar has reached 100 before leaving this screen.
                    if (what == 0x111) {
                        mProgressStaus = index;
                        mProgressbar.setProgress(mProgressStaus);
                    } else {
                        /**
                         * 条件：
                         * 1.进度为100时跳到页面
                         * 2.蓝牙列表有数据时跳到蓝牙列表展示
                         *
                         */
                        if (mProgressbar.getProgress() == 100) {
                            Log.e("测试123456", "handleMessage: " + blist.toString());
                            // A non-empty blist opens the list screen; an empty one opens the
                            // no-device screen.
                            if (blist.size() > 0) {//跳转列表页
                                Intent intent = new Intent();
                                intent.setClass(BleSearchActivity.this, BleListActivity.class);
                                intent.putStringArrayListExtra("blelist", blist);
                                startActivity(intent);


                            } else {//列表为空时提示未发现设备
                                startActivity(new Intent(BleSearchActivity.this, NoBleDeviceActivity.class));
                            }

                        }

                    }
                }
            };
        } else {//跳转到系统蓝牙设置
            // Reached when Bluetooth is taken as off; the user is sent to system Bluetooth
            // settings instead of scanning.
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        }


    }

    /**
     * Each loop step runs doWork, which adds 1 to index and sleeps 200 ms. It then posts 0x111
     * while mProgressStaus is below 100, and 0x110 otherwise. The loop stops once index reaches
     * 100.
     */
    private void initProgress() {
        new Thread() {
            public void run() {
                super.run();
                while (index < 100) {
                    doWork();
                    Message m = new Message();
                    if (mProgressStaus < 100) {
                        m.what = 0x111;
                        mHandler.sendMessage(m);
                    } else {
                        m.what = 0x110;
                        mHandler.sendMessage(m);
                    }
                }
            }
        }.start();

    }

    /**
     * Synchronized on the activity, so steps from more than one worker thread take turns updating
     * index; returns index after the step.
     */
    public synchronized int doWork() {
        //上次检测的线程可能还在走，满100后不再写
        if (index < randData.length) {
            randData[index++] = (int) (Math.random() * 100);
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return index;
    }

    /**
     * Registers the receiver for found-device, bond, scan-mode, adapter-state and
     * discovery-finished broadcasts before discovery starts, so results that arrive early still
     * reach it.
     */
    private void getBluetoothlist() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        //注册广播接收器，接收并处理搜索结果
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(receiver, filter);

        adapter.startDiscovery();
    }

    /**
     * Handles the broadcasts registered in getBluetoothlist on the main thread. It adds devices to
     * bluetoothlist, and adds unbonded ones to blist as distance strings.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("BLUE", action);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (!bluetoothlist.contains(device))
                    bluetoothlist.add(device);
                // Bonded devices are left out of blist; only unbonded ones get a distance entry,
                // using the same formula as the BLE callback.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // EXTRA_RSSI is read as a short. A missing extra reads as 0, which gives (0 -
                    // 59) / 25 = -2.36 and a distance of "0.00".
                    int rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
                    double v = (StrictMath.abs(rssi) - 59) / 25.0;
                    Formatter formatter = new Formatter();
                    String s = formatter.format("%.2f", Math.pow(10, v)).toString();
                    Log.e("距离", "onReceive: " + device.getName() + ":" + s);
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        if (!blist.contains(device.getName() + ":" + s)) {
                            blist.add(device.getName() + ":" + s);
                        }
                    }


                    Log.e("测试123456789", "handleMessage: " + blist.toString());

                }
            } else if (!BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)
                    && !BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Other registered actions, such as bond or adapter state changes, add their
                // device to bluetoothlist when the intent carries one.
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); // 获取当前查找到的设备
                if (device != null && !bluetoothlist.contains(device)) {
                    bluetoothlist.add(device);
                    Log.e("BLUE", device.getName() + "__add");
                }
            }
        }
    };

    @Override
    public void bluetoothSwitchState(int state) {

        //接口方法
        switch (state) {
            // Called by the switch presenter when the phone's Bluetooth switch changes. Both
            // branches set the face entry to "人脸搜索", so a click on it goes to face search rather
            // than the reminder.
            case BleImp.BLUETOOTH_STATE_ENABLED://手机蓝牙开开启
                isOpen = true;
                mTvSearch.setText("一键检测");
                mTvFaceCheck.setText("人脸搜索");
                mTvFaceMore.setVisibility(View.VISIBLE);
                mLlDisable.setVisibility(View.GONE);
                mLlEnable.setVisibility(View.VISIBLE);
                mIbRadar.setVisibility(View.VISIBLE);

                break;

            case BleImp.BLUETOOTH_STATE_DISABLED://手机蓝牙开关被关闭
                isOpen = false;
                mTvSearch.setText("打开蓝牙");
                mTvFaceCheck.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG); //粗体
                mTvFaceCheck.setText("人脸搜索");
                mTvFaceMore.setVisibility(View.VISIBLE);
                mLlDisable.setVisibility(View.VISIBLE);
                mLlEnable.setVisibility(View.GONE);
                mIbRadar.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Posts {"channel_key": CHANNEL, "type": type} as JSON to the statistics endpoint without
     * waiting; the response and any failure are ignored. The Bluetooth check button sends type 2.
     */
    private void Statistics(int type) {
        Map<String, Object> map = new HashMap<>();
        map.put("channel_key", AppConstant.CHANNEL);
        map.put("type", type);
        Gson gson = new Gson();
        String json = gson.toJson(map);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        RetrofitUtils.getInstance(this).statis(requestBody).enqueue(new Callback<ResultBean>() {
            @Override
            public void onResponse(Call<ResultBean> call, Response<ResultBean> response) {

            }

            @Override
            public void onFailure(Call<ResultBean> call, Throwable t) {

            }
        });
    }
}
