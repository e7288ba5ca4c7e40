/*
 * Adapter rows for detected input features: the feature text is always set, while the category
 * line is shown only when it is non-empty. Item equality over both fields is what TestDevice uses
 * to avoid listing the same feature twice.
 */
package cz.selnolio.robotBluetoothControl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.selnolio.robotBluetoothControl.R;

import java.util.ArrayList;

/**
 * List adapter for detected gamepad features.
 */
public class TestDeviceAdapter extends ArrayAdapter<TestDeviceAdapter.Item> {

    private LayoutInflater layoutInflater;

    public TestDeviceAdapter(Context context, ArrayList<Item> items) {
        super(context, 0, items);
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = getItem(position);

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.test_device_list_item, parent, false);
        }

        if (convertView != null) {
            TextView feature = ((TextView) convertView.findViewById(R.id.feature));
            TextView category = ((TextView) convertView.findViewById(R.id.category));

            if (item != null) {
                feature.setText(item.feature);
                // A null or empty category hides the view (GONE) rather than leaving a blank line.
                if (item.category != null && !item.category.isEmpty()) {
                    category.setText(item.category);
                    category.setVisibility(View.VISIBLE);
                } else {
                    category.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    public static class Item {
        public String feature = null;
        public String category = null;

        /**
         * Arguments come in the order category, feature, unlike the field order.
         */
        public Item(String category, String feature) {
            this.feature = feature;
            this.category = category;
        }

        /**
         * Two items are equal when both feature and category match, with null equal only to null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Item item = (Item) o;

            if (feature != null ? !feature.equals(item.feature) : item.feature != null)
                return false;
            return category != null ? category.equals(item.category) : item.category == null;

        }

        @Override
        public int hashCode() {
            // Combines the same two fields as equals, so items that are equal hash alike.
            int result = feature != null ? feature.hashCode() : 0;
            result = 31 * result + (category != null ? category.hashCode() : 0);
            return result;
        }
    }
}
