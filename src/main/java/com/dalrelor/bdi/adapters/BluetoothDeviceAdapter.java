/*
 * Presents Bluetooth devices as list rows showing the device name, a fixed "tap to connect"
 * caption and an on/off check image that follows each item's visibility flag. Rows are recycled
 * through a tag-stored holder. add drops a device whose address is already listed, and
 * setVisibleStatus changes the flag on listed items in place, then asks the list to redraw so
 * getView picks up the new image.
 */
package com.dalrelor.bdi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.objects.BluetoothDeviceInformation;

public class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDeviceInformation> {
    /**
     * Used to obtain the inflater and the caption string on every bind.
     */
    private final Context m_context;

    public BluetoothDeviceAdapter(Context context, int resource) {
        super(context, resource);
        m_context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BluetoothDeviceInformation deviceInformation = getItem(position);
        LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder;

        // A row is only inflated when the list has none to recycle; the holder is stored in the
        // tag so later binds skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_bluetooth_device, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.deviceName = convertView.findViewById(R.id.adapter_bluetooth_device_name);
            viewHolder.deviceDescription = convertView.findViewById(R.id.adapter_bluetooth_device_description);
            viewHolder.deviceStatus = convertView.findViewById(R.id.adapter_bluetooth_device_status);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Every row shows the same caption, whatever the device's state.
        String description = m_context.getResources().getString(R.string.action_tap_to_connect);
        viewHolder.deviceName.setText(deviceInformation.DeviceName);
        viewHolder.deviceDescription.setText(description);

        // A false flag selects the "off" image and a true flag selects the "on" image.
        int resourceId = !deviceInformation.DeviceVisible ? R.drawable.btn_check_buttonless_off : R.drawable.btn_check_buttonless_on;

        viewHolder.deviceStatus.setImageResource(resourceId);

        return convertView;
    }

    @Override
    public void add(BluetoothDeviceInformation object) {
        // Check if an object with the same Bluetooth address already exists in the list of items.
        for (int index = 0; index < getCount(); index++) {
            // Addresses match case-insensitively, so "AA:BB" and "aa:bb" count as one device. The
            // first entry is kept and the new object is silently ignored.
            if (getItem(index).DeviceAddress.equalsIgnoreCase(object.DeviceAddress))
                return;
        }

        super.add(object);
    }

    /**
     * Every item whose address matches is updated, because the loop does not stop at the first
     * hit, and a redraw is requested for each match.
     */
    public void setVisibleStatus(String bluetoothAddress, Boolean visibility) {
        for (int index = 0; index < getCount(); index++) {
            if (getItem(index).DeviceAddress.equalsIgnoreCase(bluetoothAddress)) {
                getItem(index).DeviceVisible = visibility;
                notifyDataSetChanged();
            }
        }
    }

    private static class ViewHolder {
        TextView deviceName;
        TextView deviceDescription;
        ImageView deviceStatus;
    }
}
