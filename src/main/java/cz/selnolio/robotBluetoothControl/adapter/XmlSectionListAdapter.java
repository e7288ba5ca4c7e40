/*
 * Renders export/import XML sections, each row with an icon glyph drawn in the app's icon font, a
 * name, an optional note about depending on screen size, and a checkbox. The checkbox is preset
 * from the section's defaultUse each time the row is bound.
 */
package cz.selnolio.robotBluetoothControl.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * List adapter for show export or import XML sections.
 */
public class XmlSectionListAdapter extends ArrayAdapter<PreferenceManager.XmlSection> {

    /**
     * Static and reassigned by each constructor call, so every instance uses the most recently
     * loaded font.
     */
    private static Typeface iconFont = null;

    private LayoutInflater layoutInflater;

    public XmlSectionListAdapter(Context context, ArrayList<PreferenceManager.XmlSection> items) {
        super(context, 0, items);
        this.layoutInflater = LayoutInflater.from(context);
        iconFont = Typeface.createFromAsset(context.getAssets(), "fonts/rbc_icons.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PreferenceManager.XmlSection item = getItem(position);

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.alert_dialog_export_import_list_item, parent, false);
        }

        if (convertView != null) {
            TextView icon = (TextView)convertView.findViewById(R.id.section_icon);
            TextView name = (TextView)convertView.findViewById(R.id.section_name);
            TextView description = (TextView)convertView.findViewById(R.id.section_description);
            CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.section_checkbox);

            // The font is set before the item check, so even a null item leaves the icon view in
            // the icon font.
            icon.setTypeface(iconFont);

            if (item != null) {
                icon.setText(item.icon);
                name.setText(item.name);
                // Sections marked dependOnScreenSize show the depend_on_screen_size note; the
                // others hide it.
                if (item.dependOnScreenSize) {
                    description.setText(R.string.depend_on_screen_size);
                    description.setVisibility(View.VISIBLE);
                } else {
                    description.setVisibility(View.GONE);
                }
                // Each bind resets the box to defaultUse, so a recycled row never carries another
                // row's check state.
                checkBox.setChecked(item.defaultUse);
            }
        }

        return convertView;
    }
}
