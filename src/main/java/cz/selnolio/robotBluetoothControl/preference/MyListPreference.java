/*
 * A ListPreference that draws its choices in the custom_alert_dialog layout and saves on a single
 * tap instead of through a button. onPrepareDialogBuilder removes the builder's title and button
 * and seeds the chosen index. onCreateDialogView fills the layout's ListView and checks the
 * current value. onItemClick records the tapped row, reports a positive click and dismisses;
 * onDialogClosed then maps that row to an entry value and stores it if the change listener allows.
 */
package cz.selnolio.robotBluetoothControl.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.selnolio.robotBluetoothControl.R;

public class MyListPreference extends ListPreference implements AdapterView.OnItemClickListener {

    public MyListPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public MyListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyListPreference(Context context) {
        super(context);
    }

    /**
     * Recomputed each time the dialog view is built, falling back to the preference's title.
     */
    private CharSequence mDialogTitle;
    @Override
    protected View onCreateDialogView() {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View alertDialogLayout = inflater.inflate(R.layout.custom_alert_dialog, null);

        mDialogTitle = getDialogTitle();
        if (mDialogTitle == null) mDialogTitle = getTitle();
        ((TextView)alertDialogLayout.findViewById(R.id.alertTitle)).setText(mDialogTitle);

        alertDialogLayout.findViewById(R.id.message).setVisibility(View.GONE);
        ListView lv = (ListView) alertDialogLayout.findViewById(android.R.id.list);
        lv.setVisibility(View.VISIBLE);
        // Rows show the getEntries labels, while onDialogClosed saves getEntryValues at the same
        // index, so both arrays must line up. Example: entries {"Low","High"} with values
        // {"1","2"}: tapping row 1 saves "2".
        ListAdapter adapter = new ArrayAdapter(getContext(), R.layout.preference_list_item, getEntries());
        lv.setAdapter(adapter);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // findIndexOfValue gives -1 when the stored value is null or not among the entry values.
        lv.setItemChecked(findIndexOfValue(getValue()), true);
        lv.setOnItemClickListener(this);
        // Scrolls so the checked row is visible when the dialog opens.
        lv.setSelection(lv.getCheckedItemPosition());
        lv.setSelector(R.drawable.pref_header_selector);

        return alertDialogLayout;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (getEntries() == null || getEntryValues() == null) {
            // No entries or entry values: fall back to the default dialog.
            super.onPrepareDialogBuilder(builder);
            return;
        }

        // Seeds the index from the current value before any tap; a value not found gives -1, which
        // onDialogClosed refuses.
        mClickedDialogEntryIndex = findIndexOfValue(getValue());

        builder.setTitle(null);
        // Disable the built-in button bar
        builder.setPositiveButton(null, null);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position replaces the seeded index before the close sequence reads it.
        mClickedDialogEntryIndex = position;

        // Act as if the positive button was pressed so the value gets saved.
        onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
        // Dismissing makes DialogPreference call onDialogClosed with the positive result just
        // recorded by onClick.
        getDialog().dismiss();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // false keeps ListPreference from saving its own index, which this dialog never sets.
        super.onDialogClosed(false);
        // callChangeListener lets a listener veto the new value; setValue then stores it.
        if (positiveResult && mClickedDialogEntryIndex >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[mClickedDialogEntryIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    /**
     * Row of the chosen entry in the entry arrays; -1 means no valid choice.
     */
    private int mClickedDialogEntryIndex;
}
