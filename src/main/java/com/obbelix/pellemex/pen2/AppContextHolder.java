/*
 * Keeps one process-wide link to the pen service and turns its position events into normalized
 * coordinates for a listener. init creates the single instance from the application context, and
 * its constructor binds the service; onServiceConnected then registers the callback on the
 * returned binder. When state 6 arrives, the device result is stored and updateScale fixes a 16:9
 * area in pen coordinates. onPenPositionChanged throttles points by type and divides them by that
 * area before calling the PenDeviceListener. Disconnects and binder death clear the stored device,
 * and errors reach the BleStateListener.
 */
package com.obbelix.pellemex.pen2;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import cn.renrador.pen.RenraDorServiceImpl;
import cn.renrador.pen.model.d;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.util.AppConfig;

public class AppContextHolder extends PenListenerAdapter  implements ServiceConnection, cn.renrador.pen.client.PenServiceClient {
    private final String TAG = "RebotPenSdk";
    private Context context;
    private cn.renrador.pen.client.PenServiceCallback callback;
    private cn.renrador.pen.c renraDorService;
    private d deviceInfo;

    /**
     * Set by updateScale to the 16:9 area in pen coordinates; both stay 0 until a device passes
     * the check in state 6.
     */
    private float penWidth = 0;
    private float penHeight = 0;
    /**
     * While false, every position event is dropped; only setEnabled changes it.
     */
    private boolean pointEnabled = false;

    private PenDeviceListener penDeviceListener;
    private BleStateListener stateListener;
    private cn.renrador.pen.a_2 penBinder;
    /**
     * volatile so that the double-checked creation in init publishes a fully constructed instance
     * to other threads.
     */
    private static volatile AppContextHolder instance;

    /**
     * Returns null until init has been called once.
     */
    public static AppContextHolder getInstance() {
        return instance;
    }

    /**
     * The application context, or null until init has been called once.
     */
    public static Context getContext() {
        return instance != null ? instance.context : null;
    }

    /**
     * Only the first call's context is used, and later calls return the existing instance
     * unchanged. Keeping the application context rather than the caller's avoids holding an
     * Activity alive.
     */
    public static AppContextHolder init(Context context) {
        if (instance != null) {
            return instance;
        } else {
            synchronized (AppContextHolder.class) {
                if (instance == null) {
                    instance = new AppContextHolder(context.getApplicationContext());
                }
            }
            return instance;
        }
    }

    public AppContextHolder(Context context) {
        this.context = context;
        callback = new cn.renrador.pen.client.PenServiceCallback(this);
        renraDorService = new RenraDorServiceImpl(context);
        // Binding completes asynchronously, so penBinder stays null until onServiceConnected runs;
        // a connect(String) call before then takes its service-not-started branch.
        connect();
    }

    @Override
    public void connect() {
        renraDorService.bindRenraDorService(context, this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.verbose(TAG, "yttest onServiceConnected");
        // The callback built in the constructor is passed to penBinder.a and also registered as
        // this binder's death recipient.
        penBinder = cn.renrador.pen.a_2.a_3.a(service);
        try {
            penBinder.a(callback);
            service.linkToDeath(callback, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
            // A registration failure reaches the BleStateListener with error code -1.
            onConnectError(e.getMessage());
        }
    }


    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.verbose(TAG, "yttest onServiceDisconnected");
    }

    @Override
    public void onConnectError(String message) {
        if (stateListener != null) {
            stateListener.onConnectError(-1, message);
        }
    }

    /**
     * The service's binder is gone, and with it the connected pen.
     */
    @Override
    public void handleBinderDied() {
        penBinder = null;
        // Goes through the disconnect path so the cached device is cleared and the state listener
        // receives code 0.
        onStateChanged(0, "pen service died");
    }

    /**
     * 最小间距
     */
    private final int minMoveDistance = (int) (1 * AppConfig.getInstance().getDensity());
    /**
     * Types 0x10 (hovering) and 0x11 (writing) are throttled separately: 0x10 needs 20 ms between
     * points, 0x11 needs 10 ms.
     */
    private int lastHoverX;
    private int lastHoverY;
    private long lastHoverTime;
    private int minHoverInterval = 20;

    private int lastWriteX;
    private int lastWriteY;
    private long lastWriteTime;
    private int minWriteInterval = 10;

    @Override
    public void onPenPositionChanged(int pageNumber, int x, int y, int pressure, byte type) {
        if (pointEnabled) {
            switch (type) {
                // Type 0x00 resets the last positions to (0,0) but not the times, and the event
                // itself is still forwarded; types not listed pass unthrottled.
                case 0x00:
                    lastWriteX = 0;
                    lastWriteY = 0;
                    lastHoverX = 0;
                    lastHoverY = 0;
                    break;
                case 0x10:
                    // A hover point is kept only when the interval has passed and the point lies
                    // at least minMoveDistance from the last kept hover point; minMoveDistance is
                    // the density from AppConfig, truncated when this object is built. With
                    // density 2.0 it is 2, so (101,101) after (100,100) is about 1.41 away and
                    // dropped, while (103,104) is 5 away and kept.
                    if (System.currentTimeMillis() - lastHoverTime >= minHoverInterval && !(Math.sqrt(Math.pow(x - lastHoverX, 2) + Math.pow(y - lastHoverY, 2)) < minMoveDistance)) {
                        lastHoverX = x;
                        lastHoverY = y;
                        lastHoverTime = System.currentTimeMillis();
                    } else {
                        return;
                    }
                    break;
                case 0x11:
                    // Writing points follow the same rule with their own last position and time,
                    // so hover and write points never throttle each other.
                    if (System.currentTimeMillis() - lastWriteTime >= minWriteInterval && !(Math.sqrt(Math.pow(x - lastWriteX, 2) + Math.pow(y - lastWriteY, 2)) < minMoveDistance)) {
                        lastWriteX = x;
                        lastWriteY = y;
                        lastWriteTime = System.currentTimeMillis();
                    } else {
                        return;
                    }
                    break;
            }

            if (pointEnabled) {
                if (penDeviceListener != null) {
                    // Points below the scaled height or right of the scaled width fall outside the
                    // 16:9 area and are discarded. The rest are sent on as fractions of the width
                    // and height.
                    if (y > penHeight || x > penWidth) {
                        return;
                    }
                    // Example: with a 160 by 90 area, (80,45) is sent as (0.5, 0.5). Before
                    // updateScale has run both sizes are 0, so any point with x or y above 0
                    // returned above.
                    penDeviceListener.onPenPosition(pageNumber,
                            x * 1.0f / penWidth,
                            y * 1.0f / penHeight,
                            pressure,
                            type);
                }
            }
        }
    }

    @Override
    public void onStateChanged(int state, String message) {
        // States other than 0 and 6 are ignored here.
        switch (state) {
            case 0:
                Logger.verbose(TAG, "yttest STATE_DISCONNECTED");
                // Clears the cached info so that updateScale and getConnectedDevice see that no device
                // is connected.
                deviceInfo = null;
                if (stateListener != null) {
                    stateListener.onConnectError(state, message);
                }
                break;
            case 6:
                Logger.verbose(TAG, "yttest STATE_DEVICE_INFO");
                try {
                    // The result of penBinder.e() is kept only when its h() is positive and its
                    // b() is non-null; otherwise the cached device, the scale and the listener are
                    // left unchanged.
                    d deviceInfo = penBinder.e();
                    if (deviceInfo != null) {
                        int psid = deviceInfo.h();
                        String name = deviceInfo.b();
                        if (psid > 0 && name != null) {
                            this.deviceInfo = deviceInfo;
                            // updateScale reads this.deviceInfo, so the assignment has to come
                            // first.
                            updateScale();
                            if (stateListener != null) {
                                stateListener.onDeviceConnected(deviceInfo);
                            }
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    public void connect(String connect) {
        try {
            if (penBinder != null) {
                // A new connection is started only when penBinder.e() returns null; otherwise a
                // toast asks the user to disconnect first.
                if (penBinder.e() == null) {
                    Logger.verbose(TAG, "开始连接设备： " + connect);
                    penBinder.a(connect);
                } else {
                    Toast.makeText(context, "先断开当前设备", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "服务未启动", Toast.LENGTH_SHORT).show();
                try {
                    // Unless both storage permissions are granted, the service is not started and
                    // the toast is the only result.
                    int rpms = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                    int wpms = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (rpms == PackageManager.PERMISSION_GRANTED && wpms == PackageManager.PERMISSION_GRANTED) {
                        renraDorService.startRenraDorService(context, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (RemoteException e) {
            Toast.makeText(context, "连接失败，请再次点击", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }


    public void disconnect() {
        try {
            // Does nothing before the service is bound or after its binder has died.
            if (penBinder != null)
                penBinder.a();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void updateScale() {
        if (penBinder != null && deviceInfo != null) {
            cn.renrador.a.a.a_2 size = cn.renrador.a.a.a_2.a(deviceInfo.h());
            penWidth = cn.renrador.a.a_2.a(size, true);
            penHeight = cn.renrador.a.a_2.b(size, true);

            // The exact float comparison skips cropping only for an exact 16:9 size; otherwise the
            // longer side is cut. Example: 160 by 100 has a ratio of 1.6, below 16/9, so the
            // height becomes 160*9/16 = 90; 200 by 90 has a ratio of 2.22, so the width becomes
            // 90*16/9 = 160.
            if (penWidth * 100f / 16 != penHeight * 100f / 9) {
                if (penWidth * 1.0f / penHeight > 16.0 / 9.0) {
                    penWidth = penHeight * 16.0f / 9.0f;
                } else {
                    penHeight = penWidth *9.0f/ 16.0f;
                }
            }
        }
    }

    /**
     * Null until a device passes the check in state 6, and null again after a disconnect or binder
     * death.
     */
    public d getConnectedDevice(){
        return deviceInfo;
    }

    public void setEnabled(boolean pointEnabled) {
        this.pointEnabled = pointEnabled;
    }

    public void setPenDeviceListener(PenDeviceListener listener){
        this.penDeviceListener = listener;
    }
    public void setListener(BleStateListener listener) {
        this.stateListener = listener;
    }

    /**
     * onConnectError receives -1 when registering with the service fails and 0 on a disconnect.
     */
    public interface BleStateListener {
        void onConnectError(int errcode, String errMessage);
        void onDeviceConnected(d device);
    }

    public interface PenDeviceListener {
        void onPenPosition(int pageNumber, float x, float y, int pressure, byte type);
    }
}
