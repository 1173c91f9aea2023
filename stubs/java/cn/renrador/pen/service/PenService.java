// Stand-in for the pen SDK's pen service (cn.renrador.pen.service.PenService). The SDK runs it as an
// Android service in its own process and talks to the pen over Bluetooth LE. Here it is one object in
// the app's process: its binder takes the app's callback and connects or disconnects a pen by address,
// and the pen is whatever holds a ServiceHandle (the handlers that decode pen data, or a test) and
// reports points through it. Connecting always reaches a pen of type cn.renrador.a.a.a_2.TYPE_PEN.
package cn.renrador.pen.service;

import android.bluetooth.BluetoothAdapter;
import android.os.IBinder;

import cn.renrador.pen.a_2;
import cn.renrador.pen.model.d;
import cn.renrador.pen.remote.PenServiceCallbackBase;

public class PenService {
    /**
     * States given to notifyStateChanged, with the pen's address as the message.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_DEVICE_INFO = 6;

    private static PenService instance;

    private volatile PenServiceCallbackBase callback;
    private volatile d device;

    private final a_2.a_3 binder = new a_2.a_3() {
        @Override
        public void a(PenServiceCallbackBase callback) {
            PenService.this.callback = callback;
        }

        @Override
        public d e() {
            return device;
        }

        @Override
        public void a(String address) {
            // The pen's name is the one it advertises, as the scan showed it.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            String name = adapter != null ? adapter.getRemoteDevice(address).getName() : null;
            device = new d(name != null ? name : address, address, cn.renrador.a.a.a_2.TYPE_PEN);
            if (callback != null) {
                callback.notifyStateChanged(STATE_DEVICE_INFO, address);
            }
        }

        @Override
        public void a() {
            d old = device;
            device = null;
            if (old != null && callback != null) {
                callback.notifyStateChanged(STATE_DISCONNECTED, old.c());
            }
        }
    };

    /**
     * Starts the service once and returns its binder.
     */
    public static synchronized IBinder start() {
        if (instance == null) {
            instance = new PenService();
        }
        return instance.binder;
    }

    /**
     * What reads the pen holds this to report its points; they reach the app's callback while a pen
     * is connected.
     */
    public static class ServiceHandle {
        public void onPenPosition(int pageNumber, int x, int y, int pressure, byte type) {
            PenService service = instance;
            if (service != null && service.device != null && service.callback != null) {
                service.callback.dispatchMessage(pageNumber, x, y, pressure, type);
            }
        }
    }
}
