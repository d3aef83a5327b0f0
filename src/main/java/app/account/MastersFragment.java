/*
 * Lists the user's masters, refreshes them from the server, and lets each one be downloaded,
 * erased, previewed or shared. onCreateView shows any list cached in shared preferences, then
 * loadMasters fetches a fresh one; while any master is still mastering, each response schedules
 * another fetch 15 seconds later on the shared timer. Tapping a row opens a three-button dialog
 * whose buttons lead to requestDownload, eraseMaster and openPreview. A download first passes the
 * storage permission check, possibly resuming in onRequestPermissionsResult, and its id is kept so
 * downloadReceiver announces only downloads this fragment started.
 */
package app.account;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.billing.GetJsonTask;
import app.billing.MessageDialog;
import app.billing.PostJsonTask;
import app.billing.UserSubscription;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import lorsadex.app.AnalyticsApplication;
import lorsadex.app.Main;
import lorsadex.app.Preview;
import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.alerts.dialog.AlertDialogBuilder;

public class MastersFragment extends Fragment {

    /**
     * Latest fetch started by loadMasters; onDestroyView cancels it.
     */
    public GetJsonTask fetchTask;
    public ListView listView;
    public View rootView;
    /**
     * Set together with selectedMaster by requestDownload, so startDownload can still reach both
     * when it runs later from onRequestPermissionsResult.
     */
    public Dialog dialog;
    /**
     * Cached list JSON from the user_data preferences; empty when nothing is cached.
     */
    public String masterData;
    public Context context;
    public Activity activity;
    public MastersAdapter adapter;
    /**
     * Host activity cast in onAttach; loadMasters reads its resumed flag before showing the
     * finished alert.
     */
    public Main mainActivity;
    public Master selectedMaster;
    public UserSubscription subscription;
    /**
     * One timer serves every poll; each task scheduled on it runs once.
     */
    public final Timer timer = new Timer();
    /**
     * Most recently scheduled poll, the one onDestroyView cancels.
     */
    public TimerTask pollTask;
    /**
     * Ids returned by DownloadManager.enqueue, matched by downloadReceiver.
     */
    public ArrayList<Long> downloadIds = new ArrayList<>();
    /**
     * Reassigned from each adapter.loadMasters result and then sorted.
     */
    public ArrayList<Master> masters = new ArrayList<>();

    public MastersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        context = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        activity = getActivity();
        // Inflating through a clone of the inflater bound to the themed wrapper makes the layout
        // resolve its theme attributes from AppTheme.
        rootView = inflater.cloneInContext(context).inflate(R.layout.fragment_masters_swipe, container, false);
        // Reports a screen view, named from the title string, to the application's analytics
        // tracker.
        Tracker tracker = ((AnalyticsApplication) activity.getApplication()).getTracker();
        tracker.set("&cd", getResources().getString(R.string.title_activity_my_masters));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // A cached list, if any, is shown at once; loadMasters(true) at the end of this method
        // replaces it from the server.
        masterData = context.getSharedPreferences("user_data", Context.MODE_PRIVATE).getString("master_data", "");
        TextView emptyView = rootView.findViewById(R.id.tvEmpty);

        // Listens for finished downloads; onPause and onResume later unregister and register it
        // again.
        context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        adapter = new MastersAdapter(context, masters);

        // An empty cache skips parsing; a JSON error only prints its trace and leaves the list as
        // it was.
        if (!masterData.isEmpty()) {
            try {
                subscription = new UserSubscription(null, context);
                masters = adapter.loadMasters(new JSONObject(masterData), false);
                // Orders the list by Master's natural ordering.
                Collections.sort(masters);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Gives the adapter's row actions a handle on this fragment.
        adapter.listener = new MasterActionHandler(this);

        listView = rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final Master master = (Master) adapter.getItem(position);
                // An hd master downloads as a wav file; any other format is used unchanged,
                // because startDownload takes the file extension from master.format.
                if (master.masterData.format.equals("hd")) {
                    master.format = "wav";
                } else {
                    master.format = master.masterData.format;
                }

                // A master still being mastered ignores taps, so no dialog opens.
                if (master.status.equals("mastering")) {
                    return;
                }

                MessageDialog messageDialog = new MessageDialog(context);
                // private and publish offer download, erase and, for editable masters only, edit;
                // pending passes an empty download label with erase and preview; error shows the
                // master's error text with download, erase and retry. Any other status shows no
                // dialog.
                switch (master.status) {
                    case "private":
                    case "publish":
                        if (master.editable) {
                            messageDialog.showGenericDialog(
                                    context.getResources().getString(R.string.choose),
                                    context.getResources().getString(R.string.download_message),
                                    context.getResources().getString(R.string.download),
                                    context.getResources().getString(R.string.erase),
                                    context.getResources().getString(R.string.edit),
                                    true);
                        } else {
                            messageDialog.showGenericDialog(
                                    context.getResources().getString(R.string.choose),
                                    context.getResources().getString(R.string.download_message),
                                    context.getResources().getString(R.string.download),
                                    context.getResources().getString(R.string.erase),
                                    "",
                                    true);
                        }
                        break;
                    case "pending":
                        messageDialog.showGenericDialog(
                                context.getResources().getString(R.string.choose),
                                context.getResources().getString(R.string.download_message),
                                "",
                                context.getResources().getString(R.string.erase),
                                context.getResources().getString(R.string.title_activity_preview),
                                true);
                        break;
                    case "error":
                        messageDialog.showGenericDialog(
                                context.getResources().getString(R.string.error),
                                master.errorText,
                                context.getResources().getString(R.string.download),
                                context.getResources().getString(R.string.erase),
                                context.getResources().getString(R.string.retry),
                                true);
                        break;
                    default:
                        break;
                }

                // Whatever the labels say, positive always downloads, negative erases and neutral
                // opens the preview.
                messageDialog.listener = new MessageDialog.DialogListener() {

                    @Override
                    public void onPositiveClick(Dialog dialog, View view) {
                        requestDownload(dialog, master);
                    }

                    @Override
                    public void onNegativeClick(Dialog dialog, View view) {
                        eraseMaster(dialog, master);
                    }

                    @Override
                    public void onNeutralClick(Dialog dialog, View view) {
                        openPreview(dialog, master);
                    }
                };
            }
        });
        // Fresh fetch with the adapter's counters reset.
        loadMasters(true);

        return rootView;
    }

    /**
     * Fires for every download that completes on the device; only an id found in downloadIds
     * raises the alert, so downloads started elsewhere pass silently.
     */
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.logDebug("Masters", "Broadcast Received");
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            for (long id : downloadIds) {
                if (id == downloadId) {
                    AppUtils.logDebug("Masters", "ChocoBar Shown");

                    AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
                    alert.setActivity(activity);
                    alert.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                    alert.setText(getResources().getString(R.string.download_completed));
                    alert.duration = -1;
                    alert.build().show();
                }
            }
        }
    };

    /**
     * Hands the master's raw JSON text to Preview under the master key, closing the choice dialog
     * first.
     */
    public void openPreview(Dialog dialog, final Master master) {
        Intent intent = new Intent(context, Preview.class);
        intent.putExtra("master", master.masterJsonText);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        startActivity(intent);
    }

    /**
     * Posts the master's own JSON to the delete endpoint with the stored token; EraseCallback
     * removes the row and closes confirmationDialog once the response arrives. If masterJsonText
     * fails to parse, nothing is sent and the dialog stays open.
     */
    public void eraseMaster(Dialog confirmationDialog, final Master master) {
        try {
            JSONObject json = new JSONObject(master.masterJsonText);
            String url = AppUtils.buildApiUrl("delete", context);
            String token = AppUtils.getStoredToken(context);

            PostJsonTask task = new PostJsonTask(url, json, token, null);
            task.callback = new EraseCallback(this, master, confirmationDialog);
            task.execute();

        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * load is true for a fresh load and false for a poll. A fresh load zeroes the adapter's
     * mastering flag, mastering count and request count before fetching, so its response can show
     * the processing alert again; polls keep the count, and that alert appears only while
     * requestCount is below 2.
     */
    public void loadMasters(boolean load) {
        AppUtils.logDebug("GETMASTERS: ", String.valueOf(load));

        if (load && adapter != null) {
            adapter.hasMastering = false;
            adapter.masteringCount = 0;
            adapter.requestCount = 0;
        }

        String url = AppUtils.buildApiUrl("get", context);
        String token = AppUtils.getStoredToken(context);

        fetchTask = new GetJsonTask(url, "", token, null);
        fetchTask.callback = new GetJsonTask.ResultCallback() {

            @Override
            public void onResult(JSONObject result) throws JSONException {

                // Invalid responses are dropped; a response without master_data changes nothing,
                // while one with it must carry user_data.user_subscription or getJSONObject
                // throws.
                if (ResponseValidator.isValidResponse(result, context, activity)) {

                    if (result.has("master_data")) {
                        JSONObject userData = result.getJSONObject("user_data");
                        subscription = new UserSubscription(userData.getJSONObject("user_subscription"), context);
                        JSONObject json = null;

                        // When master_data is present but not an object, json stays null and the
                        // adapter receives null.
                        if (result.has("master_data") && result.get("master_data") instanceof JSONObject) {
                            json = result.getJSONObject("master_data");
                        }
                        // The old list is cleared before the adapter rebuilds it; resetting the
                        // list's adapter afterwards makes the rows redraw from the reloaded data.
                        masters.clear();
                        masters = adapter.loadMasters(json, true);
                        Collections.sort(masters);
                        listView.setAdapter(adapter);
                        // Example: masteringCount 2 with requestCount 1 shows the processing alert
                        // and schedules a poll; with requestCount 2 the poll is scheduled
                        // silently; masteringCount 0 ends the chain.
                        boolean masteringRunning = (adapter.masteringCount > 0);
                        boolean firstTry = (adapter.requestCount < 2);

                        if (masteringRunning) {

                            if (firstTry) {
                                AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
                                alert.setActivity(activity);
                                alert.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                                alert.setText(getResources().getString(R.string.master_processing));
                                alert.duration = -1;
                                alert.build().show();
                            }

                            // Each poll is a one-shot task 15000 ms out, and that poll's own
                            // response schedules the next, so polling continues only while
                            // something is mastering.
                            pollTask = new TimerTask() {
                                public void run() {
                                    loadMasters(false);
                                }
                            };
                            timer.schedule(pollTask, 15000);
                        } else if (adapter.hasMastering && mainActivity.resumed) {
                            AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
                            alert.setActivity(activity);
                            alert.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                            alert.setText(getResources().getString(R.string.master_processed));
                            alert.duration = -1;
                            alert.build().show();
                        }
                    }
                }
            }

        };
        fetchTask.execute();
    }

    /**
     * True while this fragment is added to Main, so a refresh can use its context and views.
     */
    public boolean isLoaded() {
        return isAdded();
    }

    /**
     * The adapter's row buttons reach this fragment through fragment.
     */
    public static class MasterActionHandler implements MastersAdapter.MasterActionListener {
        public final MastersFragment fragment;

        public MasterActionHandler(MastersFragment fragment) {
            this.fragment = fragment;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mainActivity = (Main) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " Not MainActivity class instance");
        }
    }

    /**
     * Uses selectedMaster and dialog as stored by requestDownload. An empty masteredFile shows an
     * alert, closes the dialog and stops before any request is made.
     */
    public void startDownload() {

        if (selectedMaster.masteredFile.length() == 0) {
            AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
            alert.setActivity(activity);
            alert.textResId = 0;
            alert.text = "URL Doesn't Exist.";
            alert.duration = 0;
            alert.build().show();

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            return;
        }

        try {
            // The file URL is the app_url string with masteredFile appended; the request shows in
            // notifications, is scanned by the media scanner and may run on metered and roaming
            // networks.
            Uri uri = Uri.parse(getResources().getString(R.string.app_url) + selectedMaster.masteredFile);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDescription("Download from Tonewell")
                    .setTitle(selectedMaster.name);

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.allowScanningByMediaScanner();
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            // Saves to the public Music directory under the master's name, a fixed suffix and
            // master.format as extension, so a master named demo with format wav ends up in a file
            // starting demo and ending .wav.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, selectedMaster.masterData.name + "_Tonewell." + selectedMaster.format);
            long downloadId = downloadManager.enqueue(request);
            // Keeps the id so downloadReceiver can announce this download's completion.
            downloadIds.add(downloadId);

            AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
            alert.setActivity(activity);
            alert.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
            alert.setText(getResources().getString(R.string.download_started));
            alert.duration = -1;
            alert.build().show();

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (NullPointerException | IllegalStateException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
            alert.setActivity(activity);
            alert.setText(getResources().getString(R.string.something_went_wrong));
            alert.duration = 0;
            alert.build().show();
        }
    }

    /**
     * Writes the current masterData JSON into the master's rawJson under the master key, changing
     * that object in place, and posts it to the share endpoint; a valid response must hold a URL
     * string, which shareLink then offers to other apps.
     */
    public void shareMaster(final Master selectedMaster) {

        try {
            String url = AppUtils.buildApiUrl("share", context);
            selectedMaster.rawJson.put("master", selectedMaster.masterData.toJson());
            JSONObject json = selectedMaster.rawJson;
            String token = AppUtils.getStoredToken(context);

            PostJsonTask task = new PostJsonTask(url, json, token, null);
            task.callback = new PostJsonTask.PostResultCallback() {

                @Override
                public void onResult(JSONObject result) throws JSONException {

                    if (ResponseValidator.isValidResponse(result, context, activity)) {
                        String urlReturned = result.getString("URL");
                        shareLink(urlReturned);
                    }
                }
            };
            task.execute();

        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Opens the system chooser for a plain-text send carrying url.
     */
    public void shareLink(String url) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_link)));
    }

    /**
     * Both values are stored before the check because, when permission is missing, startDownload
     * runs later from onRequestPermissionsResult; request code 3 must match the case there.
     */
    public void requestDownload(Dialog dialog, Master master) {
        selectedMaster = master;
        this.dialog = dialog;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else {
            startDownload();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                } else {
                    AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
                    alert.setActivity(activity);
                    alert.setText(getResources().getString(R.string.need_permissions));
                    alert.duration = -1;
                    alert.build().show();

                }
            }
        }
    }

    /**
     * The poll and a fetch still running stop with the list; onCreateView starts them again when
     * the tab comes back.
     */
    @Override
    public void onDestroyView() {
        if (pollTask != null) pollTask.cancel();
        if (fetchTask != null) fetchTask.cancel(true);
        super.onDestroyView();
    }

    /**
     * Unregisters downloadReceiver, so downloads finishing while paused raise no alert; onResume
     * registers it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        context.unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

}
