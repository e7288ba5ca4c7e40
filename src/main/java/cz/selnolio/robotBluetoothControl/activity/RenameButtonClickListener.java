/*
 * Positive-button handler of the rename dialog: reads the trimmed new name from the fragment's
 * edit field and renames the fragment's selectedFile inside exportDir.
 */
package cz.selnolio.robotBluetoothControl.activity;

import android.app.AlertDialog;
import android.media.MediaScannerConnection;
import android.view.View;

import cz.selnolio.robotBluetoothControl.R;

import java.io.File;

class RenameButtonClickListener implements View.OnClickListener {
    final RenameDialogShowListener renameDialogShowListener;
    final AlertDialog dialog;

    RenameButtonClickListener(RenameDialogShowListener renameDialogShowListener, AlertDialog dialog) {
        this.renameDialogShowListener = renameDialogShowListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String newName = renameDialogShowListener.fragment.newName.getText().toString().trim();
        // An empty or blank name keeps the dialog open and shows a toast.
        if (newName.isEmpty()) {
            renameDialogShowListener.fragment.showToast(R.string.new_name_is_empty);
        } else {
            File file = new File(renameDialogShowListener.fragment.exportDir.getAbsolutePath() + "/" + newName);
            // An existing target is refused with a toast. After a successful renameTo the new path
            // is scanned into the media store and the dialog closes; if renameTo fails, the dialog
            // stays open.
            if (!file.exists()) {
                if (renameDialogShowListener.fragment.selectedFile.renameTo(file)) {
                    MediaScannerConnection.scanFile(renameDialogShowListener.fragment.getActivity(), new String[]{file.getAbsolutePath()}, null, null);
                    dialog.dismiss();
                    renameDialogShowListener.fragment.showToast(R.string.file_renamed);
                } else {
                    renameDialogShowListener.fragment.showToast(R.string.cant_rename_file);
                }
            } else {
                renameDialogShowListener.fragment.showToast(R.string.file_already_exists);
            }
        }
    }
}
