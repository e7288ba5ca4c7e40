/*
 * Writes the app's default shared preferences to an XML file as a background task. run deletes any
 * previous file and opens an Export root tagged with the app type and the current screen size in
 * pixels. For each section flagged defaultUse it parses the section's preference definition
 * through PreferenceXmlParser and writes one Pref element per item, holding the value currently
 * stored. On any failure the partial file is deleted and the listener gets a message, and
 * OnCompleted is reported from the finally block. ExportXmlParser reads this format back.
 */
package cz.selnolio.robotBluetoothControl.preference;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import cz.selnolio.robotBluetoothControl.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ExportTask extends PreferenceManager.AbstractTask {
    private static final String TAG = ExportTask.class.getName();
    /**
     * A null namespace writes every tag and attribute without one, matching the parser, which
     * turns namespace processing off.
     */
    private static final String xmlNamespace = null;
    /**
     * The source of every exported value, taken once in the constructor from the activity's
     * default shared preferences.
     */
    private SharedPreferences pref = null;
    public ExportTask(Activity activity, File outputFile, Collection<PreferenceManager.XmlSection> xmlSectionsFiles, PreferenceManager.AbstractTask.ProgressListener progressListener) {
        super(activity, outputFile, xmlSectionsFiles, progressListener);
        pref = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Sections whose definition yields no items are skipped, so the file never holds an empty
     * section element. The two flags are written as "true" or "false" so the importer can refuse
     * sections recorded for another app type or a larger screen.
     */
    private void processSection(PreferenceManager.XmlSection section, XmlSerializer xmlSerializer) throws IOException, XmlPullParserException {
        Collection<PreferenceItem> preferenceItems = PreferenceXmlParser.parse(section.xml, activity);
        if(preferenceItems.isEmpty()) return;

        xmlSerializer.startTag(xmlNamespace, section.exportTag);
        xmlSerializer.attribute(xmlNamespace, "dependOnAppType", String.valueOf(section.dependOnApp));
        xmlSerializer.attribute(xmlNamespace, "dependOnScreenSize", String.valueOf(section.dependOnScreenSize));
        for (PreferenceItem preferenceItem : preferenceItems) {
            processSectionItem(preferenceItem, xmlSerializer);
        }
        xmlSerializer.endTag(xmlNamespace, section.exportTag);
    }

    /**
     * Each item becomes one empty Pref element; type is written as the enum name, which
     * processPref turns back with Type.valueOf.
     */
    private void renderSectionItem(XmlSerializer xmlSerializer, String key, String value, PreferenceItem.Type type) throws IOException {
        xmlSerializer.startTag(xmlNamespace, "Pref");
        xmlSerializer.attribute(xmlNamespace, "key", key);
        xmlSerializer.attribute(xmlNamespace, "value", value);
        xmlSerializer.attribute(xmlNamespace, "type", type.toString());
        xmlSerializer.endTag(xmlNamespace, "Pref");
    }

    /**
     * Returns the stored value as text, using the item's declared value as the default when the
     * key is absent; a null default becomes "", "0" or "false" by type. Example: INT key absent
     * with default "5" gives "5". A non-numeric INT default or a key stored under another type
     * throws, which run catches as a failed export.
     */
    private String getPrefValByType(PreferenceItem.Type type, String key, String defaultValue){
        String val = defaultValue;
        if(type == PreferenceItem.Type.STRING)
            val = pref.getString(key, val == null? "":val);
        else if(type == PreferenceItem.Type.INT)
            val = Integer.toString(pref.getInt(key, Integer.parseInt(val == null? "0":val)));
        else if(type == PreferenceItem.Type.BOOLEAN)
            val = Boolean.toString(pref.getBoolean(key, Boolean.parseBoolean(val == null? "false":val)));
        return val;
    }

    private void processSectionItem(PreferenceItem item, XmlSerializer xmlSerializer) throws IOException {
        //if this preference item key is only a part of key then load all key with this prefix from  shared preferences
        if(item.isKeyPrefix){
            // One scratch item is reused for every match, its key overwritten each time, carrying
            // the template's type and default. Example: prefix "btn_" with stored keys "btn_1",
            // "btn_2" and "speed" writes two Pref elements.
            PreferenceItem tmpItem = new PreferenceItem(item.type, item.value, "", false);
            Map<String, ?> all_prefs = pref.getAll();
            for (String key : all_prefs.keySet()) {
                if (key.startsWith(item.key)) {
                    tmpItem.key = key;
                    processSectionItemRender(tmpItem, xmlSerializer);
                }
            }
        } else { //if not then only load specific preference value
            processSectionItemRender(item,xmlSerializer);
        }
    }

    private void processSectionItemRender(PreferenceItem item, XmlSerializer xmlSerializer) throws IOException {
        String value = getPrefValByType(item.type, item.key, item.value);
        renderSectionItem(xmlSerializer, item.key, value, item.type);
    }

    @Override
    public void run() {
        // Decides, after the stream is closed, whether the written file is deleted.
        boolean exportFailed = false;
        XmlSerializer xmlSerializer;
        BufferedOutputStream xmlFileWriter = null;
        try {
            try {
                //remove the old export fileName if it exists
                if (file.exists()) {
                    file.delete();
                    // Scanning the deleted path lets the media store drop its entry for the old
                    // file.
                    MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, null, null);
                }

                FileOutputStream fos = new FileOutputStream(file);
                xmlSerializer = Xml.newSerializer();
                xmlFileWriter = new BufferedOutputStream(fos);
                xmlSerializer.setOutput(xmlFileWriter, "UTF-8");
                xmlSerializer.startDocument(xmlNamespace, true);
                xmlSerializer.startTag(xmlNamespace, "Export");
                // The export always records "WiFi"; ImportTask parses with bluetoothTypeInput
                // false, which ExportXmlParser compares against "WiFi", so app-dependent sections
                // come back in.
                xmlSerializer.attribute(xmlNamespace, "appType", "WiFi");

                // The exporting screen size is stored so an importer with a smaller screen skips
                // screen-dependent sections.
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                xmlSerializer.attribute(xmlNamespace, "screenWidth", String.valueOf(metrics.widthPixels));
                xmlSerializer.attribute(xmlNamespace, "screenHeight", String.valueOf(metrics.heightPixels));

                //dump all shared preferences
                for (PreferenceManager.XmlSection section : prefXml) {
                    if (!section.defaultUse) continue;//if section isn't needed to export skip it
                    processSection(section, xmlSerializer);
                }
                xmlSerializer.endTag(xmlNamespace, "Export");
                xmlSerializer.endDocument();
            } catch (Exception e) {
                // Any exception from the serializer, the section parser or a value conversion
                // lands here; the document may be left unterminated, which is why the file is
                // deleted below.
                exportFailed = true;
                Log.e(TAG, e.toString());
                getProgressListener().OnMessage(activity.getString(R.string.cant_export));
            } finally {
                // Flush and close run on success and failure alike, releasing the file before a
                // failed export is deleted.
                try {
                    if (xmlFileWriter != null) {
                        xmlFileWriter.flush();
                        xmlFileWriter.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }

            //drop a partially written file and let the media scanner see the result
            if (exportFailed) {
                if (file != null)
                    file.delete();
            }
            if (file != null && activity != null) {
                MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, null, null);
            }
        } finally {
            // Runs even if something above throws; true marks an export (ImportTask passes false),
            // and the file object is passed back whether or not it was deleted.
            getProgressListener().OnCompleted(true, file);
        }
    }
}
