/*
 * Reads an export file and writes its values into the default shared preferences. run checks the
 * file and gathers the export tags of sections flagged defaultUse. It hands them, with the current
 * screen size, to ExportXmlParser.parse as a WiFi-type import, then stores each returned item
 * through the editor made in the constructor. Errors go to the listener as messages; the editor is
 * committed and OnCompleted reported in the finally block.
 */
package cz.selnolio.robotBluetoothControl.preference;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;

import cz.selnolio.robotBluetoothControl.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class ImportTask extends PreferenceManager.AbstractTask {
    private static final String TAG = ExportTask.class.getName();
    /**
     * Made once from the default shared preferences; every put collects here until the single
     * commit at the end of run.
     */
    private SharedPreferences.Editor editor;

    public ImportTask(Activity activity, File inputFile, Collection<PreferenceManager.XmlSection> xmlSectionsFiles, PreferenceManager.AbstractTask.ProgressListener progressListener) {
        super(activity, inputFile, xmlSectionsFiles, progressListener);
        editor = android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit();
    }

    /**
     * Items without a key are skipped silently. A conversion failure, such as INT value "abc", is
     * reported for that key, and run goes on with the next item. Boolean.parseBoolean never
     * throws: any text but "true", ignoring case, stores false.
     */
    private void importItem(PreferenceItem item){
        if(item == null || item.key == null || item.key.isEmpty())
            return;//skip empty items
        try {
            Log.i(TAG, item.toString());
            if (item.type == PreferenceItem.Type.STRING)
                editor.putString(item.key, item.value);
            else if (item.type == PreferenceItem.Type.BOOLEAN) {
                editor.putBoolean(item.key, Boolean.parseBoolean(item.value));
            } else if (item.type == PreferenceItem.Type.INT) {
                editor.putInt(item.key, Integer.parseInt(item.value));
            }
        } catch (Exception e){
            getProgressListener().OnMessage(activity.getString(R.string.pref_cant_import_item, item.key));
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void run() {
        BufferedInputStream fileReader = null;
        try {
            // Both checks throw with localized messages, which the outer catch passes to the
            // listener.
            if (!file.exists()) throw new FileNotFoundException(activity.getString(R.string.import_file_not_found, file.getName()));
            if (!file.canRead()) throw new RuntimeException(activity.getString(R.string.cant_read_import_file, file.getName()));
            FileInputStream fis = new FileInputStream(file);
            fileReader = new BufferedInputStream(fis);
            Collection<String> importTags = new ArrayList<String>();
            for (PreferenceManager.XmlSection section : prefXml){
                if(!section.defaultUse) continue;//if section isn't needed to import skip it
                importTags.add(section.exportTag);
            }
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

            Collection<PreferenceItem> items = null;
            try {
                // false selects the "WiFi" app type, matching what ExportTask writes. Any parse
                // failure is logged and rethrown with a generic localized message, so items is
                // never null below.
                items = ExportXmlParser.parse(fileReader, importTags, metrics.widthPixels, metrics.heightPixels, false);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                throw new RuntimeException(activity.getString(R.string.cant_import_export_file));
            }

            if (!items.isEmpty()) {
                for (PreferenceItem item : items) {
                    importItem(item);
                }
            }
        } catch (Exception e){
            getProgressListener().OnMessage(e.getMessage());
            Log.e(TAG, e.toString());
        } finally {
            if(fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
            // Commits even after an error; a parse failure puts nothing, so then nothing changes.
            if(editor != null)
                editor.commit();
            // false marks an import; ExportTask passes true.
            getProgressListener().OnCompleted(false, file);
        }
    }
}
