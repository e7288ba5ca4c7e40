/*
 * Simulates another app viewing an XML file and checks how the import activity copies it into the
 * export folder after a confirmation dialog. The intent is resolved through the package manager,
 * so the manifest's view filter is exercised as well. A second test hands over a content URI whose
 * display name climbs out of the folder and expects a refusal. Each view() call builds a fresh
 * activity and records the export folder it uses.
 */
package cz.selnolio.robotBluetoothControl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AddImportFileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by view() and read by the assertions that follow it.
     */
    private File exportDir;

    @Before
    public void setUp() {
        // Granted before any activity starts, so the copy is not blocked by a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Another app views the file: the intent resolves to the app's activity, which asks; returns the question shown. */
    private AddImportFileActivity view(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/xml");
        // resolveActivity returns null if no activity accepts ACTION_VIEW of text/xml, and this
        // line then throws.
        intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        AddImportFileActivity activity = Robolectric.buildActivity(AddImportFileActivity.class, intent).setup().get();
        exportDir = Utils.getExportDir(activity);
        // Idling lets the question dialog appear before the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads the latest dialog's message, presses its positive button and idles so the resulting
     * copy or next dialog happens; returns the message for comparison.
     */
    private String answerYes() {
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) question.findViewById(R.id.message)).getText().toString();
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    @Test
    public void viewedFileIsCopiedIntoANewExportFolderAfterAskingAndAgainBeforeOverwriting() throws Exception {
        File sent = new File(Environment.getExternalStorageDirectory(), "Download/robot.xml");
        sent.getParentFile().mkdirs();
        Files.write(sent.toPath(), "<Export one/>".getBytes());
        AddImportFileActivity activity = view(Uri.fromFile(sent));
        assertEquals(app.getString(R.string.add_import_msg, "robot.xml"), answerYes());
        File copy = new File(exportDir, "robot.xml");
        assertEquals("<Export one/>", new String(Files.readAllBytes(copy.toPath())));
        assertEquals(app.getString(R.string.file_added), ShadowToast.getTextOfLatestToast());
        // After a successful copy the activity finishes by itself.
        assertTrue(activity.isFinishing());

        // The same name with new content: the first confirmation must not overwrite, and a second,
        // overwrite-specific question must follow.
        Files.write(sent.toPath(), "<Export two/>".getBytes());
        activity = view(Uri.fromFile(sent));
        answerYes();
        // The activity stays open while waiting for the overwrite answer, and the old copy is
        // still untouched.
        assertFalse(activity.isFinishing());
        assertEquals("<Export one/>", new String(Files.readAllBytes(copy.toPath())));
        assertEquals(app.getString(R.string.add_import_rewrite_msg, "robot.xml"), answerYes());
        assertEquals("<Export two/>", new String(Files.readAllBytes(copy.toPath())));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nameLeadingOutsideTheExportFolderIsRefused() {
        Uri uri = Uri.parse("content://other.app/evil.xml");
        // The fake cursor answers every column lookup with index 0 and every string with
        // "../evil.xml", so any name query gets that value.
        shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return 0;
            }

            @Override
            public String getString(int index) {
                return "../evil.xml";
            }

            @Override
            public void close() {
            }
        });
        // Supplies bytes for the URI, so a refusal can come only from the name and not from an
        // unreadable stream.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("<Export/>".getBytes()));
        AddImportFileActivity activity = view(uri);
        answerYes();
        // The file would land in the export folder's parent if the name were used as given.
        assertFalse(new File(exportDir.getParentFile(), "evil.xml").exists());
        assertEquals(app.getString(R.string.unable_to_add_file), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
