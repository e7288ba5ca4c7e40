/*
 * Exercises PreferenceManager export and import against a real settings activity and its default
 * shared preferences, using one cache file. Each helper picks sections by export tag, starts the
 * asynchronous task and polls until the progress listener reports completion. Any messages the
 * task raises are gathered for the assertions. The tests check that only chosen sections are
 * written and that import restores only the sections chosen at import time. They also check that a
 * section recorded for a wider screen is left out and that a missing file yields exactly one
 * message.
 */
package cz.selnolio.robotBluetoothControl.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.RobotPeer;
import cz.selnolio.robotBluetoothControl.activity.FragmentSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Export and import behind the pro-version gate, through PreferenceManager with the app's own sections. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
    private Activity activity;
    private SharedPreferences prefs;
    private PreferenceManager manager;
    private File file;
    /**
     * Holds every OnMessage text for the whole test; a successful run must leave it empty.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Volatile so the polling lambda in waitFor sees a write from whichever thread runs the
     * listener.
     */
    private volatile boolean completed;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentSettingsActivity.class).setup().get();
        prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        file = new File(activity.getCacheDir(), "saved.xml");
        manager = new PreferenceManager(activity);
        manager.setProgressListener(new PreferenceManager.AbstractTask.ProgressListener() {
            @Override
            public void OnMessage(String text) {
                messages.add(text);
            }

            @Override
            public void OnCompleted(boolean export, File pathToFile) {
                completed = true;
            }
        });
    }

    /** All sections, as the export/import dialog lists them, with only the given ones checked. */
    private static List<PreferenceManager.XmlSection> chosen(String... tags) throws Exception {
        List<String> all = new ArrayList<>();
        for (PreferenceManager.XmlSection section : PreferenceManager.AVAILABLE_XML_SECTIONS) all.add(section.exportTag);
        List<PreferenceManager.XmlSection> sections = Arrays.asList(PreferenceManager.getSectionsByExportTag(all));
        // Sets the flag on each looked-up section, true only when its tag was passed; for example,
        // chosen("Heartbeat") leaves every other section unchecked.
        for (PreferenceManager.XmlSection section : sections) section.defaultUse = Arrays.asList(tags).contains(section.exportTag);
        return sections;
    }

    private void export(String... tags) throws Exception {
        // Cleared first, or a completion left over from an earlier call would end the wait at
        // once.
        completed = false;
        manager.exportToFile(file, chosen(tags));
        RobotPeer.waitFor(() -> completed);
    }

    private void importFrom(File from, String... tags) throws Exception {
        completed = false;
        manager.importFromFile(from, chosen(tags));
        RobotPeer.waitFor(() -> completed);
    }

    @Test
    public void exportWritesChosenSectionsAndImportBringsThemBack() throws Exception {
        prefs.edit().putString("pref_heartbeat_value", "HB").putBoolean("pref_heartbeat_check_answer", true)
                .putInt("sbmw_7", 120).putInt("sbmh_7", 90).putString("pref_up_value", "55").commit();
        export("Heartbeat", "CustomGUI", "Commands");
        String xml = new String(Files.readAllBytes(file.toPath()));
        assertTrue(xml, xml.contains("<Heartbeat ") && xml.contains("\"sbmh_7\"") && xml.contains("\"pref_up_value\""));
        assertFalse(xml.contains("<GUI"));

        prefs.edit().putString("pref_heartbeat_value", "x").putBoolean("pref_heartbeat_check_answer", false)
                .putInt("sbmw_7", 1).remove("sbmh_7").putString("pref_up_value", "66").commit();
        // Commands is in the file but not chosen now, so pref_up_value keeps 66. The other four
        // keys come back, including the removed sbmh_7.
        importFrom(file, "Heartbeat", "CustomGUI");
        assertEquals("HB", prefs.getString("pref_heartbeat_value", null));
        assertTrue(prefs.getBoolean("pref_heartbeat_check_answer", false));
        assertEquals(120, prefs.getInt("sbmw_7", 0));
        assertEquals(90, prefs.getInt("sbmh_7", 0));
        assertEquals("66", prefs.getString("pref_up_value", null));
        // Neither the export nor the import raised a single progress message.
        assertEquals(List.of(), messages);
    }

    @Test
    public void largerScreenSectionIsSkippedAndMissingFileIsReported() throws Exception {
        prefs.edit().putString("pref_heartbeat_value", "HB").putInt("sbmw_7", 120).commit();
        export("Heartbeat", "CustomGUI");
        String xml = new String(Files.readAllBytes(file.toPath()));
        // Only the first screenWidth attribute is raised to 100000, far above any test screen; the
        // assertions show that Heartbeat still loads while sbmw_7 stays absent.
        Files.write(file.toPath(), xml.replaceFirst("screenWidth=\"\\d+\"", "screenWidth=\"100000\"").getBytes());
        prefs.edit().clear().commit();
        importFrom(file, "Heartbeat", "CustomGUI");
        assertEquals("HB", prefs.getString("pref_heartbeat_value", null));
        assertFalse(prefs.contains("sbmw_7"));

        importFrom(new File(file.getParent(), "missing.xml"), "Heartbeat");
        // messages still holds everything from the first import too, so this single entry also
        // shows that import raised none. The text names the file alone, not its path.
        assertEquals(List.of(activity.getString(R.string.import_file_not_found, "missing.xml")), messages);
    }
}
