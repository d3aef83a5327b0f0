/*
 * Turns a JSON map of keys to localized labels into an ordered label list and a label-to-key map.
 * It records the label for a given default key as the current selection.
 */
package app.billing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedStrings {

    public ArrayList<String> values = new ArrayList<>();

    public LinkedHashMap<String, String> keysByValue = new LinkedHashMap<>();

    public String selectedValue;

    public LocalizedStrings(JSONObject localizedStrings, String defaultValue) throws JSONException {

        // Throws JSONException when defaultValue is not a key, before either collection is filled.
        selectedValue = localizedStrings.getString(defaultValue);

        Iterator<String> stringIterator = localizedStrings.keys();
        while (stringIterator.hasNext()){
            String key = stringIterator.next();
            // A label shared by two keys appears twice in values but maps to the last key
            // iterated.
            keysByValue.put(localizedStrings.getString(key),key);
            values.add(localizedStrings.getString(key));
        }
    }
}
