/*
 * Keeps per-format counts both in memory and in the "singleMaster" preferences, with putCount
 * writing each count to both. Given JSON, it stores every key found. Without JSON, it reloads four
 * fixed format keys from preferences and writes them back through the same path.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleMasterStore {

    /**
     * Maps each key to its count and is filled only through putCount.
     */
    public Map <String,Integer> masterCounts = new HashMap<>();
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    public SingleMasterStore( JSONObject json, Context context){
        try {
            this.preferences = context.getSharedPreferences("singleMaster", Context.MODE_PRIVATE);
            this.editor = preferences.edit();

            if(json != null){
                this.loadFromJson(json);
        }else{
            if(preferences == null)
                throw new JSONException("Error: JSON and sharedPreferences are NULL");

            // Missing keys default to 0, so on a fresh install all four keys get stored as 0.
            putCount("m4a",preferences.getInt("m4a",0));
            putCount("mp3",preferences.getInt("mp3",0));
            putCount("wav",preferences.getInt("wav",0));
            putCount("hd",preferences.getInt("hd",0));

            }

        }catch(Throwable ex){
            // sneakyThrow rethrows the same exception, so a JSONException leaves the constructor
            // without being declared.
            throw sneakyThrow(ex);
        }
    }

    public void loadFromJson(JSONObject json){
        try {
            Iterator keys = json.keys();

            while(keys.hasNext()) {

                String key = (String) keys.next();

                // getInt throws for a non-numeric value. Keys stored before that one stay saved,
                // both in the map and through apply.
                putCount(key, json.getInt(key));
            }
        }catch(Throwable ex){
            throw sneakyThrow(ex);
        }
    }

    public Integer getM4a(){
        // Reads the in-memory map, so it returns null if "m4a" was never put. getMp3 reads
        // preferences instead and defaults to 0.
        return masterCounts.get("m4a");
    }

    public Integer getMp3(){
        return preferences.getInt("mp3",0);
    }

    public final void putCount( String key, int count){
        masterCounts.put(key,count);
        editor.putInt(key,count);
        // Each count is committed asynchronously on its own.
        editor.apply();
    }

    // Rethrows checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }

}
