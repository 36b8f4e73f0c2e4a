/*
 * Shows Bluetooth devices in a two-section list: paired devices in section 0 and discovered
 * devices in section 1, each under its own header. Counts and binds read the two lists directly
 * each time, so replacing a list through a setter does not redraw anything until the caller
 * notifies the adapter. Headers and device rows share one view holder class, and the layout chosen
 * in onCreateViewHolder decides which of its text views exists. Tapping a row reports the section
 * index and the device to the listener.
 */
package com.garnoren.pcmmanager.adapter;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;
import com.garnoren.pcmmanager.R;

import java.util.ArrayList;

public class BluetoothDeviceAdapter extends SectionedRecyclerViewAdapter<BluetoothDeviceAdapter.BluetoothDeviceViewHolder> {

    private ArrayList<BluetoothDevice> mBluetoothPairedDeviceList;
    private ArrayList<BluetoothDevice> mFoundDeviceList;
    private OnItemClickListener mListener;

    public BluetoothDeviceAdapter(ArrayList<BluetoothDevice> pairedDeviceList,
                                  ArrayList<BluetoothDevice> foundDeviceList,
                                  OnItemClickListener listener) {
        this.mBluetoothPairedDeviceList = pairedDeviceList;
        this.mFoundDeviceList = foundDeviceList;
        this.mListener = listener;
    }

    /**
     * Only swaps the reference; no change notification is sent from here.
     */
    public void setFoundList(ArrayList<BluetoothDevice> foundList) {
        this.mFoundDeviceList = foundList;
    }

    public void setPairedList(ArrayList<BluetoothDevice> pairedList) {
        this.mBluetoothPairedDeviceList = pairedList;
    }


    @Override
    public int getSectionCount() {
        return 2;
    }

    /**
     * Section indexes other than 0 and 1 report zero items, so they never produce rows.
     */
    @Override
    public int getItemCount(int section) {
        switch (section) {
            case 0:
                return mBluetoothPairedDeviceList.size();
            case 1:
                return mFoundDeviceList.size();
            default:
                return 0;
        }
    }

    @Override
    public void onBindHeaderViewHolder(BluetoothDeviceViewHolder holder, int section, boolean expanded) {
        switch (section) {
            case 0:
                holder.bluetoothHeaderTextView.setText(R.string.header_paired_devices);
                break;
            case 1:
                holder.bluetoothHeaderTextView.setText(R.string.header_found_devices);
                break;
        }
    }

    /**
     * relativePosition counts within the section, e.g. section 1 with relativePosition 2 binds the
     * third found device however many paired rows sit above it.
     */
    @Override
    public void onBindViewHolder(BluetoothDeviceViewHolder holder, int section, int relativePosition, int absolutePosition) {
        switch (section) {
            case 0:
                holder.bindContent(0, mBluetoothPairedDeviceList.get(relativePosition), mListener);
                break;
            case 1:
                holder.bindContent(1, mFoundDeviceList.get(relativePosition), mListener);
                break;
        }
    }

    @Override
    public BluetoothDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        // -2 is the header view type
        if (viewType == VIEW_TYPE_HEADER) {
            layout = R.layout.item_bluetooth_device_header;
        } else {
            layout = R.layout.item_bluetooth_device;
        }
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new BluetoothDeviceViewHolder(v);
    }

    @Override
    public void onBindFooterViewHolder(BluetoothDeviceViewHolder holder, int section) {
        // NOOP, we don't need footers
    }


    public static class BluetoothDeviceViewHolder extends SectionedViewHolder {
        public View rootView;
        public TextView bluetoothDeviceTextView;
        public TextView bluetoothHeaderTextView;

        public BluetoothDeviceViewHolder(View view) {
            super(view);
            // findViewById returns null for an id the inflated layout lacks, so a header holder
            // has no device text view and a row holder has no header text view; binding code must
            // match the view type.
            this.bluetoothDeviceTextView = view.findViewById(R.id.bluetooth_device_textview);
            this.bluetoothHeaderTextView = view.findViewById(R.id.header_textview);
            this.rootView = view;
        }

        /**
         * A recycled holder gets a fresh click listener on every bind, replacing the one that
         * referred to the device it showed before.
         */
        public void bindContent(final int section, final BluetoothDevice device, final OnItemClickListener listener) {
            bluetoothDeviceTextView.setText(device.getName());
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(section, device);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int section, BluetoothDevice device);
    }
}
