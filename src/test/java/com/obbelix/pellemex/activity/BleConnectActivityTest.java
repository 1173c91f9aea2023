/*
 * Drives the app from the main screen's settings to the pen list. It finds one pen by a BLE scan,
 * connects it, and on a second visit disconnects it. After each return it checks the list item's
 * state and the main screen's label.
 */
package com.obbelix.pellemex.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.widget.ListView;
import android.widget.TextView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.host.DeviceHost;
import com.obbelix.pellemex.model.ConnectionInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleConnectActivityTest {
    private DeviceHost device;

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Connection state of the first item in the pen list; this test only ever advertises one pen.
     */
    private int state(Activity pens) {
        ListView list = pens.findViewById(R.id.ble_listview);
        return ((ConnectionInfo) list.getAdapter().getItem(0)).getConnectState();
    }

    @Test
    public void thePenItemScansListsAPenOnceConnectsItAndDisconnectsIt() throws Exception {
        device = new DeviceHost();
        // Coarse location starts denied; it is granted only through allowAsked below.
        shadowOf(device.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity main = device.mainScreen("13800000001", "pass1234");
        TextView label = main.findViewById(R.id.setting_device_state);
        device.act(main, "tap main_setting_tab");
        device.act(main, "tap setting_device");
        Activity pens = device.next(3000);
        // The same pen is advertised before and after the grant; the count of 1 shows it is listed
        // once.
        device.penOn("C0:DE:00:00:00:01", "Pen-1");
        device.next(0);
        device.allowAsked(pens);
        device.penOn("C0:DE:00:00:00:01", "Pen-1");
        ListView list = pens.findViewById(R.id.ble_listview);
        assertEquals(1, list.getAdapter().getCount());
        // the scan asks for the pen's service only, at low latency
        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().get(0);
        assertEquals("6e400001-b5a3-f393-e0a9-e50e24dcca9e", String.valueOf(scan.scanFilters().get(0).getServiceUuid()));
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());

        device.act(pens, "tap ble_listview 0");
        // Lets the connection run on the idle loop before the state is read.
        device.idle(200);
        assertEquals(2, state(pens));
        device.act(pens, "key BACK");
        // Back from the pen list must return the same main activity instance, whose label is then
        // checked.
        assertSame(main, device.back());
        assertEquals(main.getString(R.string.str_has_connect), label.getText().toString());

        // On the second visit the reopened list keeps the earlier state. Tapping the item and
        // confirming the dialog changes the state to 0.
        device.idle(2000);
        device.act(main, "tap setting_device");
        pens = device.next(3000);
        assertEquals(2, state(pens));
        device.act(pens, "tap ble_listview 0");
        device.act(pens, "tap tv_custom_dlg_confirm");
        device.idle(200);
        assertEquals(0, state(pens));
        device.act(pens, "key BACK");
        device.back();
        assertEquals(main.getString(R.string.str_unconnect), label.getText().toString());
    }
}
