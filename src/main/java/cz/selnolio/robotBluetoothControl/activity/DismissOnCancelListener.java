/*
 * Cancel listener that dismisses the dialog it receives; it keeps the import/export settings
 * fragment passed to its constructor in a field.
 */
package cz.selnolio.robotBluetoothControl.activity;

import android.content.DialogInterface;

class DismissOnCancelListener implements DialogInterface.OnCancelListener {
    final FragmentSettingsActivity.ImportExportPreference fragment;

    DismissOnCancelListener(FragmentSettingsActivity.ImportExportPreference fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
