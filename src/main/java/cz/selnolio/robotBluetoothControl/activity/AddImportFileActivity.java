/*
 * Hosts the import/export file screen: after BaseActivity's window and default-preference setup it
 * inflates its layout and builds an AddExportFile helper bound to the default shared preferences,
 * then forwards onStart and permission results to that helper. With an empty onCancelWaitMsg,
 * pressing back while the wait box shows only hides the box.
 */
package cz.selnolio.robotBluetoothControl.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.widget.AddExportFile;

public class AddImportFileActivity extends BaseActivity {

    private AddExportFile addExportFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_import_file);
        addExportFile = new AddExportFile(this, PreferenceManager.getDefaultSharedPreferences(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (addExportFile != null) {
            addExportFile.onStart();
        }
    }

    @Override
    public void onCancelWaitMsg(View v) {
        // prazdny listener pro prerusene cekani
    }

    /**
     * super is not called; permission results go only to the helper, and the null check skips
     * forwarding if the helper was never built.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (addExportFile != null) {
            addExportFile.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
