/*
 * Keeps the list of pens for the scan screen and turns each into a row with connect, disconnect
 * and detail buttons. Entries are matched by address, so adding an address already listed leaves
 * the list unchanged, and addDevice with an index moves an existing entry. The adapter stores no
 * connection state: each row asks BlePenStreamManager whether its pen is connected when it is
 * bound, and clearScanDevice asks the same to decide what stays. Button presses go to the
 * OnDeviceActionListener when one is set. The adapter never calls notifyDataSetChanged, so list
 * changes appear only once the caller notifies the list view.
 */
package com.minobex.blependemo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minobex.blepenlib.BlePenStreamManager;
import com.minobex.blepenlib.data.BleDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The pens on the scan screen: the connected one and those a scan found. */
public class DeviceAdapter extends BaseAdapter {

    /**
     * Receives the row buttons' presses, each with the device its row shows.
     */
    public interface OnDeviceActionListener {
        void onConnect(BleDevice device);

        void onDisConnect(BleDevice device);

        void onDetail(BleDevice device);
    }

    private final Context context;
    private final List<BleDevice> devices = new ArrayList<>();
    private OnDeviceActionListener listener;

    public DeviceAdapter(Context context) {
        this.context = context;
    }

    public void setListener(OnDeviceActionListener listener) {
        this.listener = listener;
    }

    /** A scanned pen, listed once per address. */
    public void addDevice(BleDevice device) {
        // Matching is by address, so a repeated scan result is dropped and the first object listed
        // for that address stays.
        if (indexOf(device) < 0) {
            devices.add(device);
        }
    }

    public void addDevice(int index, BleDevice device) {
        // Removing first turns an insert of a listed address into a move, so the address never
        // appears twice; the index counts positions after that removal, and an index past the end
        // throws IndexOutOfBoundsException.
        removeDevice(device);
        devices.add(index, device);
    }

    public void removeDevice(BleDevice device) {
        int index = indexOf(device);
        if (index >= 0) {
            devices.remove(index);
        }
    }

    /** Drops the scanned pens and keeps a connected one. */
    public void clearScanDevice() {
        // Removal goes through the iterator because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        for (Iterator<BleDevice> it = devices.iterator(); it.hasNext(); ) {
            if (!BlePenStreamManager.getInstance().isConnected(it.next())) {
                it.remove();
            }
        }
    }

    public void clear() {
        devices.clear();
    }

    /**
     * Linear search by address equality; returns -1 when no listed device has the address.
     */
    private int indexOf(BleDevice device) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAddress().equals(device.getAddress())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public BleDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so a row's id changes whenever entries before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so everything below must reset every view and listener
        // for the current device.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        }
        final BleDevice device = getItem(position);
        // Asked on every bind, so a row shows the current state once the list is redrawn.
        boolean connected = BlePenStreamManager.getInstance().isConnected(device);
        ((TextView) convertView.findViewById(R.id.txt_name)).setText(device.getName());
        ((TextView) convertView.findViewById(R.id.txt_mac)).setText(device.getAddress());
        View connect = convertView.findViewById(R.id.btn_connect);
        View disconnect = convertView.findViewById(R.id.btn_disconnect);
        // Exactly one of the two buttons is visible: disconnect for the connected pen, connect for
        // any other.
        connect.setVisibility(connected ? View.GONE : View.VISIBLE);
        disconnect.setVisibility(connected ? View.VISIBLE : View.GONE);
        // The listeners are replaced on each bind, so a recycled row's buttons act on the device
        // it now shows and not on an earlier one.
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, presses are ignored.
                if (listener != null) {
                    listener.onConnect(device);
                }
            }
        });
        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDisConnect(device);
                }
            }
        });
        convertView.findViewById(R.id.btn_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDetail(device);
                }
            }
        });
        return convertView;
    }
}
