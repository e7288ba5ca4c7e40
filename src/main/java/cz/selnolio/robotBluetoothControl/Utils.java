package cz.selnolio.robotBluetoothControl;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    private static final String PREF_EXPORT_PATH = "PREF_EXPORT_PATH";

    private Utils() {
    } // private konstruktor pro utility classu

    /**
     * Formats value rounded to 0 to 4 decimal places; any other positive count throws
     * IllegalArgumentException, and a negative count returns the plain float text unrounded.
     * Example: round(3.14159f, 2) gives "3.14".
     */
    public static String round(float value, int decPlaces) {
        if (decPlaces > 0) {
            float power;
            if (decPlaces == 1)
                power = 10;
            else if (decPlaces == 2)
                power = 100;
            else if (decPlaces == 3)
                power = 1000;
            else if (decPlaces == 4)
                power = 10000;
            else
                throw new IllegalArgumentException("Max decimal places is 4.");
            // Rounds through a scaled float, so the result can still print with float noise, and a
            // value times power beyond int range saturates in Math.round.
            value = Math.round(value * power) / power;
        } else if (decPlaces == 0) {
            // Zero places yields an integer string with no trailing ".0", e.g. 2.6f gives "3".
            return Integer.toString(Math.round(value));
        } // ostatni zaporne nebo zadne
        return Float.toString(value);
    }

    /**
     * Ze attributu typu string si vybere jeho hodnotz a vrati ji jako integer.
     * @param prefs      vlastnosti v nichz se hleda
     * @param key        klic k vlastnosti v jejiz hodnote se hleda
     * @param defaultVal defaultni hodnota kdyz se neco neurci
     * @return hodnotu dane vlastnosti nebo {@code defaultVal}, kdyz se nenajde
     */
    public static int getIntFromPrefVal(SharedPreferences prefs, String key,
                                        int defaultVal) {
        try {
            // A missing key yields the empty string, which fails to parse and falls back to
            // defaultVal, as does any non-numeric stored text.
            return Integer.parseInt(prefs.getString(key, ""));
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Z hexadecimalniho retezce vytvori pole bytu.
     * @param hexString hexadecimalni retezec
     * @return pole vytvoreneho retezce nebo {@code null} pro prazdny retezec
     */
    public static byte[] HexStringToByteArray(String hexString) {
        // Null and empty input both return null rather than an empty array.
        if (hexString == null || hexString.isEmpty())
            return null;
        int len = hexString.length();
        // Each output byte takes two hex characters, so the length is expected to be even; an odd
        // length makes the loop read past the end and throw.
        byte[] bdata = new byte[len / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
            // Integer.decode needs the 0x prefix to read the pair as hex; a non-hex character
            // throws NumberFormatException.
            int parsedInt = Integer.decode("0x" + hexString.charAt(i)
                    + hexString.charAt(i + 1));
            // Values 0x80 to 0xff wrap to negative bytes by the cast.
            bdata[i / 2] = (byte) parsedInt;
        }
        return bdata;
    }

    /**
     * Zapise pole bytu jako retezec hexadecimalnich cisel.
     * @param src pole bytu
     * @return retezec vytvoreny z pole bytu
     */
    public static String byteArrayToHex(byte src[], int size) {
        StringBuilder st = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (st.length() > 0) {
                st.append(" ");
            }
            // Masking with 0xff keeps negative bytes from printing as sign-extended ints.
            st.append(String.format("%02x", src[i] & 0xff));
        }
        return st.toString();
    }

    /**
     * Prvni znak prevede na velke pismeno a zbytek na mala.
     * @param text upravovany text
     * @return upraveny text, pro {@code null} prazdny retezec
     */
    public static String capitalizeFirstCharacter(String text) {
        StringBuilder capitalizedText = new StringBuilder();
        if (text != null && !text.isEmpty()) {
            capitalizedText.append(text.substring(0, 1).toUpperCase())
                    .append(text.substring(1).toLowerCase());
        }
        return capitalizedText.toString();
    }

    /**
     * Turns the escaped text form of a line ending into the real characters; anything other than a
     * literal backslash-r-backslash-n or backslash-n gives the empty string.
     */
    public static String getTplSuffix(String escapedSuffix) {
        if (escapedSuffix == null) {
            return "";
        }
        if (escapedSuffix.equals("\\r\\n")) {
            return "\r\n";
        } else if (escapedSuffix.equals("\\n")) {
            return "\n";
        }
        return "";
    }

    /**
     * Metoda pro zkopirovani dat ze vstupniho proudu do souboru na dane ceste souboru
     *
     * @param in       vstupni proud dat
     * @param destFile cesta k souboru kam se data ulozi
     * @throws IOException v pripade neuspechu pri cteni nebo zapisu, vystup se zavre
     */
    public static void copyFile(InputStream in, File destFile, Activity activity) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        try {
            OutputStream out = new FileOutputStream(destFile);
            try {
                // Stops on a read of 0 as well as end of stream.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                // Runs in finally, so the file is scanned even when the copy fails partway.
                MediaScannerConnection.scanFile(activity, new String[]{destFile.getAbsolutePath()}, null, null);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Default is a folder in external storage root named after the app name with spaces removed.
     */
    public static String getDefaultExportPath(Activity activity){
        return new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/")
                .append(activity.getResources().getString(R.string.app_name).replace(" ", "")).toString();
    }

    public static void saveExportPath(Activity activity, File destDir){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = prefs.edit();
        // A null directory stores the default path instead of clearing the setting.
        edit.putString(PREF_EXPORT_PATH, destDir != null ? destDir.getAbsolutePath() : getDefaultExportPath(activity));
        edit.commit();
    }

    public static File getExportDir(Activity activity){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return new File(prefs.getString(PREF_EXPORT_PATH, getDefaultExportPath(activity)));
    }

    /**
     * Zjisti jmeno nejakeho souboru z jeho Uri.
     * @param activity aktualni aktivita
     * @return Jmeno souboru.
     */
    public static String getRealNameFromUri(Activity activity, Uri fileUri) {
        String result = null;
        ContentResolver myResolver = activity.getContentResolver();
        Cursor returnCursor = myResolver.query(fileUri, null, null, null, null);
        if (returnCursor != null) {
            // The result of moveToFirst is unchecked, so an empty cursor makes getString fail.
            returnCursor.moveToFirst();
            // musi vracet jmeno souboru
            int index = returnCursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            result = returnCursor.getString(index);
            returnCursor.close();
        } else { // kdyz je jenom z filesystemu (da se to tak udelat?)
            // Used when the resolver returns no cursor; takes the last segment of the Uri path as
            // the name.
            result = new File(fileUri.getPath()).getName();
        }
        return result;
    }


}
