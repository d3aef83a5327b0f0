/*
 * Shows the signed-in user's masters in a list and lets the user preview, edit, retry, download or
 * delete each one. On start it fills the list from the master_data JSON cached in the user_data
 * preferences. FetchMastersTask then asks the server for fresh data, caches it and hands the
 * on-screen update to MasterRefreshTask. Tapping an item that is not mastering opens one reused
 * action dialog. Its buttons start Preview, enqueue a DownloadManager download, or run
 * DeleteMasterTask, which hands removal to MasterRemoveTask. The tasks share the activity's public
 * fields, such as currentItem, requestStatus and hasMasterData, instead of passing results through
 * their AsyncTask types.
 */
package lorsadex.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;


import app.account.Master;
import app.account.MasterListAdapter;
import app.account.MasterRefreshTask;
import app.account.MasterRemoveTask;
import app.account.ServiceHandler;
import app.account.ServiceHandler2;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.alerts.dialog.AlertDialogBuilder;

public class MyMasters extends AppCompatActivity {

    public Activity appActivity;
    public Context appContext;
    public ArrayList<Master> masterItems;
    public MasterListAdapter masterAdapter;
    public ListView mastersList;
    public Dialog actionDialog;
    public Dialog processingDialog;
    /**
     * Outcome of the latest network task. Both DeleteMasterTask and FetchMastersTask overwrite it
     * in doInBackground and read it in onPostExecute, and the download error paths reset it to
     * false.
     */
    public Boolean requestStatus = false;
    public String userId;
    /**
     * Raw master_data JSON. It starts as the cached copy from preferences, or an empty string when
     * there is none, and each successful fetch replaces it. Its emptiness decides whether the
     * processing dialog appears.
     */
    public String masterDataJson;
    public JSONObject masterData = null;
    /**
     * True once any master data has been loaded, either from cache through loadMasters or from the
     * server. On a successful fetch, FetchMastersTask shows the empty view only while this is
     * still false.
     */
    public boolean hasMasterData;
    /**
     * Account values read from the fetch's user_data and held here until onPostExecute writes them
     * to preferences.
     */
    public boolean freeMaster;
    public int lastFreeMaster;
    public JSONObject singleMaster;
    public JSONObject userSubscription;
    /**
     * One timer for the whole activity; loadMasters schedules one-shot refresh fetches on it.
     */
    public final Timer refreshTimer = new Timer();
    public boolean timerIsOn = false;
    /**
     * Number of items with status mastering in the last loadMasters pass; a non-zero count
     * triggers either a refresh or a notice.
     */
    public int masteringCount = 0;
    /**
     * Item from the last tap. The dialog buttons and DeleteMasterTask read it when they run, not
     * when they were set up.
     */
    public Master currentItem;
    public TextView emptyView;
    /**
     * Copies of the tapped item's download details, kept so onRequestPermissionsResult can start
     * the download after the permission prompt returns.
     */
    public String masterFormat;
    public String songName;
    public String masterFileName;
    public String masterUrl;


    public final void log(String msg) {
        Log.d("MyApp", "My Masters######" + msg);
    }

    public static void logFromActivity(MyMasters activity, String msg) {
        activity.log(msg);
    }

    //método para dar formato de tamaño (bytes, KB, MB...) a los archivos
    public static String formatSize(double size, int decimals) {
        // Divides by 1024 until the value drops below 1024, moving up one unit each time. For
        // example, 2621440 with 2 decimals becomes 2560 and then 2.5, giving "2.50 MB", while 500
        // stays "500.00 bytes". String.format uses the default locale, so the decimal separator
        // may be a comma.
        final String[] units = new String[]{"bytes", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};
        int pos = 0;
        while (pos < units.length && !(size < 1024)) {
            size /= 1024;
            pos++;
        }
        // Return formatted String
        return (String.format("%." + decimals + "f", size) + " " + units[pos]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_masters_old);

        //Send view name to Google Analytics
        String screenName = getResources().getString(R.string.title_activity_my_masters);
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.set("&cd", screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        //Busco datos del usuario en sharedPreferences, todos
        SharedPreferences userData = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        // An empty string when nothing is cached; onCreate and FetchMastersTask both treat that as
        // no cache.
        masterDataJson = userData.getString("master_data", "");
        //Busco y agrego el toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //add back arrow to toolbar
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        emptyView = (TextView) findViewById(R.id.tvEmpty);

        // Built once and reused for every tap; the click handler looks up its views and sets their
        // listeners again each time.
        actionDialog = new Dialog(MyMasters.this, R.style.MyDialogTheme2);
        actionDialog.setContentView(R.layout.download_dialog);

        appContext = this;
        appActivity = this;

        //Load the list of masters into the list view
        masterItems = new ArrayList<>();
        // The adapter wraps masterItems and must be attached before loadMasters runs, because
        // loadMasters clears and refills the adapter.
        masterAdapter = new MasterListAdapter(this, masterItems);
        mastersList = (ListView) findViewById(R.id.list);
        mastersList.setAdapter(masterAdapter);

        // Cached data is drawn first with startTimer false, so a mastering item shows a processing
        // notice instead of scheduling a refresh. A parse failure just leaves the list empty until
        // the fetch returns.
        if (!masterDataJson.isEmpty()) {
            log("There is master_data saved");
            try {
                loadMasters(new JSONObject(masterDataJson), false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Always refreshes from the server, even when the cache was shown; the blocking dialog
        // appears only when there was no cache.
        new FetchMastersTask().execute();
        //Action on every item from the list view
        mastersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                //obtenemos datos para pasar a las variables del servicio de descargas
                currentItem = masterAdapter.getItem(position);
                //si el tipo de audio de ser hd se asigna por defecto a formato wav
                if (currentItem.format.equals("hd")) currentItem.format = "wav";
                masterFormat = currentItem.format;
                songName = currentItem.name;
                masterFileName = currentItem.fileName;
                masterUrl = currentItem.masteredFile;
                //Dialog window with different actions
                if (!currentItem.status.equals("mastering")) {
                    ImageButton bBack = (ImageButton) actionDialog.findViewById(R.id.bBack);
                    Button bDownload = (Button) actionDialog.findViewById(R.id.bDownload);
                    Button bEdit = (Button) actionDialog.findViewById(R.id.bEdit);
                    Button bErase = (Button) actionDialog.findViewById(R.id.bErase);
                    TextView tvMessage = (TextView) actionDialog.findViewById(R.id.tvMessage);
                    TextView tvTitle = (TextView) actionDialog.findViewById(R.id.tvTitle);

                    // The dialog is built once in onCreate and reused on every tap. The title and
                    // message start from the layout's texts; any other view a branch does not set
                    // keeps the state from the previous item. Statuses not listed here change
                    // nothing else.
                    tvTitle.setText(R.string.choose);
                    tvMessage.setText(R.string.download_message);
                    switch (currentItem.status) {
                        // Pending and error items reuse bEdit as Preview or Retry; both paths open
                        // Preview with this master's JSON.
                        case "pending":
                            bEdit.setText(getResources().getString(R.string.title_activity_preview));
                            bEdit.setVisibility(View.VISIBLE);
                            bDownload.setVisibility(View.GONE);
                            break;
                        case "private":
                        case "publish":
                            bDownload.setVisibility(View.VISIBLE);
                            // Editable finished masters can also be edited; non-editable ones can
                            // only be downloaded or erased.
                            if (currentItem.editable) {
                                bEdit.setVisibility(View.VISIBLE);
                                bEdit.setText(getResources().getString(R.string.edit));


                            } else {
                                bBack.setVisibility(View.VISIBLE);
                                bEdit.setVisibility(View.GONE);
                            }
                            break;
                        case "error":
                            bEdit.setText(getResources().getString(R.string.retry));
                            bEdit.setVisibility(View.VISIBLE);
                            bDownload.setVisibility(View.GONE);
                            tvMessage.setText(currentItem.errorText);
                            tvTitle.setText(getResources().getString(R.string.error));
                            break;
                    }

                    // Listeners are replaced on every tap. Each one reads currentItem when
                    // clicked, so it acts on the most recently tapped item.
                    bBack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            actionDialog.dismiss();
                        }
                    });
                    bEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Preview receives the inner master JSON that loadMasters stored. This
                            // screen finishes after starting Preview, so it is not left in the
                            // back stack.
                            Intent previewIntent = new Intent(MyMasters.this, Preview.class);
                            previewIntent.putExtra("master", currentItem.masterJsonText);
                            actionDialog.dismiss();
                            startActivity(previewIntent);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            finish();
                        }
                    });
                    bErase.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletion targets currentItem; DeleteMasterTask dismisses the dialog
                            // when it finishes.
                            new DeleteMasterTask().execute();
                        }
                    });
                    //Añadir funcionalidad del botón
                    bDownload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            // Without storage permission nothing is downloaded here. The result
                            // arrives in onRequestPermissionsResult under request code 3, which
                            // repeats the download from the copied fields.
                            if (ContextCompat.checkSelfPermission(appActivity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // Muestra un cuadro de diálogo pidiendo el permiso al usuario
                                ActivityCompat.requestPermissions(MyMasters.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        3);
                            } else {
                                try {
                                    // masteredFile is the server path taken from the item's
                                    // files.mastered value and appended to the app_url resource.
                                    Uri Download_Uri = Uri.parse(getResources().getString(R.string.app_url) + currentItem.masteredFile);
                                    log("type: " + currentItem.format + "songName: " + currentItem.name + "urlMaster: " + getResources().getString(R.string.app_url) + currentItem.masteredFile);
                                    DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                                    DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
                                    request.setDescription("Download from LorsaDex");
                                    request.setTitle(currentItem.name);
                                    // Saves to the public Music directory as
                                    // fileName_LorsaDex.format. For example, "song1" with
                                    // "wav" gives "song1_LorsaDex.wav".
                                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, currentItem.fileName+"_LorsaDex."+currentItem.format);
                                    downloadManager.enqueue(request);
                                    AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
                                    alert.setActivity(appActivity);
                                    alert.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                                    alert.setText(getResources().getString(R.string.download_started));
                                    alert.duration = -1;
                                    alert.build().show();
                                    actionDialog.dismiss();
                                } catch (NullPointerException | IllegalStateException e) {
                                    requestStatus = false;
                                    e.printStackTrace();
                                    Crashlytics.logException(e);

                                    AlertDialogBuilder.AlertBuilder dialogBuilder = AlertDialogBuilder.create();
                                    dialogBuilder.setActivity(appActivity);
                                    dialogBuilder.setText(getResources().getString(R.string.something_went_wrong));
                                    dialogBuilder.duration = 0;
                                    dialogBuilder.build().show();
                                }
                            }
                        }
                    });
                    actionDialog.show();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Dismissing any showing dialog before the activity is destroyed keeps its window from
        // outliving the activity.
        if (processingDialog != null && processingDialog.isShowing()) {
            processingDialog.dismiss();
        }
        if (actionDialog != null && actionDialog.isShowing()) {
            actionDialog.dismiss();
        }
        super.onDestroy();
    }
    //método que captura la acción en el botón del toolbar que devuelve hacia atrás.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity; since there is no other case, the call still continues to
        // super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // 3 is the code the download button passes to requestPermissions; any other code is
        // ignored.
        switch (requestCode) {
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, start the download
                    try {
                        // Uses the fields copied at tap time rather than currentItem and rebuilds
                        // the same request as the download button.
                        Uri Download_Uri = Uri.parse(getResources().getString(R.string.app_url) + masterUrl);
                        log("type: " + masterFormat + "songName: " + songName + "urlMaster: " + getResources().getString(R.string.app_url) + masterUrl);
                        DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
                        request.setDescription("Download from LorsaDex");
                        request.setTitle(songName);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, masterFileName+"_LorsaDex."+masterFormat);
                        downloadManager.enqueue(request);
                        AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
                        alert.setActivity(appActivity);
                        alert.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                        alert.setText(getResources().getString(R.string.download_started));
                        alert.duration = -1;
                        alert.build().show();
                        actionDialog.dismiss();
                    } catch (NullPointerException e) {
                        requestStatus = false;
                        e.printStackTrace();
                        Crashlytics.logException(e);

                        AlertDialogBuilder.AlertBuilder dialogBuilder = AlertDialogBuilder.create();
                        dialogBuilder.setActivity(appActivity);
                        dialogBuilder.setText(getResources().getString(R.string.something_went_wrong));
                        dialogBuilder.duration = 0;
                        dialogBuilder.build().show();
                    }
                } else {
                    // permission denied
                    AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
                    alert.setActivity(appActivity);
                    alert.setText(getResources().getString(R.string.need_permissions));
                    alert.duration = -1;
                    alert.build().show();
                }
                return;
            }
        }
    }

    /* Nested Class for deleting master from the list */
    public class DeleteMasterTask extends AsyncTask<Void, Void, Void> {
        /**
         * Resolved from the app_url resource when the task is constructed.
         */
        public final String deleteUrl = getResources().getString(R.string.app_url) + "/wp-json/master/delete/";
        public String errorMessage;
        /**
         * Exposes the outer activity to MasterRemoveTask, which receives this task.
         */
        public final MyMasters activity = MyMasters.this;

        DeleteMasterTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... arg0) {
            ServiceHandler2 sh = new ServiceHandler2();
            try {
                // The request body is the tapped master's inner JSON as stored by loadMasters. A
                // parse failure is caught below and counts as a failed delete.
                JSONObject request = new JSONObject(currentItem.masterJsonText);
                // Making a request to url and getting response
                String[] response = sh.sendRequest(deleteUrl, request, appContext, appActivity);

                if (response[1] == null) {
                    requestStatus = false;
                } else {
                    JSONObject jsonObj = new JSONObject(response[1]);

                    // A false status carries a message whose HTML is turned into plain text for
                    // the alert. A response without status counts as failure with no message.
                    if (jsonObj.has("status")) {
                        requestStatus = jsonObj.getBoolean("status");
                        if (!requestStatus) {
                            errorMessage = Html.fromHtml(jsonObj.getString("message")).toString();
                        }
                    } else {
                        requestStatus = false;
                        Log.e("ServiceHandler", "Couldn't get any data from the url");
                    }
                }

            } catch (JSONException e) {
                requestStatus = false;
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so the dialog can be dismissed directly;
            // removing the item from the list is left to MasterRemoveTask.
            actionDialog.dismiss();
            if (requestStatus) {
                appActivity.runOnUiThread(new MasterRemoveTask(this));
            } else {
                // The server's message is preferred; without one, the generic error text is shown.
                if (errorMessage != null && errorMessage.length() > 0) {
                    AlertDialogBuilder.AlertBuilder dialogBuilder = AlertDialogBuilder.create();
                    dialogBuilder.setActivity(appActivity);
                    dialogBuilder.setText(errorMessage);
                    dialogBuilder.duration = -1;
                    dialogBuilder.build().show();
                } else {
                    AlertDialogBuilder.AlertBuilder dialogBuilder = AlertDialogBuilder.create();
                    dialogBuilder.setActivity(appActivity);
                    dialogBuilder.setText(getResources().getString(R.string.something_went_wrong));
                    dialogBuilder.duration = -1;
                    dialogBuilder.build().show();
                }
            }
        }

    }

    /* Nested Class for fetching the user's masters */
    public class FetchMastersTask extends AsyncTask<Void, Void, Void> {
        /**
         * Resolved from the app_url resource when the task is constructed.
         */
        public final String fetchUrl = getResources().getString(R.string.app_url) + "/wp-json/master/get/";
        public final MyMasters activity = MyMasters.this;

        FetchMastersTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Builds a fresh processing dialog for every fetch, including timer-started ones. It
            // shows the dialog only when nothing was cached, so a refresh does not block a list
            // already on screen.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    processingDialog = new Dialog(MyMasters.this, R.style.MyDialogTheme);
                    processingDialog.setContentView(R.layout.processing_dialog);
                    processingDialog.setCancelable(false);
                    TextView dialogMessage = (TextView) processingDialog.findViewById(R.id.tvMessage);
                    dialogMessage.setText(getResources().getString(R.string.please_wait));
                    if (masterDataJson.isEmpty()) {
                        processingDialog.show();
                    }
                }
            });
        }

        @Override
        public Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();

            try {
                // Making a request to url and getting response
                String[] jsonStr = sh.request(fetchUrl, appContext, appActivity);
                Log.d("Response: ", "> " + jsonStr[1]);
                Crashlytics.setString("response", jsonStr[1]);
                Crashlytics.setString("user_id", userId);

                if (jsonStr[1] == null) {
                    requestStatus = false;
                } else {
                    JSONObject jsonObj = new JSONObject(jsonStr[1]);
                    // getBoolean throws when status is missing or not a boolean, which lands in
                    // the catch and counts as failure.
                    requestStatus = jsonObj.getBoolean("status");
                    if (requestStatus) {
                        // user_data is optional. When absent, the previous values stay and are
                        // written to preferences again in onPostExecute, if there are any.
                        if (jsonObj.has("user_data")) {
                            JSONObject user = jsonObj.getJSONObject("user_data");
                            lastFreeMaster = user.getInt("last_free_master");
                            singleMaster = user.getJSONObject("single_master");
                            userSubscription = user.getJSONObject("user_subscription");
                            freeMaster = user.getBoolean("free_master");
                        }
                        if (!jsonObj.has("master_data") || jsonObj.isNull("master_data")) {
                            Log.e("ServiceHandler", "Couldn't get any data from the url");
                        } else {
                            // master_data is read as text and parsed again only to learn its type.
                            // Only a JSON object updates the cache and the list; any other value,
                            // such as an array, leaves hasMasterData and the cache as they were.
                            Object json = new JSONTokener(jsonObj.getString("master_data")).nextValue();
                            if (json instanceof JSONObject) {
                                hasMasterData = true;
                                masterData = jsonObj.getJSONObject("master_data");
                                masterDataJson = masterData.toString();
                                SharedPreferences userData = getSharedPreferences("user_data", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = userData.edit();
                                editor.putString("master_data", masterDataJson);
                                // apply writes asynchronously, but the in-memory masterDataJson is
                                // already updated for the next onPreExecute check.
                                editor.apply();

                                // The list update is posted to the main thread through
                                // MasterRefreshTask, which is given this task.
                                appActivity.runOnUiThread(new MasterRefreshTask(this));
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                requestStatus = false;
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Skips all UI work once the activity is finishing, for example after Preview was
            // opened.
            if (!isFinishing()) {
                log("Status es " + requestStatus.toString());
                log("timerIsOn Es " + timerIsOn);
                // isShowing is checked because the dialog is created on every fetch but shown only
                // when there is no cache.
                if (processingDialog.isShowing()) processingDialog.dismiss();
                if (requestStatus) {
                    SharedPreferences userData = getSharedPreferences("user_data", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = userData.edit();
                    // userSubscription is non-null only once user_data has been read, in this
                    // fetch or an earlier one, where all four values are assigned together.
                    if (userSubscription != null) {
                        editor.putString("subscription", userSubscription.toString());
                        editor.putString("single_master", singleMaster.toString());
                        editor.putInt("last_free_master", lastFreeMaster);
                        editor.putBoolean("free_master", freeMaster);
                    }
                    editor.apply();
                    // The empty view appears only when neither the cache nor any successful fetch
                    // supplied an object of masters.
                    if (!hasMasterData) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    AlertDialogBuilder.AlertBuilder dialogBuilder = AlertDialogBuilder.create();
                    dialogBuilder.setActivity(appActivity);
                    dialogBuilder.setText(getResources().getString(R.string.something_went_wrong));
                    dialogBuilder.duration = 0;
                    dialogBuilder.build().show();
                }
            }
        }

    }

    /**
     * Rebuilds the whole list from a map keyed by master id. Each entry must carry master.files,
     * master.info.filename, master.format, editable, name, date, post_status and size, plus error
     * when the status is error. A missing key throws, is caught below and stops the loop, leaving
     * earlier items in the list. hasMasterData becomes true even for an empty map.
     */
    public void loadMasters(JSONObject masterData, boolean startTimer) {
        try {
            masterAdapter.clear();
            masteringCount = 0;
            hasMasterData = true;
            // names() is rebuilt on each pass and follows the JSONObject's key order; index i
            // pairs each id with its entry.
            for (int i = 0; i < masterData.length(); i++) {
                String masterId = masterData.names().getString(i);
                JSONObject current_master_data = masterData.getJSONObject(masterId);
                JSONObject master_data  = current_master_data.getJSONObject("master");
                JSONObject files = master_data.getJSONObject("files");
                JSONObject master_specs = master_data.getJSONObject("info");
                boolean editable  = current_master_data.getBoolean("editable");
                String masterName = current_master_data.getString("name");
                String masterDate = current_master_data.getString("date");
                String masterType = master_data.getString("format");
                String masterStatus = current_master_data.getString("post_status");
                String actionText = "";
                String urlMaster = "";
                String fileName = master_specs.getString("filename");
                double fileSize = current_master_data.getDouble("size");
                // size is treated as a byte count, so 1536 becomes "1.50 KB".
                String strFileSize = formatSize(fileSize, 2);
                String errorInfo = "";

                // Status picks the action label. Only private or publish masters that have a
                // files.mastered path get a download URL; every other item keeps an empty one.
                if (masterStatus.equals("pending")) {
                    actionText = getResources().getString(R.string.title_activity_preview);
                } else if ((masterStatus.equals("private") || masterStatus.equals("publish")) && files.has("mastered")) {
                    actionText = getResources().getString(R.string.download);
                    urlMaster = files.getString("mastered");
                } else if (masterStatus.equals("mastering")) {
                    // Counted so that the refresh or notice below runs only while some work is
                    // still pending.
                    masteringCount = masteringCount + 1;
                    actionText = getResources().getString(R.string.mastering_lowercase);
                } else if (masterStatus.equals("error")) {
                    actionText = getResources().getString(R.string.error);
                    errorInfo = current_master_data.getString("error");
                }
                // The last argument is the inner master object as text; Preview and
                // DeleteMasterTask receive exactly this string.
                Master m = new Master(masterName, masterDate, masterType, urlMaster, strFileSize, masterId, actionText, masterStatus, fileName, editable, errorInfo, master_data.toString());
                masterAdapter.add(m);
            }

            // With startTimer true, one fetch runs 15000 ms later from the shared timer's thread.
            // It does not repeat, so another refresh needs a later loadMasters call with
            // startTimer true. With false, as in the cached load from onCreate, the user only sees
            // a processing notice.
            if (masteringCount != 0) {
                if (startTimer) {
                    TimerTask fetchTasks = new TimerTask() {
                        @Override
                        public void run() {
                            // timerIsOn is set only here and is only logged, in onPostExecute.
                            timerIsOn = true;
                            new FetchMastersTask().execute();
                        }

                    };
                    refreshTimer.schedule(fetchTasks, 15000);
                } else {
                    AlertDialogBuilder.AlertBuilder dialogBuilder = AlertDialogBuilder.create();
                    dialogBuilder.setActivity(appActivity);
                    dialogBuilder.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                    dialogBuilder.setText(getResources().getString(R.string.master_processing));
                    dialogBuilder.duration = -1;
                    dialogBuilder.build().show();
                }
            }
            log("Tracks Mastering: " + masteringCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
