// Stand-in for the pen SDK's Bluetooth LE scan callback (cn.renrador.pen.scan.RobotScanCallback): wraps
// the platform scan callback (ScanCallback from Lollipop, LeScanCallback on Jelly Bean MR2 and KitKat)
// and hands each device found to onResult.
package cn.renrador.pen.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

public abstract class RobotScanCallback {
    private Object scanCallback;

    public abstract void onFailed(int error);

    /**
     * isSPP is true for a classic (serial port) device; a LE scan finds none, so it is false here.
     */
    public abstract void onResult(BluetoothDevice device, int rssi, boolean isSPP);

    /**
     * The same object on every call, so the one that started a scan also stops it. Null below Jelly
     * Bean MR2.
     */
    public Object getScanCallback() {
        if (scanCallback == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        onResult(result.getDevice(), result.getRssi(), false);
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        onFailed(errorCode);
                    }
                };
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                scanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        onResult(device, rssi, false);
                    }
                };
            }
        }
        return scanCallback;
    }
}
