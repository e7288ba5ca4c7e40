/*
 * Button click listener that dismisses the dialog on any button; it keeps the import/export
 * settings fragment passed to its constructor in a field.
 */
package cz.selnolio.robotBluetoothControl.activity;

import android.content.DialogInterface;

class DismissOnClickListener implements DialogInterface.OnClickListener {
    final FragmentSettingsActivity.ImportExportPreference fragment;

    DismissOnClickListener(FragmentSettingsActivity.ImportExportPreference fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
