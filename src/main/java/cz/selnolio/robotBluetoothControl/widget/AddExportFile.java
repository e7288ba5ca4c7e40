/*
 * Handles an activity launched with a file URI in its intent data: it asks the user to confirm,
 * then copies the file into the app's export directory and finishes the activity. The host calls
 * onStart, which shows the confirmation dialog; "yes" leads to addFile(false). If storage
 * permissions are missing, addFile asks for them, and the host must forward
 * onRequestPermissionsResult so the copy can retry. When the target already exists, a second
 * dialog asks about overwriting and, on "yes", runs addFile(true). The file name is checked by
 * canonical path so the copy cannot land outside the export directory.
 */
package cz.selnolio.robotBluetoothControl.widget;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Zisti, ci je nejaka aplikacia spustena z implicitneho spustenia za ucelom pridania suboru.
 * Ak ano, tak s pouzivatelom si overi overenie pridania a ci nema byt subor prepisany.
 */
public class AddExportFile {
    /**
     * Request code matched in onRequestPermissionsResult so that answers to other permission
     * requests are ignored.
     */
    private static final int AddExportFilePermissionRequestCode=1000;
    private Activity activity;
    private SharedPreferences pref;
    //---------------------------------
    public AddExportFile(Activity activity, SharedPreferences pref) {
        this.activity = activity;
        this.pref = pref;
    }
    //---------------------------------
    private boolean checkNeededPermission() {
        // Both the read and the write permission must be granted; if either one is missing, both
        // are requested together.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)!=
                        PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                // Request the permission
                activity.requestPermissions(
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                      Manifest.permission.READ_EXTERNAL_STORAGE},
                        AddExportFilePermissionRequestCode);
            }
            // Returning false makes addFile stop quietly. The copy resumes only when the
            // permission answer reaches onRequestPermissionsResult. Below API 23 nothing is
            // requested, so the call simply ends here.
            return false;
        } else
            // Permission has already been granted
            return true;
    }
    //---------------------------------
    /**
     * Zobrazi dialog a ak pouzivatel potvrdi pridanie, tak ho upozorni ak by subor mal byt prepisany.
     */
    private void showDialog() {
        // Without a data URI there is nothing to import: no dialog is shown and the activity stays
        // open.
        Uri file=activity.getIntent().getData();
        if (file==null)
            return;
        // The display name resolved from the URI is used in the prompt and later as the target
        // file name.
        String fileName=Utils.getRealNameFromUri(activity,file);

        // Answering "no" finishes the activity. The dialog cannot be cancelled, so the user has to
        // pick a button.
        MyAlertDialogBuilder builder=new MyAlertDialogBuilder(activity);
        builder.setTitle(R.string.add_import);
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        });
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // addFile finishes the activity itself on success or failure, or leads to the
                // overwrite question, so this handler only dismisses the dialog.
                addFile(false);
                dialog.dismiss();
            }
        });
        builder.setMessage(activity.getString(R.string.add_import_msg,fileName));
        builder.setCancelable(false);
        builder.show();
    }
    //---------------------------------
    /**
     * Dialog pre prepisanie sa neda zrusit cancelom
     * @param fileName nazov suboru, ktory sa pridava
     */
    private void showRewriteQuestion(String fileName) {
        // Shown by addFile(false) when the target already exists. "No" abandons the import and
        // closes the activity.
        MyAlertDialogBuilder builder=new MyAlertDialogBuilder(activity);
        builder.setTitle(R.string.warning);
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        });
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passing true skips the existence check so the copy replaces the existing file.
                addFile(true);
                dialog.dismiss();
            }
        });
        builder.setMessage(activity.getString(R.string.add_import_rewrite_msg,fileName));
        // MyAlertDialogBuilder.setIcon(int) treats the id as text drawn in its icon font, which is
        // why a string resource is passed here.
        builder.setIcon(R.string.icon_hearthbeath_ko);
        builder.setCancelable(false);
        builder.show();
    }
    //---------------------------------
    private void addFile(boolean rewrite) {
        try {
            // When permissions are missing, this branch is skipped and onRequestPermissionsResult
            // calls addFile(false) later.
            if (checkNeededPermission()) {
                Intent intent = activity.getIntent();
                if (intent == null) {
                    Toast.makeText(activity, R.string.unable_to_add_file, Toast.LENGTH_LONG).show();
                    activity.finish();
                    return;
                }
                Uri file = intent.getData();
                // The stream is opened before the path checks and is closed on each early exit
                // below.
                InputStream fileStream = activity.getContentResolver().openInputStream(file);
                StringBuilder filePath = new StringBuilder();

                String fileName = Utils.getRealNameFromUri(activity, file);
                // The export directory is created if it does not exist, so the destination's
                // parent is in place before the copy.
                filePath.append(Utils.getExportDir(activity));
                File exportDir = new File(filePath.toString());
                if (!exportDir.exists())
                    exportDir.mkdirs();
                // The file name comes from outside the app and may contain path segments, which is
                // why the result is checked by isInsideDir.
                filePath.append("/").append(fileName);

                File desinationFile = new File(filePath.toString());
                // Example: with the export dir /sdcard/export and a name of "../x.txt", the
                // canonical path becomes /sdcard/x.txt. That is outside the directory, so an
                // IOException is thrown and the catch shows the failure toast and finishes.
                if (!isInsideDir(desinationFile, exportDir)) {
                    if (fileStream != null)
                        fileStream.close();
                    throw new IOException("File name outside of export directory: " + fileName);
                }

                // Closes fileStream and returns without finishing; the rewrite dialog reopens a
                // new stream via addFile(true).
                if (!rewrite && desinationFile.exists()) {
                    if (fileStream != null)
                        fileStream.close();
                    showRewriteQuestion(fileName);
                } else {
                    // Reached either for a new file or, with rewrite true, to overwrite one. The
                    // activity finishes only after a successful copy.
                    Utils.copyFile(fileStream, desinationFile, activity);
                    Toast.makeText(activity,R.string.file_added,Toast.LENGTH_LONG).show();

                    activity.finish();
                }
            }
        } catch (Exception e) {
            // Any failure, including one from opening the stream or copying, ends the import with
            // a toast and closes the activity.
            Log.e(AddExportFile.class.getName(), e.toString());
            Toast.makeText(activity, R.string.unable_to_add_file, Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }
    //---------------------------------
    private static boolean isInsideDir(File file, File dir) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the comparison.
        String dirPath = dir.getCanonicalPath();
        // The trailing separator stops a sibling directory from passing the check. For example,
        // /sdcard/export must not match /sdcard/exportOld/f.
        if (!dirPath.endsWith(File.separator))
            dirPath = dirPath + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }
    //---------------------------------
    /**
     * Volat z lifecycle metody onRequestPermissionsResult() prislucnej aktivity.
     * @param requestCode requestCode z onRequestPermissionsResult
     * @param permissions parameter permissions z onRequestPermissionsResult
     * @param grantResults parameter grantResults z onRequestPermissionsResult
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only this class's request code is handled. Any other code returns without action.
        switch (requestCode) {
            case AddExportFilePermissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length>=2
                        && grantResults[0]==PackageManager.PERMISSION_GRANTED
                        && grantResults[1]==PackageManager.PERMISSION_GRANTED) {
                    // After permissions are granted the import starts over with rewrite false, so
                    // an existing file still triggers the overwrite question.
                    addFile(false);
                } else {
                    // permission denied
                    Toast.makeText(activity, R.string.no_permission_to_add_file, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
    //---------------------------------
    /**
     * Spustit v lifecycle metode onStart() aktivity
     */
    public void onStart() {
        // The prompt is shown each time the host's onStart runs.
        showDialog();
    }
}
