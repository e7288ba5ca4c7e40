/*
 * Array adapter that shows each string of a message list as one row of an alert dialog.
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
 * List adapter for show message in AlertDialog.
 */
public class AlertDialogListAdapter extends ArrayAdapter<String> {

    private LayoutInflater layoutInflater;

    public AlertDialogListAdapter(Context context, ArrayList<String> items) {
        super(context, 0, items);
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = getItem(position);

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.alert_dialog_list_item, parent, false);
        }

        if (convertView != null) {
            // The inflated item layout's root view is itself the TextView, so the whole row is
            // cast directly instead of looked up by id.
            TextView name = ((TextView) convertView);

            name.setText(item);
        }

        return convertView;
    }
}
