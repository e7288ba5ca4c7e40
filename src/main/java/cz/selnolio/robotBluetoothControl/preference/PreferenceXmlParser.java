/*
 * Reads a compiled preference XML resource and collects one PreferenceItem, holding a type, a key
 * and a default value, for each recognized element. Edit-text and list elements become strings and
 * check boxes become booleans, with the key and default taken from the android namespace. Custom
 * pref elements carry type, key or keyPrefix, and defaultValue as plain attributes. Unknown
 * elements and elements without a usable key are skipped.
 */
package cz.selnolio.robotBluetoothControl.preference;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreferenceXmlParser
{

	private static final String androidns="http://schemas.android.com/apk/res/android";
	
	private static final Pattern isStrResourceId = Pattern.compile("^@[0-9]+$");
	
	// No public constructor
	private PreferenceXmlParser()
	{
		
	}
	
	public static Collection<PreferenceItem> parse(int preferenceXml, Context context) throws IOException, XmlPullParserException
	{	
		// Set for each recognized tag before it is used, so a value left from an earlier tag is
		// never read.
		PreferenceItem.Type type = null;
		ArrayList<PreferenceItem> prefData = new ArrayList<PreferenceItem>();
				
		XmlResourceParser parser = context.getResources().getXml(preferenceXml);
		
		if (parser == null)
			return prefData;
		
		// next() advances before the check, so the document-start event is passed over and only
		// start tags are handled.
		while (XmlPullParser.END_DOCUMENT != parser.next())
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			 
			String name = parser.getName();
			
			if (name == null)
				continue;
						
			// My pref
			if (name.endsWith("MyEditTextPreference"))
				type = PreferenceItem.Type.STRING;
			else if (name.equals("CheckBoxPreference"))
				type = PreferenceItem.Type.BOOLEAN;
			else if (name.endsWith("MyListPreference"))
				type = PreferenceItem.Type.STRING;
			else if (name.equals("pref"))
			{
				// Read from type
				String typeStr = parser.getAttributeValue(null, "type");
				if (typeStr == null)
					continue;
				if (typeStr.equals("int"))
					type = PreferenceItem.Type.INT;
				else if (typeStr.equals("boolean"))
					type = PreferenceItem.Type.BOOLEAN;
				else if (typeStr.equals("string"))
					type = PreferenceItem.Type.STRING;
				else 
					continue;
				
				// Substitude key has no android xmlns
				String key = parser.getAttributeValue(null, "key");
				boolean isPrefixKey = false;
				if (key == null)
				{
					// Try prefix key (mean more preferences with prefix key name)
					key = parser.getAttributeValue(null, "keyPrefix");
					if (key == null)
					{
						continue;
					}
					isPrefixKey = true;
				}
				// Added from the plain attributes, and defaultValue may be null here.
				prefData.add(new PreferenceItem(type, parser.getAttributeValue(null, "defaultValue"), key, isPrefixKey));
			}
			else 
				continue; // Invalid name
			
			// Every recognized tag, pref included, reaches this lookup, and a tag with no
			// android:key is skipped at this point.
			String key = parser.getAttributeValue(androidns, "key");
			
			if (key == null)
			{
				continue;
			}
			
			String defValue = parser.getAttributeValue(androidns, "defaultValue");
					
			// A default written as a reference such as "@123" is resolved by decoding the digits
			// after "@" to the id 123 and storing that string resource's text instead.
			if ((defValue != null ) && isStrResourceId.matcher(defValue).matches())
			{
				// If value is string id, we convert to string
				defValue = context.getString(Integer.decode(defValue.substring(1)));
			}
			prefData.add(new PreferenceItem(type,defValue, key, false));			
		}
		parser.close();
		
		return prefData;
	}
}
