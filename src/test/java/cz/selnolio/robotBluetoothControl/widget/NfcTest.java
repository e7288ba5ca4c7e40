/*
 * Walks an NFC tag through the settings import/export page, with a simulated enabled adapter and
 * storage permissions granted. A long press on the first export entry opens a menu whose NFC item
 * shows the write-tag dialog. While that dialog is open, a delivered tag is offered for writing,
 * and its message holds the file name or, once the checkbox is ticked, the absolute path. After
 * the dialog closes, the same tag goes to the import side. After the page is destroyed, a fresh
 * activity reacts to the tag with no toast at all.
 */
package cz.selnolio.robotBluetoothControl.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.CheckBox;
import android.widget.ListView;

import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.activity.FragmentSettingsActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String payload(NfcWriteTagDialogFragment dialog) {
        return new String(dialog.createMessage().getRecords()[0].getPayload());
    }

    @Test
    public void tagGoesToOpenWriteDialogElseToImportPage() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // An empty robot.xml in the app-named folder, with spaces removed, gives the page a saved
        // file; its name is the payload expected below.
        File file = new File(Environment.getExternalStorageDirectory(),
                app.getString(R.string.app_name).replace(" ", "") + "/robot.xml");
        file.getParentFile().mkdirs();
        file.createNewFile();
        ActivityController<FragmentSettingsActivity> controller = Robolectric.buildActivity(FragmentSettingsActivity.class,
                new Intent(app, FragmentSettingsActivity.class).putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)
                        .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                                FragmentSettingsActivity.ImportExportPreference.class.getName())).setup();
        FragmentSettingsActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.export_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("ImportMenuFragmentDialog")).getDialog()
                .findViewById(R.id.menu_nfc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NfcWriteTagDialogFragment dialog =
                (NfcWriteTagDialogFragment) activity.getFragmentManager().findFragmentByTag("NfcWriteTagDialogFragment");

        Tag tag = Tag.createMockTag(new byte[]{1}, new int[]{TagTechnology.NDEF}, new Bundle[]{new Bundle()}, 0);
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        // Rebuilds the intent the activity registered for foreground dispatch and attaches the
        // mock tag, as the system would on a scan.
        Intent tagIntent = new Intent(shadowOf(nfc.getIntent()).getSavedIntent()).putExtra(NfcAdapter.EXTRA_TAG, tag);
        // Pausing first is what lets the assertion below see foreground dispatch turned off for
        // this activity.
        controller.pause().newIntent(tagIntent).resume();
        assertSame(activity, nfc.getDisabledActivity());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.write_to_nfc_tag)));
        assertEquals("robot.xml", payload(dialog));
        ((CheckBox) dialog.getDialog().findViewById(R.id.write_absolute_path)).setChecked(true);
        // Ticking the box changes what the next createMessage() call writes, without reopening the
        // dialog.
        assertEquals(file.getAbsolutePath(), payload(dialog));

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Checked before the second delivery so the toast below can only come from it. The intent
        // carries just the tag and no NDEF messages, so the import path has no record to read.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.cant_read_nfc_record)));
        controller.pause().newIntent(tagIntent).resume();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.cant_read_nfc_record)));

        // back on the header list, the closed page no longer takes tags
        controller.pause().stop().destroy();
        // Clears earlier toasts so the count below covers only the new activity.
        ShadowToast.reset();
        Robolectric.buildActivity(FragmentSettingsActivity.class).setup().pause().newIntent(tagIntent).resume();
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
