/*
 * Array adapter that shows each name offered for export as one row, putting the string into the
 * row's name view.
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
 * List adapter for names offered for exporting.
 */
public class ExportListAdapter extends ArrayAdapter<String> {

    private LayoutInflater layoutInflater;

    public ExportListAdapter(Context context, ArrayList<String> items) {
        super(context, 0, items);
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = getItem(position);

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.export_list_item, parent, false);
        }

        if (convertView != null) {
            TextView name = ((TextView) convertView.findViewById(R.id.name));

            name.setText(item);
        }

        return convertView;
    }
}
