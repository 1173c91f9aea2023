/*
 * Shows ConnectionInfo entries as list rows, each with the device name and a state label whose
 * text and colour depend on the connection state. getCount and getItemAt read the caller's list
 * directly, so changes to it appear once the adapter is told its data changed. getView reuses
 * recycled rows through the ViewHolder stored in each row's tag.
 */
package com.obbelix.pellemex.pen2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.model.ConnectionInfo;

import java.util.List;

public class BleDeviceAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<ConnectionInfo> devices;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public BleDeviceAdapter(Context context, List<ConnectionInfo> devices) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    public ConnectionInfo getItemAt(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            // Inflated without a parent, so the root's layout parameters from the XML are not
            // applied; tagging the holder lets recycled rows skip the view lookups.
            convertView = inflater.inflate(R.layout.pen_adapter_item, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }

        ConnectionInfo connectionInfo = getItemAt(position);
        viewHolder.deviceNameView.setText(connectionInfo.getName());
        // connect state 2: connected, 0: not connected
        if (connectionInfo.getConnectState() == 2) {
            viewHolder.deviceStateView.setText(context.getString(R.string.str_has_connect));
            viewHolder.deviceStateView.setTextColor(context.getResources().getColor(R.color.mine_text));
        } else if (connectionInfo.getConnectState() == 0) {
            viewHolder.deviceStateView.setText(context.getString(R.string.str_unconnect));
            viewHolder.deviceStateView.setTextColor(context.getResources().getColor(R.color.text_hint));
        } else if (connectionInfo.getConnectState() == 1) {
        }
        return convertView;
    }

    private class ViewHolder {
        public TextView deviceNameView;
        public TextView deviceStateView;

        public ViewHolder(View view) {
            // These lookups run once per inflated row; later binds reuse the references.
            deviceNameView = view.findViewById(R.id.item_deviceName);
            deviceStateView = view.findViewById(R.id.item_deviceState);
        }
    }
}
