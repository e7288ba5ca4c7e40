/*
 * Replaces the positive button's handler with RenameButtonClickListener once the rename dialog is
 * shown, if the button exists, so the dialog closes only when that handler dismisses it.
 */
package cz.selnolio.robotBluetoothControl.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

class RenameDialogShowListener implements DialogInterface.OnShowListener {
    final FragmentSettingsActivity.ImportExportPreference fragment;

    RenameDialogShowListener(FragmentSettingsActivity.ImportExportPreference fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShow(DialogInterface d) {
        final AlertDialog dialog = (AlertDialog) d;
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positive != null) {
            positive.setOnClickListener(new RenameButtonClickListener(this, dialog));
        }
    }
}
