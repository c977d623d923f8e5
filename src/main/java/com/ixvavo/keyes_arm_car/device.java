/*
 * Adapter that turns each scanned BluetoothDevice into a list row whose single button calls back
 * into MainActivity to connect or disconnect. No link state is stored here. Every getView call
 * reads the activity's current device and characteristic again, so a row's label only changes when
 * the list redraws it.
 */
package com.ixvavo.keyes_arm_car;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

/**
 * The devices found by the scan, as shown in the scan button's dialog. Each row shows a device's
 * name and address. Its button connects to the device, or, on the connected device's row,
 * disconnects it. The connected device is the activity's device while it has a characteristic.
 */
public class device extends ArrayAdapter<BluetoothDevice> {

    private final MainActivity activity;

    public device(List<BluetoothDevice> devices, MainActivity activity) {
        super(activity, R.layout.device_item, devices);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list offers one. Inflating with attachToRoot false
        // leaves attaching to the ListView.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.device_item, parent, false);
        final BluetoothDevice bluetoothDevice = getItem(position);
        // A device counts as connected only when it matches the activity's device and a
        // characteristic already exists. A device whose link is still being set up therefore shows
        // Connect.
        final boolean connected = bluetoothDevice.equals(activity.getmBluetoothDevice())
                && activity.getCharacteristic() != null;
        TextView info = row.findViewById(R.id.device_info);
        info.setText(bluetoothDevice.getName() + "\n" + bluetoothDevice.getAddress());
        Button action = row.findViewById(R.id.device_action);
        action.setText(connected ? "Disconnect" : "Connect");
        // The listener captures this row's device and flag as they were when the row was bound, so
        // a click acts on that snapshot even if the link changed since.
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connected) {
                    activity.bleDisConnectDevice(bluetoothDevice);
                } else {
                    activity.connectBle(bluetoothDevice);
                }
            }
        });
        return row;
    }
}
