/*
 * Renders Bluetooth device rows with MAC address, name (or a placeholder when there is none), an
 * LE marker and an optional unpair icon. The unpair icon appears only after setClickListener has
 * supplied a listener, and it uses an icon font loaded once and shared by all instances. Item
 * equality compares only MAC address and name.
 */
package cz.selnolio.robotBluetoothControl.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.selnolio.robotBluetoothControl.R;

import java.util.ArrayList;

/**
 * List adapter for Bluetooth devices.
 */
public class DeviceListAdapter extends ArrayAdapter<DeviceListAdapter.Item> {

    /**
     * Shared across all adapter instances; loaded on first use by setIconFont.
     */
    private static Typeface iconFont = null;

    private View.OnClickListener clickListener = null;
    private LayoutInflater layoutInflater;

    public DeviceListAdapter(Context context, ArrayList<Item> items) {
        super(context, 0, items);
        this.layoutInflater = LayoutInflater.from(context);
    }

    @SuppressWarnings("unused")
    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Loads the font from assets only on the first call in the process, then reuses it.
     */
    protected void setIconFont(TextView iconTextView) {
        if (iconFont == null) {
            iconFont = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/rbc_icons.ttf");
        }
        iconTextView.setTypeface(iconFont);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = getItem(position);

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.device_list_item, parent, false);
        }

        if (convertView != null) {
            TextView macAddress = (TextView) convertView.findViewById(R.id.mac_address);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView le = (TextView) convertView.findViewById(R.id.le);
            TextView unpair = (TextView) convertView.findViewById(R.id.unpair);

            if (item != null) {
                macAddress.setText(item.macAddress);
                // A null or empty name shows the unknow_name string instead.
                if (item.name != null && !item.name.isEmpty()) {
                    name.setText(item.name);
                } else {
                    name.setText(R.string.unknow_name);
                }
                le.setVisibility(item.le ? View.VISIBLE : View.GONE);
                // Every row's unpair view gets the same listener; without one, the view is hidden.
                if (clickListener != null) {
                    unpair.setOnClickListener(clickListener);
                    setIconFont(unpair);
                    unpair.setVisibility(View.VISIBLE);
                } else {
                    unpair.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    public static class Item {
        public String macAddress = null;
        public String name = null;
        public boolean le = false;

        public Item() {
            this(null, null, false);
        }

        public Item(String macAddress, String name, boolean le) {
            this.macAddress = macAddress;
            this.name = name;
            this.le = le;
        }

        /**
         * Equality uses macAddress and name only; le is ignored, so two items differing only in le
         * are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Item item = (Item) o;

            if (macAddress != null ? !macAddress.equals(item.macAddress) : item.macAddress != null)
                return false;
            return name != null ? name.equals(item.name) : item.name == null;

        }

        /**
         * Built from the same two fields as equals, so equal items hash alike; two null fields
         * give 0.
         */
        @Override
        public int hashCode() {
            int result = macAddress != null ? macAddress.hashCode() : 0;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            return result;
        }
    }
}
