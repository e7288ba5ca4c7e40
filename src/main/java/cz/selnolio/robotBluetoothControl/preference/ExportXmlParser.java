/*
 * Reads an export file back into preference items. The root Export element's appType and screen
 * size are compared once with the caller's app type and screen, giving two flags that decide
 * whether sections marked dependOnAppType or dependOnScreenSize may be read. parse collects the
 * Pref children of every requested section; getAvailableSections lists the direct children of
 * Export that pass the same flag test. Each call builds a fresh parser over the given stream and
 * leaves closing it to the caller. Malformed input, an unexpected tag or a missing root attribute
 * ends in an exception.
 */
package cz.selnolio.robotBluetoothControl.preference;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//обработка import/export
public class ExportXmlParser {
    //We don't use namespaces
    private static final String xmlNamespace = null;

    /**
     * Only static methods; the private constructor keeps instances from being made.
     */
    private ExportXmlParser(){}

    private static PreferenceItem processPref(XmlPullParser xmlPullParser){
        // A missing or unknown type attribute makes Type.valueOf throw; missing key or value
        // attributes give null fields.
        PreferenceItem.Type type = PreferenceItem.Type.valueOf(xmlPullParser.getAttributeValue(xmlNamespace, "type"));
        return new PreferenceItem(type, xmlPullParser.getAttributeValue(xmlNamespace, "value"), xmlPullParser.getAttributeValue(xmlNamespace, "key"), false);
    }

    /**
     * Decides from the section's dependOnAppType / dependOnScreenSize attributes
     * whether the section at the parser's current position may be imported.
     * */
    private static boolean importSection(XmlPullParser xmlPullParser, boolean importAppDependSection, boolean importScreenDependSection) {
        //if this section is dependable on application type and if this isn't import option then return empty structure
        boolean dependOnAppType = Boolean.parseBoolean(xmlPullParser.getAttributeValue(xmlNamespace, "dependOnAppType"));
        if (dependOnAppType && !importAppDependSection)
            return false;
        //if this section is dependable on screen size and the size is too small then return empty structure
        boolean dependOnScreenSize = Boolean.parseBoolean(xmlPullParser.getAttributeValue(xmlNamespace, "dependOnScreenSize"));
        // A missing attribute parses as false, so such a section is accepted regardless of the two
        // flags.
        if (dependOnScreenSize && !importScreenDependSection)
            return false;
        return true;
    }

    //Заполнить список из секции в xml файле
    static private void processSection(XmlPullParser xmlPullParser, String importTag, boolean importAppDependSection, boolean importScreenDependSection, Collection<PreferenceItem> list) throws IOException, XmlPullParserException {
        // Must be called on the section's start tag. It returns on the section's end tag, or, for
        // a refused section, still on its start tag, leaving parse to pass over the Pref tags
        // inside unless "Pref" is itself a requested tag.
        xmlPullParser.require(XmlPullParser.START_TAG, xmlNamespace, importTag);
        //if this section is dependable on application type and if this isn't import option then return empty structure
        boolean importSection = importSection(xmlPullParser, importAppDependSection, importScreenDependSection);
        if (!importSection) return;

        xmlPullParser.next();
        // Only Pref elements may appear inside a section; any other start tag fails the require.
        // An empty Pref element yields a START_TAG and then an END_TAG, each handled on its own
        // pass, and whitespace text just falls through to next().
        while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                xmlPullParser.require(XmlPullParser.START_TAG, xmlNamespace, "Pref");
                list.add(processPref(xmlPullParser));
            }
            if (xmlPullParser.getEventType() == XmlPullParser.END_TAG) {
                // The section's end tag ends it; any other end tag must be Pref's, or the require
                // on the next line throws.
                if (importTag.equals(xmlPullParser.getName())) {
                    xmlPullParser.require(XmlPullParser.END_TAG, xmlNamespace, importTag);
                    return;
                } else
                    xmlPullParser.require(XmlPullParser.END_TAG, xmlNamespace, "Pref");
            }
            xmlPullParser.next();
        }
    }

    /**
     * Namespace processing is off to match the namespace-less tags the exporter writes. The single
     * next() moves from START_DOCUMENT to the first tag, which callers require to be Export.
     */
    private static XmlPullParser getParserAndGotoStart(InputStream xmlInput) throws XmlPullParserException, IOException {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        xmlPullParser.setInput(xmlInput, "UTF-8");
        //перейти к первому объекту
        xmlPullParser.next();
        return xmlPullParser;
    }

    private static boolean getImportAppDependSection(XmlPullParser xmlPullParser, boolean appTypeBluetooth) throws XmlPullParserException, IOException {
        xmlPullParser.require(XmlPullParser.START_TAG, xmlNamespace, "Export");
        String appType = xmlPullParser.getAttributeValue(xmlNamespace, "appType");
        // A missing appType attribute throws NullPointerException. The match ignores case, so a
        // "WiFi" file read with appTypeBluetooth false gives true.
        return appType.equalsIgnoreCase(appTypeBluetooth ? "Bluetooth" : "WiFi");
    }

    private static boolean getImportScreenDependSection(XmlPullParser xmlPullParser, int screenWidth, int screenHeight) throws XmlPullParserException, IOException {
        xmlPullParser.require(XmlPullParser.START_TAG, xmlNamespace, "Export");
        int widthPixels = Integer.parseInt(xmlPullParser.getAttributeValue(xmlNamespace, "screenWidth"));
        int heightPixels = Integer.parseInt(xmlPullParser.getAttributeValue(xmlNamespace, "screenHeight"));
        // Screen-dependent sections pass only if this screen is at least as large in both
        // dimensions. Example: exported at 1080x1920, importing on 720x1280 gives false, on
        // 1440x2560 true. Missing attributes throw NumberFormatException.
        return (screenWidth >= widthPixels && screenHeight >= heightPixels);
    }

    public static Collection<PreferenceItem> parse(InputStream xmlInput, Collection<String> importTagList, int screenWidth, int screenHeight, boolean bluetoothTypeInput) throws XmlPullParserException, IOException {

        Collection<PreferenceItem> list = new ArrayList<PreferenceItem>();

        XmlPullParser xmlPullParser = getParserAndGotoStart(xmlInput);

        boolean importAppDependSection = getImportAppDependSection(xmlPullParser, bluetoothTypeInput);
        boolean importScreenDependSection = getImportScreenDependSection(xmlPullParser, screenWidth, screenHeight);

        // Sections are matched by name at any depth; items from every accepted section go into one
        // flat list in document order, so a key found in two sections appears twice.
        while (xmlPullParser.next() != XmlPullParser.END_DOCUMENT) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (importTagList.contains(xmlPullParser.getName()))
            {
                processSection(xmlPullParser, xmlPullParser.getName(), importAppDependSection, importScreenDependSection, list);
            }
        }
        return list;
    }

    public static Collection<String> getAvailableSections(InputStream xmlInput, int screenWidth, int screenHeight, boolean bluetoothTypeInput) throws XmlPullParserException, IOException {
        Collection<String> list = new ArrayList<String>();
        XmlPullParser xmlPullParser = getParserAndGotoStart(xmlInput);

        boolean importAppDependSection = getImportAppDependSection(xmlPullParser, bluetoothTypeInput);
        boolean importScreenDependSection = getImportScreenDependSection(xmlPullParser, screenWidth, screenHeight);

        while (xmlPullParser.next() != XmlPullParser.END_DOCUMENT) {
            //check if in the first tree level
            if(xmlPullParser.getDepth() == 2)
                if (xmlPullParser.getEventType() != XmlPullParser.START_TAG)
                    continue;
                else {
                    boolean importSection = importSection(xmlPullParser, importAppDependSection, importScreenDependSection);
                    if (importSection && !list.contains(xmlPullParser.getName())) {
                        list.add(xmlPullParser.getName());
                    }
                }
        }
        return list;
    }
}
