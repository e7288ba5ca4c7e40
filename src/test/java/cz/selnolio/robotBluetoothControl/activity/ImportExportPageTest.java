/*
 * Opens the import/export page of the settings over a prepared export folder and drives its list,
 * its long-press menu, its rename dialog and the folder chooser. Rows are swiped and long-pressed
 * through real touch events and listeners, and the main looper is idled for a second after each
 * step so animations and list refreshes finish. The rename test reaches a private method by
 * reflection and edits the fragment's newName field. The chooser test subclasses DirectoryChooser
 * to catch the folder it hands on.
 */
package cz.selnolio.robotBluetoothControl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.RobotPeer;
import cz.selnolio.robotBluetoothControl.Utils;
import cz.selnolio.robotBluetoothControl.widget.DirectoryChooser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImportExportPageTest {
    private FragmentSettingsActivity page;
    private ListView list;
    private File dir;

    /** Opens the import/export header of the settings with storage permission, over files made in the export folder. */
    @Before
    public void openPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // visible() attaches the window, so list rows get laid out and getChildAt can find them.
        page = Robolectric.buildActivity(FragmentSettingsActivity.class).setup().visible().get();
        dir = Utils.getExportDir(page);
        dir.mkdirs();
        // Created unsorted and with one non-XML file, so the list's sorting and filtering both
        // show.
        for (String name : new String[]{"d.xml", "b.xml", "notes.txt", "a.xml", "c.xml"}) {
            new File(dir, name).createNewFile();
        }
        // The header is picked by its position in the settings list; a header added or removed
        // before it shifts this index.
        page.getListView().performItemClick(null, 8, 8);
        idle();
        list = page.findViewById(R.id.export_list);
    }

    /**
     * A fixed second covers row-removal animations and posted refreshes.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add((String) list.getItemAtPosition(i));
        return names;
    }

    /**
     * Down at x 10, then move and up at 80% of the width within 60 ms, across the middle of the
     * row.
     */
    private void swipe(int row) {
        View v = list.getChildAt(row);
        float y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, list.getWidth() * 0.8f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, list.getWidth() * 0.8f, y, 0));
        idle();
    }

    /**
     * Calls the long-click listener directly instead of timing a touch, then clicks the item in
     * the menu dialog that opens.
     */
    private void menu(int row, int item) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        idle();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        idle();
    }

    /**
     * Requires exactly one new toast, with the given text.
     */
    private void assertToast(int text, Runnable action) {
        int shown = ShadowToast.shownToastCount();
        action.run();
        idle();
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(page.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listsSwipesDeletesSharesAndGatesTheRest() {
        // Sorted by name, and notes.txt is left out.
        assertEquals(List.of("a.xml", "b.xml", "c.xml", "d.xml"), names());

        swipe(1);
        assertFalse(new File(dir, "b.xml").exists());
        assertEquals(List.of("a.xml", "c.xml", "d.xml"), names());

        // After the swipe row 1 holds c.xml.
        menu(1, R.id.menu_delete);
        assertFalse(new File(dir, "c.xml").exists());
        assertEquals(List.of("a.xml", "d.xml"), names());

        // Row 1 is now d.xml; the started activity wraps the send intent in EXTRA_INTENT, whose
        // stream is the file's URI.
        menu(1, R.id.menu_share);
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(new File(dir, "d.xml")), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Each of these actions only shows the pro-version toast and leaves the files as they are.
        assertToast(R.string.available_in_pro_version, () -> page.findViewById(R.id.exportBtn).performClick());
        assertToast(R.string.available_in_pro_version, () -> page.findViewById(R.id.export_title_box).performClick());
        assertToast(R.string.available_in_pro_version, () -> list.performItemClick(list.getChildAt(0), 0, 0));
        assertToast(R.string.available_in_pro_version, () -> menu(0, R.id.menu_rename));
        assertEquals(List.of("a.xml", "d.xml"), names());
    }

    @Test
    public void renameDialogRefusesEmptyAndExistingNames() throws Exception {
        // The page's first fragment is taken as the import/export one.
        FragmentSettingsActivity.ImportExportPreference fragment =
                (FragmentSettingsActivity.ImportExportPreference) page.getFragmentManager().getFragments().get(0);
        // showRenameDialog is not reachable directly, so reflection opens it for a.xml.
        Method showRenameDialog = fragment.getClass().getDeclaredMethod("showRenameDialog", File.class);
        showRenameDialog.setAccessible(true);
        showRenameDialog.invoke(fragment, new File(dir, "a.xml"));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The field starts with the current name.
        assertEquals("a.xml", fragment.newName.getText().toString());
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // A name of only spaces counts as empty.
        fragment.newName.setText(" ");
        assertToast(R.string.new_name_is_empty, ok::performClick);
        fragment.newName.setText("b.xml");
        // An existing name is refused and the dialog stays open.
        assertToast(R.string.file_already_exists, ok::performClick);
        assertTrue(dialog.isShowing());
        // The surrounding spaces are trimmed, giving e.xml.
        fragment.newName.setText(" e.xml ");
        assertToast(R.string.file_renamed, ok::performClick);
        assertFalse(dialog.isShowing());
        assertFalse(new File(dir, "a.xml").exists());
        assertTrue(new File(dir, "e.xml").exists());
        // The list is waited for rather than checked at once; sorted order puts e.xml last.
        RobotPeer.waitFor(() -> names().equals(List.of("b.xml", "c.xml", "d.xml", "e.xml")));
    }

    @Test
    public void directoryChooserEntersCreatesAndHandsOnTheFolder() {
        new File(dir, "sub").mkdir();
        File[] chosen = new File[1];
        // The subclass stores the handed folder in an array because an anonymous class cannot
        // assign a local variable.
        new DirectoryChooser(page, dir) {
            @Override
            protected void onDirectoryChoosen(File folder) {
                chosen[0] = folder;
            }
        };
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView folders = dialog.findViewById(R.id.folder_list);
        // sub sits at index 1; index 0 holds another entry.
        assertEquals("sub", folders.getItemAtPosition(1));
        folders.performItemClick(null, 1, 1);
        idle();
        // sub is empty, so only that other entry is left after entering it.
        assertEquals(1, folders.getCount());
        EditText name = dialog.findViewById(R.id.new_folder_name);
        // An empty name shows the required error and creates nothing.
        dialog.findViewById(R.id.add_folder_btn).performClick();
        assertEquals(page.getString(R.string.required_error), name.getError().toString());
        name.setText("made");
        dialog.findViewById(R.id.add_folder_btn).performClick();
        idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The new folder is created inside sub and is the one handed on when OK is pressed.
        assertEquals(new File(dir, "sub/made"), chosen[0]);
        assertTrue(chosen[0].isDirectory());
    }
}
