/*
 * Shows a screen that scans for Bluetooth Low Energy devices, lists them and lets the user connect
 * to one or disconnect from it through the shared AppContextHolder manager. onCreate wires the
 * views, registers this activity as the manager's listener and adds any device that is already
 * connected. It then runs ensureBluetoothReady, which starts a scan only when an adapter exists,
 * is enabled and both permissions are granted. Scan hits flow through scanCallback into the
 * devices list, deduplicated by address, and a Timer ends the scan after scanTimeoutMillis. Each
 * row holds an int state: 0 idle and 2 connected, which the manager callbacks and the disconnect
 * dialog rewrite before refreshing the adapter.
 */
package com.obbelix.pellemex.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.renrador.pen.model.d;
import cn.renrador.pen.scan.RobotScanCallback;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.model.ConnectionInfo;
import com.obbelix.pellemex.pen2.AppContextHolder;
import com.obbelix.pellemex.pen2.BleDeviceAdapter;
import com.obbelix.pellemex.util.LocationPermissionHelper;
import com.obbelix.pellemex.util.StatusBarUtil;
import com.obbelix.pellemex.view.TwoButtonDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 描述：连接蓝牙页面
 */
public class BleConnectActivity extends BaseActivity
        implements AppContextHolder.BleStateListener {
    /**
     * Service UUID used to build the scan filter in startScan.
     */
    private final UUID serviceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Shared connection manager. initBle registers this activity as its listener and onDestroy
     * clears it.
     */
    private AppContextHolder bleManager;
    /**
     * Null when the hardware has no Bluetooth, in which case ensureBluetoothReady finishes the
     * activity and the scan methods skip the platform calls. onActivityResult reads it again after
     * the user enables Bluetooth.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BleDeviceAdapter deviceAdapter;
    private ListView deviceListView;
    /**
     * Backing list shared by reference with deviceAdapter, so edits show only after
     * notifyDataSetChanged. Entries stay unique by address because addDevice drops repeats.
     */
    private List<ConnectionInfo> devices;
    /**
     * Set true by startScan and false by stopScan. The item click handler reads it to decide
     * whether to halt the scan before connecting.
     */
    private boolean scanning = false;  //是否正在扫描
    /**
     * 10 * 1000 = 10000 ms, passed to Timer.schedule as the delay before the timeout task runs.
     */
    private int scanTimeoutMillis = 10 * 1000;//扫描时间 10s
    private LinearLayout searchingLayout, noResultLayout;  //搜索时布局,搜索无结果时布局
    private TextView searchButton, searchText;
    private ImageView refreshIcon;
    private Animation rotateAnimation;
    /**
     * At most one timer is pending at a time, because startScanTimeout cancels the previous one
     * before creating a new one.
     */
    private Timer scanTimer;
    private TimerTask scanTimeoutTask;
    private LocationPermissionHelper permissionHelper;
    private TwoButtonDialog permissionDialog;
    /**
     * onRequestPermissionsResult compares against this value, so only this activity's own
     * permission request triggers a scan.
     */
    private int permissionRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarColor(this, R.color.white);
        StatusBarUtil.setStatusBarDarkMode(this, true);
        setContentView(R.layout.activity_ble_connect);
        applyWindowInsets();
        initViews();
        // initViews has to run first, because initBle attaches the adapter to deviceListView.
        // initBle has to run before checkConnectedDevice, which needs bleManager, devices and
        // deviceAdapter.
        initBle();
        checkConnectedDevice();
        // This call may finish the activity or launch the enable-Bluetooth screen. The scan starts
        // here only when every check passes.
        ensureBluetoothReady();
    }

    private void initViews() {
        findViewById(R.id.common_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.common_title)).setText(getString(R.string.str_device_connect));

        searchingLayout = findViewById(R.id.ble_in_serach);
        noResultLayout = findViewById(R.id.ble_no_result);
        refreshIcon = findViewById(R.id.ble_fresh);
        searchText = findViewById(R.id.ble_search);
        deviceListView = findViewById(R.id.ble_listview);
        searchButton = findViewById(R.id.ble_search_btn);

        initRotateAnimation();

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //重新搜索
                if (devices.size() == 0) {
                    searchingLayout.setVisibility(View.VISIBLE);
                    noResultLayout.setVisibility(View.GONE);
                }
                ensureBluetoothReady();
            }
        });
    }

    private void initBle() {
        bleManager = AppContextHolder.getInstance();
        // getInstance returns null until the manager has been created, so the first visit creates
        // it with this activity.
        if (bleManager == null) {
            bleManager = AppContextHolder.init(this);
        }
        bleManager.setListener(this);
        permissionHelper = new LocationPermissionHelper(this);
        devices = new ArrayList<>();
        deviceAdapter = new BleDeviceAdapter(BleConnectActivity.this, devices);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping during a scan stops it and resets the search indicator the same way the
                // timeout does.
                if (scanning) {//扫描中，停止
                    stopScan();
                    refreshIcon.clearAnimation();
                    refreshIcon.setVisibility(View.GONE);
                    searchText.setText(getString(R.string.str_research));
                    searchText.setTextColor(getResources().getColor(R.color.mine_text));
                }
                ConnectionInfo ble = deviceAdapter.getItemAt(position);
                String address = ble.getAddress();
                // State 0 starts a connection by address and state 2 asks for confirmation before
                // disconnecting. State 1 does nothing on tap.
                if (ble.getConnectState() == 0) {
                    bleManager.connect(address);
                } else if (ble.getConnectState() == 2) {
                    showDisconnectDialog();
                } else if (ble.getConnectState() == 1) {

                }
            }
        });
    }

    /**
     * Used after a user-confirmed disconnect: every row is marked idle locally, then the list is
     * redrawn.
     */
    private void resetDeviceStates() {
        for (ConnectionInfo device : devices) {
            device.setConnectState(0);
        }
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Linear search by address. For example, a second hit with the same address returns early, so
     * the row keeps its current state. This method does not notify the adapter, so callers do it.
     * The searching panel is hidden once any device is added.
     */
    public void addDevice(ConnectionInfo device) {
        //如果存在相同的设备,则不重新扫描添加
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAddress().equals(device.getAddress())) {
                return;
            }
        }
        devices.add(device);
        searchingLayout.setVisibility(View.GONE);
    }

    public void release() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is cleared first so that later connection callbacks no longer touch this
        // finished activity's views.
        bleManager.setListener(null);
        stopScan();
        // The pending timer is cancelled after stopping, so the timeout task cannot fire after
        // destruction.
        cancelScanTimeout();
        release();
        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // dismissed here.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 matches the ACTION_REQUEST_ENABLE intent sent from ensureBluetoothReady.
        // On OK the checks run again and now pass the enabled test. On cancel the screen closes,
        // since no scan can run.
        if (resultCode == RESULT_OK && requestCode == 11) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            ensureBluetoothReady();
        } else if (resultCode == RESULT_CANCELED && requestCode == 11) {
            finish();
        }
    }

    /**
     * The checks run in a fixed order: adapter present, adapter enabled, then permissions. Each
     * early return hands the flow to another place: finish, onActivityResult or
     * onRequestPermissionsResult.
     */
    public void ensureBluetoothReady() {
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "对不起，您的设备不支持蓝牙,即将退出", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else if (!bluetoothAdapter.isEnabled()) { //蓝牙未打开
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 11);
            return;
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startScan();
        } else {
            // Both permissions are requested in this order, and onRequestPermissionsResult checks
            // grantResults by the same indexes. If location services are off, the settings dialog
            // is shown at the same time.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION},
                    permissionRequestCode);
            if (!permissionHelper.isLocationEnabled()) {
                showLocationPermissionDialog();
            }
        }
    }

    private void checkConnectedDevice() {
        // Adds the manager's current connection as a state-2 row so it is listed before any scan.
        // The c() value is also what onDeviceConnected compares against row addresses.
        d connectedDevice = bleManager.getConnectedDevice();
        if (connectedDevice != null) {
            Logger.verbose("checkDevice", " device connect name is:" + connectedDevice.b());
            ConnectionInfo connectionInfo = new ConnectionInfo(connectedDevice.b(),
                    connectedDevice.c(), 2);
            addDevice(connectionInfo);
            // Called from onCreate on the UI thread, so runOnUiThread runs this immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceAdapter.notifyDataSetChanged();
                }
            });
        } else {
            Logger.verbose("checkDevice", " device disconnect.");
        }
    }

    private void showLocationPermissionDialog() {
        // Kept in a field so that onRequestPermissionsResult, onRestart and onDestroy can dismiss
        // it. Confirm opens settings, and cancel resets the search indicator and shows a toast.
        permissionDialog = new TwoButtonDialog(this, R.style.CommonDialog);
        permissionDialog.setTitle(getString(R.string.str_need_location));
        permissionDialog.setConfirmText(getString(R.string.str_to_setting));
        permissionDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
                permissionHelper.openSettings();
            }
        });
        permissionDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
                refreshIcon.clearAnimation();
                refreshIcon.setVisibility(View.GONE);
                searchText.setText(getString(R.string.str_research));
                searchText.setTextColor(getResources().getColor(R.color.mine_text));
                Toast.makeText(BleConnectActivity.this, getString(R.string.str_cancle_permission),
                        Toast.LENGTH_SHORT).show();
            }
        });
        permissionDialog.show();
    }

    @SuppressWarnings("deprecation")
    public void startScan() {
        noResultLayout.setVisibility(View.GONE);
        refreshIcon.setVisibility(View.VISIBLE);
        refreshIcon.startAnimation(rotateAnimation);
        searchText.setText(getString(R.string.str_searching));
        searchText.setTextColor(getResources().getColor(R.color.main_btn_gray));
        // The UI switches to searching before the callback check. If the callback is null, no
        // timeout is scheduled and the indicator keeps spinning.
        scanning = true;
        // Typed as Object because it is cast to ScanCallback on API 21 and above, and to
        // LeScanCallback on API 18 to 20.
        final Object callback = scanCallback.getScanCallback();
        if (callback != null) {
            // The timeout is scheduled before the adapter check, so the indicator is still reset
            // after 10 s even if no platform scan starts.
            startScanTimeout();
            if (bluetoothAdapter != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //5.0以上进行扫描
                    //配置扫描选项
                    ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    //配置扫描过滤
                    List<ScanFilter> filters = new ArrayList<>();
                    ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build();
                    filters.add(filter);
                    // Only devices advertising the service reach the callback.
                    bluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, (ScanCallback) callback);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // This older API gets no service filter, so every advertising LE device
                    // reaches onResult.
                    bluetoothAdapter.startLeScan((BluetoothAdapter.LeScanCallback) callback);
                }
            }
        }
    }

    public void stopScan() {
        scanning = false;
        // The platform identifies a running scan by its callback object, so the same object that
        // startScan passed is needed to stop it.
        final Object callback = scanCallback.getScanCallback();
        if (callback != null && bluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // getBluetoothLeScanner returns null while Bluetooth is off, so that case skips
                // the stop call.
                if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                    bluetoothAdapter.getBluetoothLeScanner().stopScan((ScanCallback) callback);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) callback);
            }
        }
    }

    @Override
    public void onConnectError(int errcode, String errMessage) {
        //连接错误
        for (ConnectionInfo device :
                devices) {
            // Every row is reset, not only the one that failed. The list is changed on the calling
            // thread and only the redraw is posted to the UI thread.
            device.setConnectState(0);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDeviceConnected(d device) {
        //连接成功
        for (ConnectionInfo ble : devices) {
            // Marks the first row whose address equals device.c(). Addresses are unique, so the
            // loop stops there. If no row matches, the list is redrawn unchanged.
            if (ble.getAddress().equals(device.c())) {
                ble.setConnectState(2);
                break;
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    private void startScanTimeout() {
        cancelScanTimeout();
        // A new Timer is made each time because a cancelled Timer rejects further schedule calls.
        scanTimer = new Timer();
        scanTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread. View updates must be posted to the UI
                // thread, but stopScan and cancelScanTimeout run here directly.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showScanFinished();
                        refreshIcon.clearAnimation();
                        refreshIcon.setVisibility(View.GONE);
                        searchText.setText(getString(R.string.str_research));
                        searchText.setTextColor(getResources().getColor(R.color.mine_text));
                    }
                });
                stopScan();
                // Cancelling from inside the task stops the timer thread after this run. The
                // fields are nulled so the next startScanTimeout builds fresh ones.
                cancelScanTimeout();
            }
        };
        scanTimer.schedule(scanTimeoutTask, scanTimeoutMillis);
    }

    /**
     * startScan and stopScan take the platform callback from getScanCallback. Each hit arrives in
     * onResult.
     */
    RobotScanCallback scanCallback = new RobotScanCallback() {
        @Override
        public void onFailed(int error) {
        }

        @Override
        public void onResult(BluetoothDevice device, int rssi, boolean isSPP) {
            //发现新设备
            ConnectionInfo ble = new ConnectionInfo(device.getName(),
                    device.getAddress(), 0);
            // New hits start in state 0. addDevice drops a repeat address, and the redraw happens
            // for every hit either way.
            addDevice(ble);
            deviceAdapter.notifyDataSetChanged();
        }
    };

    private void initRotateAnimation() {
        // One full turn every 1000 ms around the view's centre (0.5 of its own size on each axis),
        // repeating until clearAnimation is called.
        rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(true);  //设置动画结束之后的状态是否是动画的最终状态，true，表示是保持动画结束时的最后一帧的状态.
        rotateAnimation.setDuration(1000L);
    }

    //扫描完成
    private void showScanFinished() {
        searchingLayout.setVisibility(View.GONE);
        refreshIcon.clearAnimation();
        refreshIcon.setVisibility(View.GONE);
        searchText.setText(getString(R.string.str_research));
        searchText.setTextColor(getResources().getColor(R.color.mine_text));
        // Picks the no-result panel or the list by whether any device was added during the scan.
        if (devices.size() == 0) {//无搜索结果显示
            noResultLayout.setVisibility(View.VISIBLE);
        } else {
            noResultLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each field is checked for null before it is cancelled and then cleared, so repeated calls do
     * nothing extra.
     */
    private void cancelScanTimeout() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        if (scanTimeoutTask != null) {
            scanTimeoutTask.cancel();
            scanTimeoutTask = null;
        }
    }

    private void showDisconnectDialog() {
        final TwoButtonDialog dialog = new TwoButtonDialog(this, R.style.CommonDialog);
        dialog.setTitle(getString(R.string.str_sure_disconnect));
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows are reset locally right after the disconnect request, without waiting for a
                // manager callback.
                bleManager.disconnect();
                resetDeviceStates();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    protected void applyWindowInsets() {
        // Only on API 23 and above: the first child of the content root gets fitsSystemWindows, so
        // the layout sits below the status bar coloured in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Get the content view and set fitsSystemWindows on its first child
            View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            if (contentView != null) {
                contentView.setFitsSystemWindows(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only when both requested permissions, in request order, come back granted is the dialog
        // dismissed and the scan started.
        if (requestCode == permissionRequestCode && grantResults.length > 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            // If the location dialog opened alongside the request is still up, it is closed before
            // scanning.
            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
            startScan();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the activity returns to the foreground with location now enabled, the settings
        // dialog is dismissed. The scan is not restarted here.
        if (permissionHelper != null && permissionHelper.isLocationEnabled()) {
            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
        }
    }
}
