/*
 * Builds country and state choices for an address form from a regions JSON that holds a
 * "countries" map of code to name and a "states" map keyed by country code. The constructor fills
 * the country list and its reverse map, then calls selectCountry. selectCountry calls selectState,
 * which sets hasStates and the selected state, and then refills the state list from the chosen
 * country's states.
 */
package app.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressRegions {

    public Context context;
    public JSONObject statesJson;
    public JSONObject countriesJson;
    public JSONObject stateJson;
    public String selectedCountry;
    public String selectedState;
    public boolean hasStates;

    public ArrayList<String> countryValues = new ArrayList<>();
    public ArrayList<String> stateValues = new ArrayList<>();

    public String stateCode;

    public LinkedHashMap<String, String> countryKeys = new LinkedHashMap<>();
    public LinkedHashMap<String, String> stateKeys = new LinkedHashMap<>();

    public AddressRegions(Context context, JSONObject regions, String selectedCountry, String stateCode) throws JSONException {
        this.stateCode = stateCode;
        this.context = context;
        this.statesJson = regions.getJSONObject("states");
        this.countriesJson = regions.getJSONObject("countries");

        // Each code and name pair becomes a list entry plus a reverse map entry, e.g.
        // {"US":"United States"} adds "United States" to countryValues and maps it back to "US". A
        // name shared by two codes appears twice in the list but maps to the last code read.
        for (int i=0; i < countriesJson.names().length(); i++){

            String key = countriesJson.names().getString(i);
            String value = countriesJson.get(countriesJson.names().getString(i))+"";
            countryValues.add(value);
            countryKeys.put(value,key);
        }

        selectCountry(selectedCountry);
    }

    /**
     * Reverse lookup by display name; a name not in countryKeys gives null.
     */
    public String getCountryCode(String region){
        return countryKeys.get(region);
    }

    public final void selectState(String countryCode) throws JSONException {
        if(statesJson.has(countryCode)){
            stateJson = statesJson.getJSONObject(countryCode);
            hasStates = true;

            // The preset stateCode is used only when this country's states contain it. Otherwise a
            // localized prompt becomes the selection and the first entry of stateValues, ahead of
            // the real names that selectCountry appends.
            if (stateCode != null && stateJson.has(stateCode)) {
                selectedState = stateJson.getString(stateCode);
            } else {
                selectedState = context.getResources().getString(R.string.select_state);
                stateValues.add(selectedState);
            }
        } else hasStates = false;
    }

    public void selectCountry(String countryCode) throws JSONException {

        // Cleared first because selectState may add the prompt entry and the loop below appends
        // the new country's states after it.
        stateValues.clear();

        //check if country is set or return US addresses
        if (countriesJson.has(countryCode)) {
            selectState(countryCode);
            selectedCountry = countriesJson.getString(countryCode);
        } else {
            selectedCountry = countriesJson.getString("US");
            selectState("US");
        }

        if(hasStates){
            for (int i = 0; i < stateJson.names().length(); i++) {
                String key = stateJson.names().getString(i);
                String value = stateJson.get(stateJson.names().getString(i)) + "";
                stateValues.add(value);
                stateKeys.put(value, key);
            }

        }
    }
}
