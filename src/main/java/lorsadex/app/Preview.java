/*
 * Plays a before-and-after preview of one master, then sends it on for saving, ordering or
 * updating. The original and mastered tracks stream in two looping MediaPlayers, and playback
 * starts only after both report prepared. The mastered player starts at volume zero, and
 * VolumeToggleTask runs from the power button and once from a five-second timer. A handler-driven
 * runnable copies the original player's position into a time label and a percentage seek bar.
 * Seek-bar drops and track completions move both players together through PlayerSync, whose two
 * threads meet at a barrier. The send button first opens a format and price dialog that posts to
 * "send-delay" or to "order"; after showUpdateButton it posts the tab settings, copied by
 * prepareMasterData, to "update".
 */
package lorsadex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;


import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import app.account.AppUtils;
import app.account.EqualizerFragment;
import app.account.LoudnessFragment;
import app.account.Master;
import app.account.MasterResponseHandler;
import app.account.TagEditorFragment;
import app.account.VolumeToggleTask;
import app.billing.MessageDialog;
import app.billing.PostJsonTask;
import app.billing.ProductCatalog;
import app.billing.SingleMasterStore;
import app.billing.UserSubscription;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;
import app.account.ResponseValidator;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

public class Preview extends FragmentActivity implements SeekBar.OnSeekBarChangeListener{


    /**
     * Sends one command to both players at once; for "SEEK" it reads the seekTo field.
     */
    public PlayerSync playerSync = new PlayerSync();
    /**
     * Streams the unprocessed track. prepareTracks sets its volume to 0.8 on both channels, and
     * its position and playing state drive the label, the seek bar and the play button.
     */
    public MediaPlayer originalPlayer;
    /**
     * Streams the mastered track. prepareTracks sets its volume to 0, so only the original is
     * heard until VolumeToggleTask runs.
     */
    public MediaPlayer masteredPlayer;
    public AppUtils formatter;
    public SeekBar seekBar;
    public Handler handler = new Handler();
    /**
     * Set by whichever player reports prepared first, so the second prepared callback knows both
     * are ready and calls startPlayback; prepareTracks resets it to false.
     */
    public boolean playersPrepared;
    /**
     * Track length in milliseconds, read from the original player in startPlayback; the progress
     * runnable treats it as 100 percent of the seek bar.
     */
    public long duration;
    /**
     * Last read position of the original player in milliseconds; it keeps its old value while the
     * player is paused or once finished is set.
     */
    public long position;
    public TextView currentDurationLabel;
    public String currentTimeText;
    /**
     * Target in milliseconds for PlayerCommand's "SEEK"; assign it before calling syncPlayers with
     * "SEEK".
     */
    public int seekTo;
    public int audibleTrack=0;
    public Button upgradeButton;
    public Button sendButton;
    /**
     * Starting level of the loudness tab's slider, derived in onCreate from the loudness in the
     * intent's master data.
     */
    public int loudnessLevel;
    public TextView bitrateText;
    public RadioGroup formatGroup;
    public RadioButton m4aRadio;
    public RadioButton mp3Radio;
    public RadioButton wavRadio;
    public RadioButton hdRadio;
    public TextView freeWarningText;
    public RadioGroup priceGroup;
    public RadioButton m4aPriceRadio;
    public RadioButton mp3PriceRadio;
    public RadioButton wavPriceRadio;
    public RadioButton hdPriceRadio;

    public ViewPager viewPager;
    public EqualizerFragment equalizerFragment;
    public TagEditorFragment tagEditorFragment;
    public FloatingActionButton powerFab;
    public LoudnessFragment loudnessFragment;
    /**
     * Buffering dialog shown in onCreate; startPlayback or the back confirmation dismisses it.
     */
    public MessageDialog progressDialog;
    public Context context;
    public Activity hostActivity;

    public TextView qualityTitle;
    public TextView qualityDesc;
    public PostJsonTask orderTask;
    public PostJsonTask sendTask;

    /**
     * Format key of the chosen radio pair ("m4a", "mp3", "wav" or "hd"). It chooses the free or
     * paid path and becomes masterInfo.format in prepareMasterData.
     */
    public String selectedFormat="m4a";

    public ImageButton playButton;
    public TabPagerAdapter pagerAdapter;
    /**
     * Lets the five-second timer in startPlayback run VolumeToggleTask; the timer clears it after
     * its first run.
     */
    public boolean autoSwitchPending=true;
    public SharedPreferences userPrefs;
    public SharedPreferences.Editor prefsEditor;
    public PostJsonTask updateTask;
    public double loudness;
    public String[] metaTags;
    /**
     * Set once the screen leaves through back, send or order. It stops the progress runnable from
     * reading the player and keeps it from being scheduled again.
     */
    public boolean finished=false;

    public UserSubscription subscription;
    public SingleMasterStore singleMasterStore;
    public FloatingActionButton sendFab;
    public ProductCatalog priceHelper;
    public PostJsonTask pricesTask;
    /**
     * True while the FAB opens the format dialog; showUpdateButton sets it false for good, and
     * from then on the FAB posts updates.
     */
    public Boolean readyToSend = true;

    /**
     * Refreshes the time label and seek bar from the original player, then reposts itself every
     * 100 ms. removeCallbacks(progressUpdater) is the only way to stop it, apart from the early
     * return below; onDestroy removes it.
     */
    public Runnable progressUpdater = new Runnable() {


        @Override
        public void run() {
            // Once finished is set the player is no longer queried. The label and bar are still
            // redrawn from the last position, and the runnable keeps reposting until its callbacks
            // are removed.
            try{
                if(!finished)
                {
                    if(originalPlayer.isPlaying())
                        position = originalPlayer.getCurrentPosition();
                }


            }catch(IllegalStateException e)
            {
                // An IllegalStateException, such as from a released player, returns before the
                // repost, and that ends the update loop.
                e.printStackTrace();
                Crashlytics.logException(e);
                return;
            }

            // format the position as [h:]m:ss
            int hours = (int) (position / 3600000L);
            long remainder = position % 3600000L;
            int minutes = (int) remainder / 60000;
            int seconds = (int) (remainder % 60000L / 1000L);
            // Worked example: position 3725000 ms gives hours 1, remainder 125000, minutes 2 and
            // seconds 5, shown as "1:2:05"; minutes are not zero-padded, but seconds are.
            currentTimeText = ""+ ((hours > 0 ? hours + ":" : "") + minutes + ":" + (seconds < 10 ? "0" + seconds : "" + seconds));
            currentDurationLabel.setText(currentTimeText);

            long currentSeconds = (int) (position / 1000L);
            long totalSeconds = (int) (duration / 1000L);
            // Progress is whole seconds over whole seconds as a truncated percent. For example, 90
            // s of 180 s gives 50, on the 0 to 100 scale that prepareTracks sets.
            int progress = Double.valueOf((double) currentSeconds / (double) totalSeconds * 100.0).intValue();

            seekBar.setProgress(progress);
            handler.postDelayed(this, 100);
        }
    };

    public Master.MasterData masterInfo;

    /**
     * Play sound
     */
    public void startPlayback() {

        // Called from the second prepared callback. Each player starts in its own PlaybackTask on
        // the thread pool, so the two starts are not released together the way PlayerSync commands
        // are.
        new PlaybackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "START", "ORIGINAL");
        new PlaybackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "START", "MASTER");

        if(progressDialog.isShowing())
            progressDialog.dismiss();
        playButton.setImageResource(R.drawable.pause_black);

        // Read here, after preparation, because the progress runnable divides by it.
        duration = originalPlayer.getDuration();

        // The runnable is posted only if the screen is not already leaving.
        if(!finished)
            handler.postDelayed(progressUpdater, 100);

        // Creates a new Timer on each call. Its task runs on the timer thread, so the volume
        // switch is handed to the UI thread through runOnUiThread.
        new Timer().schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        if(autoSwitchPending)
                            runOnUiThread(new VolumeToggleTask(Preview.this));

                        autoSwitchPending=false;
                    }
                },
                5000
        );

    }

    @Override
    public void onBackPressed() {

        // Asks for confirmation; only the positive button stops playback and closes the screen,
        // and the negative button just closes the dialog.
        String title = context.getResources().getString(R.string.go_back_question);
        String message = context.getResources().getString(R.string.go_back_message);
        String negativeText = context.getResources().getString(R.string.no);
        String positiveText = context.getResources().getString(R.string.yes);
        MessageDialog backDialog = new MessageDialog(context);

        // fall back to a plain message when a title or button text is missing
        if(title.length() > 0 && message.length() > 0 && (negativeText.length() > 0 || positiveText.length() > 0))
            backDialog.showGenericDialog(title, message, positiveText, negativeText, "", true);
        else
            backDialog.showProcessing(message, true);

        // Assigned after the dialog is shown, which works because button clicks are handled later
        // on the same UI thread.
        backDialog.listener = new MessageDialog.DialogListener() {
            @Override
            public void onNegativeClick(Dialog dialog, View view) {
                dialog.dismiss();
            }

            @Override
            public void onNeutralClick(Dialog dialog, View view) {

            }

            @Override
            public void onPositiveClick(Dialog dialog, View view) {
                // Passing null removes every pending runnable and message on this handler,
                // including progressUpdater, before the players are stopped.
                handler.removeCallbacksAndMessages(null);


                dialog.dismiss();

                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                new PlaybackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "STOP", "ORIGINAL");
                new PlaybackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "STOP", "MASTER");
                finished=true;
                Crashlytics.setString("action", "After back Click: On Finish()");
                finish();


            }

        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview_marta);

        // Reports a screen view to the analytics tracker held by the application class before any
        // other setup.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker analyticsTracker = application.getTracker();
        analyticsTracker.set("&cd", getResources().getString(R.string.title_activity_preview));
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());

        logViaPreview(this, "Preview onCreate");
        context = this;
        hostActivity = this;

        String buffering = getResources().getString(R.string.buffering);
        progressDialog = new MessageDialog(this);
        progressDialog.showProcessing(buffering, true);

        sendFab = findViewById(R.id.fabSend);

        viewPager = findViewById(R.id.container);
        // All three tabs stay alive. prepareMasterData reads loudnessFragment.loudness and
        // tagEditorFragment.getTagValues() no matter which tab is visible.
        viewPager.setOffscreenPageLimit(3); //keep this to avoid destroying other pages
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);

        tabLayout.setupWithViewPager(viewPager);

        logViaPreview(this, "Off screen: " + viewPager.getOffscreenPageLimit());

        // The send dialog and its radio views are built once here and reused on every opening; the
        // FAB handler attaches its button listeners again each time.
        final Dialog sendDialog = new Dialog(this, R.style.MyDialogTheme);
        sendDialog.setContentView(R.layout.send_dialog);

        freeWarningText = sendDialog.findViewById(R.id.tvFreeWarning);
        m4aRadio = sendDialog.findViewById(R.id.rbM4a);
        mp3Radio = sendDialog.findViewById(R.id.rbMp3);
        wavRadio = sendDialog.findViewById(R.id.rbWav);
        hdRadio = sendDialog.findViewById(R.id.rbHd);
        formatGroup = sendDialog.findViewById(R.id.radioGroup);

        m4aPriceRadio = sendDialog.findViewById(R.id.rbM4aPrice);
        mp3PriceRadio = sendDialog.findViewById(R.id.rbMp3Price);
        wavPriceRadio = sendDialog.findViewById(R.id.rbWavPrice);
        hdPriceRadio = sendDialog.findViewById(R.id.rbHdPrice);
        priceGroup = sendDialog.findViewById(R.id.radioGroupPrices);

        qualityTitle = sendDialog.findViewById(R.id.tvTitle);
        bitrateText = sendDialog.findViewById(R.id.tvBitrate);
        qualityDesc = sendDialog.findViewById(R.id.tvDesc);

        // On a newly created activity these fields are null, so new fragments are made here; the
        // pager adapter hands out these same instances.
        if(equalizerFragment ==null)
            equalizerFragment = new EqualizerFragment();

        if(tagEditorFragment == null)
            tagEditorFragment = new TagEditorFragment();

        if(loudnessFragment == null)
            loudnessFragment = new LoudnessFragment();

        Intent intent = getIntent();

        try{

            AppUtils.logDebug("MASTER DATA BEFORE PROCESSING: ", intent.getExtras().getString("master"));
            // The intent must carry a "master" string extra holding the master JSON. A
            // JSONException or NullPointerException in this block is logged, and setup goes on.
            masterInfo = new Master.MasterData(context, new JSONObject(intent.getExtras().getString("master")));
            AppUtils.logDebug("MASTER DATA AFTER PROCESSING: ", String.valueOf(masterInfo.toJson()));
            priceHelper = new ProductCatalog(null, context);
            // The price labels get a first value here; the prices request sent each time the FAB
            // opens the dialog refreshes them.
            m4aPriceRadio.setText(priceHelper.getMasterM4a().displayPrice);
            mp3PriceRadio.setText(priceHelper.getMasterMp3().displayPrice);
            wavPriceRadio.setText(priceHelper.getMasterWav().displayPrice);
            hdPriceRadio.setText(priceHelper.getMasterHd().displayPrice);
            subscription = new UserSubscription(null, context);
            singleMasterStore = new SingleMasterStore(null, context);

            // shift and scale the loudness value to a slider level
            loudnessLevel =(int)((masterInfo.info.loudness + 11.0F) * 10);

            // Worked example: a loudness of -9.0 gives (-9.0 + 11.0) * 10 = 20 as the loudness
            // tab's starting progress.
            loudnessFragment.loudnessProgress = loudnessLevel;
            // Copies the subscription flag as it is at creation; the later prices response reloads
            // subscription, but the shown code does not assign this field again.
            equalizerFragment.isPremium = subscription.hasSubscription;
            tagEditorFragment.imageFileName = masterInfo.name;
            AppUtils.logDebug("Meta data: ", String.valueOf(masterInfo.meta.songName));

        }catch(JSONException e)
        {
            e.printStackTrace();
            Crashlytics.logException(e);
        }catch(NullPointerException e)
        {
            e.printStackTrace();
        }


        playButton = findViewById(R.id.btnPlay);
        powerFab = findViewById(R.id.fabPower);
        seekBar = findViewById(R.id.sbBar);



        currentDurationLabel = findViewById(R.id.songCurrentDurationLabel);



        // Both versions play at the same time, one at zero volume, so changing their volumes
        // changes what is heard without moving the position.
        originalPlayer = new MediaPlayer();
        formatter = new AppUtils();
        masteredPlayer = new MediaPlayer();


        originalPlayer.setLooping(true);
        masteredPlayer.setLooping(true);

        AppUtils.logDebug("original", masterInfo.preview.getOriginalUrl());
        AppUtils.logDebug("mastered",masterInfo.preview.getMasteredUrl());
        // Starts asynchronous preparation. The prepared listeners below still arrive in time
        // because MediaPlayer delivers its callbacks through this thread's looper, which runs them
        // only after onCreate returns.
        prepareTracks(masterInfo.preview.getOriginalUrl(), masterInfo.preview.getMasteredUrl(), originalPlayer, masteredPlayer);

        seekBar.setOnSeekBarChangeListener(this);

        // Both prepared listeners share playersPrepared: the first to fire sets it and the second
        // calls startPlayback, so playback begins only when both streams are ready.
        originalPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {


                if(playersPrepared)
                {
                    startPlayback();
                }else
                {
                    playersPrepared=true;
                }

            }
        });

        masteredPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if(playersPrepared)
                {
                    startPlayback();
                }else
                {
                    playersPrepared=true;
                }
            }
        });

        // On completion both players move to 0 together through PlayerSync. A COMPLETION task then
        // pauses, rewinds and restarts the player that finished, and a RejectedExecutionException
        // from the pool is only logged.
        originalPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try{
                    seekTo = 0;
                    playerSync.syncPlayers(originalPlayer, masteredPlayer, "SEEK");
                    new PlaybackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "COMPLETION", "ORIGINAL");
                } catch (RejectedExecutionException e)
                {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });

        // Same sequence as for the original, with the COMPLETION task aimed at the mastered
        // player.
        masteredPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try{
                    seekTo =0;
                    playerSync.syncPlayers(originalPlayer, masteredPlayer, "SEEK");
                    new PlaybackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "COMPLETION", "MASTER");
                } catch (RejectedExecutionException e)
                {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });



        // While readyToSend is true, the FAB opens the format and price dialog. After
        // showUpdateButton clears it, the FAB posts the current settings to "update" instead.
        sendFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(readyToSend)
                {
                    // The prices request sends an empty JSON body with the stored token. The
                    // dialog is shown without waiting for the reply, and the reply updates the
                    // price labels when it arrives.
                    JSONObject jsonBody = new JSONObject();
                    pricesTask = new PostJsonTask(AppUtils.buildApiUrl("prices", context), jsonBody, AppUtils.getStoredToken(context), null);
                    pricesTask.callback = new PostJsonTask.PostResultCallback() {
                        @Override
                        public void onResult(JSONObject pricesResponse) throws JSONException {

                            // An invalid response changes nothing. In a valid one the keys
                            // "prices", "user_subscription" and "single_master" must all be
                            // present, or getJSONObject throws JSONException out of onResult.
                            boolean validResponse = ResponseValidator.isValidResponse(pricesResponse, context, hostActivity);

                            if(validResponse)
                            {
                                JSONObject productPrices = pricesResponse.getJSONObject("prices");
                                JSONObject userSub = pricesResponse.getJSONObject("user_subscription");
                                JSONObject singleMaster = pricesResponse.getJSONObject("single_master");
                                singleMasterStore.loadFromJson(singleMaster);
                                subscription.loadFromJson(userSub);
                                priceHelper.loadPrices(productPrices);


                                // The new prices are loaded into the catalog and also saved
                                // through saveProducts.
                                priceHelper.saveProducts(productPrices);

                                m4aPriceRadio.setText(priceHelper.getMasterM4a().displayPrice);
                                mp3PriceRadio.setText(priceHelper.getMasterMp3().displayPrice);
                                wavPriceRadio.setText(priceHelper.getMasterWav().displayPrice);
                                hdPriceRadio.setText(priceHelper.getMasterHd().displayPrice);
                                AppUtils.logDebug("Has Subscription", String.valueOf(subscription.hasSubscription));
                            }

                        }
                    };
                    pricesTask.execute(new String[]{});


                    // The buttons are looked up again on every opening, and each opening replaces
                    // the listeners set the last time.
                    Button cancelButton = sendDialog.findViewById(R.id.bBack);
                    sendButton = sendDialog.findViewById(R.id.bSend);
                    upgradeButton = sendDialog.findViewById(R.id.bUpgrade);


                    // Each time the dialog opens, the format resets to m4a, including both radio
                    // groups, the send button text and the description.
                    formatGroup.check(R.id.rbM4a);
                    priceGroup.check(R.id.rbM4aPrice);
                    selectM4aFormat();


                    cancelButton.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v) {
                            sendDialog.dismiss();
                        }
                    });

                    sendButton.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v) {


                            // Copies the tab values and selectedFormat into masterInfo before
                            // toJson serializes it below.
                            prepareMasterData();

                            try{

                                // isFree chooses the endpoint: a free format posts to "send-delay"
                                // and closes this screen, and a paid one posts to "order" and
                                // opens Order.
                                if(priceHelper.isFree(selectedFormat))
                                {
                                    sendTask = new PostJsonTask(AppUtils.buildApiUrl("send-delay", context), masterInfo.toJson(), AppUtils.getStoredToken(context), new MessageDialog(context));
                                    sendTask.callback = new PostJsonTask.PostResultCallback() {
                                        @Override
                                        public void onResult(JSONObject sendResponse) throws JSONException {
                                            boolean validResponse = ResponseValidator.isValidResponse(sendResponse, context, hostActivity);

                                            if(validResponse)
                                            {
                                                // The returned master_data is stored under
                                                // "master_data" in the private "user_data"
                                                // preferences before the screen closes.
                                                JSONObject masterData = sendResponse.getJSONObject("master_data");

                                                userPrefs = getSharedPreferences("user_data", MODE_PRIVATE);
                                                prefsEditor = userPrefs.edit();
                                                prefsEditor.putString("master_data", masterData.toString());
                                                prefsEditor.apply();


                                                finished=true;

                                                Preview.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                                                new PlaybackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "STOP", "ORIGINAL");
                                                new PlaybackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "STOP", "MASTER");
                                                finish();
                                            }
                                        }
                                    };
                                    sendTask.execute(new String[]{});

                                }else
                                {
                                    orderTask = new PostJsonTask(AppUtils.buildApiUrl("order", context), masterInfo.toJson(), AppUtils.getStoredToken(context), new MessageDialog(context));
                                    orderTask.callback = new PostJsonTask.PostResultCallback() {
                                        @Override
                                        public void onResult(JSONObject orderResponse) throws JSONException {
                                            boolean validResponse = ResponseValidator.isValidResponse(orderResponse, context, hostActivity);

                                            if(validResponse)
                                            {
                                                userPrefs = getSharedPreferences("user_data", MODE_PRIVATE);
                                                prefsEditor = userPrefs.edit();
                                                JSONObject masterData = orderResponse.getJSONObject("master_data");
                                                prefsEditor.putString("master_data", masterData.toString());
                                                prefsEditor.apply();

                                                // Order receives the format, the stored master_data,
                                                // the master id, a product id from resources and the
                                                // variation id of the product keyed "master-" plus
                                                // the format, such as "master-wav".
                                                Intent myIntent = new Intent(Preview.this, Order.class);
                                                myIntent.putExtra("format", masterInfo.format);
                                                myIntent.putExtra("master_data", masterData.toString());
                                                myIntent.putExtra("master_id", masterInfo.masterId);
                                                myIntent.putExtra("product_id", getResources().getInteger(R.integer.master_id));
                                                myIntent.putExtra("variation_id", priceHelper.getProduct("master-" + masterInfo.format).variationId);
                                                myIntent.putExtra("isSubscription", false);
                                                Preview.this.startActivity(myIntent);
                                                Preview.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                                Crashlytics.setString("action", "After Order Click: On Finish()");
                                                finished=true;
                                                new PlaybackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "STOP", "ORIGINAL");
                                                new PlaybackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "STOP", "MASTER");
                                                finish();
                                            }
                                        }
                                    };
                                    orderTask.execute(new String[]{});
                                }

                            }catch(JSONException e)
                            {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }

                            // The dialog closes as soon as the request starts, without waiting for
                            // its result.
                            sendDialog.dismiss();

                        }
                    });

                    upgradeButton.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v) {

                            // Upgrade leaves this screen at once and stops both players, but does
                            // not set finished.
                            Intent myIntent = new Intent(Preview.this, Upgrade.class);
                            Preview.this.startActivity(myIntent);
                            Preview.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            sendDialog.dismiss();
                            Crashlytics.setString("action", "After Upgrade Click: On Finish()");
                            new PlaybackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "STOP", "ORIGINAL");
                            new PlaybackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "STOP", "MASTER");
                            finish();
                        }
                    });

                    sendDialog.show();
                }else
                {
                    // Update path. The logging below reads metaTags[0] to [4] and
                    // prepareMasterData reads index 5, so getTagValues must return at least six
                    // entries.
                    loudness = loudnessFragment.loudness;
                    metaTags = tagEditorFragment.getTagValues();


                    logViaPreview(Preview.this, "New Loudness is: " + loudness);
                    logViaPreview(Preview.this, "Meta tags are: " + metaTags[0] + metaTags[1] + metaTags[2] + metaTags[3] + metaTags[4]);

                    prepareMasterData();

                    try{

                        // The body is masterInfo after prepareMasterData has refreshed it, and
                        // MasterResponseHandler handles the reply.
                        updateTask = new PostJsonTask(AppUtils.buildApiUrl("update", context), masterInfo.toJson(), AppUtils.getStoredToken(context), new MessageDialog(context));
                        updateTask.callback = new MasterResponseHandler(Preview.this);
                        updateTask.execute(new String[]{});
                    }catch(JSONException e)
                    {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }


            }
        });

        // Each format radio checks the matching price radio and each price radio checks the
        // matching format radio, so both groups stay in step before the select method updates the
        // texts.
        m4aRadio.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {


                logViaPreview(Preview.this, "rbM4a click");
                priceGroup.check(R.id.rbM4aPrice);
                selectM4aFormat();
            }
        });

        m4aPriceRadio.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {


                logViaPreview(Preview.this, "rbM4aPrice click");
                formatGroup.check(R.id.rbM4a);
                selectM4aFormat();
            }
        });

        mp3Radio.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                priceGroup.check(R.id.rbMp3Price);
                selectMp3Format();
            }
        });

        mp3PriceRadio.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                formatGroup.check(R.id.rbMp3);
                selectMp3Format();
            }
        });

        wavRadio.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                priceGroup.check(R.id.rbWavPrice);
                selectWavFormat();
            }
        });

        wavPriceRadio.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                formatGroup.check(R.id.rbWav);
                selectWavFormat();
            }
        });

        hdPriceRadio.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                formatGroup.check(R.id.rbHd);
                selectHdFormat();
            }
        });

        hdRadio.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                priceGroup.check(R.id.rbHdPrice);
                selectHdFormat();
            }
        });


        // Play state is judged by the original player alone; both players then get the same START
        // or PAUSE through separate tasks.
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // check for already playing
                    if (originalPlayer.isPlaying()) {
                        if (originalPlayer != null) {

                            new PlaybackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "PAUSE", "ORIGINAL");
                            new PlaybackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "PAUSE", "MASTER");
                            playButton.setImageResource(R.drawable.play_black);
                        }
                    } else {

                        // Resume song
                        if (originalPlayer != null) {

                            new PlaybackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "START", "ORIGINAL");
                            new PlaybackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "START", "MASTER");

                            playButton.setImageResource(R.drawable.pause_black);
                        }
                    }

                } catch (IllegalStateException e) {

                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });

        // Hands VolumeToggleTask to the UI thread on every click. It does not clear
        // autoSwitchPending, so the timed toggle can still run once.
        powerFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                runOnUiThread(new VolumeToggleTask(Preview.this));
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The updater is removed before the players are released, because it calls into
        // originalPlayer every 100 ms.
        handler.removeCallbacks(progressUpdater);
        originalPlayer.release();
        masteredPlayer.release();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the updater while the thumb is dragged, so it does not overwrite the position the
        // user is choosing.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressUpdater);
        int totalDuration = originalPlayer.getDuration();

        // convert the percentage progress to whole seconds of the track
        int totalSeconds = totalDuration / 1000;
        // Worked example: progress 25 on a 200500 ms track gives totalSeconds 200, currentPosition
        // 50 and seekTo 50000, so seeks land on whole seconds.
        int currentPosition = (int) ((double) seekBar.getProgress() / 100.0 * (double) totalSeconds);

        seekTo = currentPosition*1000;
        // Both players seek to seekTo together through the barrier. The updater then resumes
        // unless the screen is leaving.
        playerSync.syncPlayers(originalPlayer, masteredPlayer, "SEEK");
        if(!finished)
            handler.postDelayed(progressUpdater, 100);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

    public void selectWavFormat()
    {
        // Each select method sets selectedFormat, labels the send button with "save" when isFree
        // reports the format free and "order" otherwise, and fills in the quality texts.
        selectedFormat="wav";
        if(priceHelper.isFree("wav"))
            sendButton.setText(getResources().getString(R.string.save));
        else
            sendButton.setText(getResources().getString(R.string.order));

        // For wav and hd the free-version warning is hidden whatever the price.
        freeWarningText.setVisibility(View.GONE);
        qualityTitle.setText(R.string.cd_quality);
        qualityDesc.setText(R.string.cd_quality_desc);
        bitrateText.setText("16bit/44.1Khz");
    }

    public void selectHdFormat()
    {
        selectedFormat="hd";
        if(priceHelper.isFree("hd"))
            sendButton.setText(getResources().getString(R.string.save));
        else
            sendButton.setText(getResources().getString(R.string.order));

        freeWarningText.setVisibility(View.GONE);
        qualityTitle.setText(R.string.hd_quality);
        qualityDesc.setText(R.string.hd_quality_desc);
        bitrateText.setText("24bit/48Khz");
    }

    public void selectMp3Format()
    {
        selectedFormat="mp3";
        // The warning is shown only on the paid branch; when mp3 is free, its visibility stays as
        // it was.
        if(priceHelper.isFree("mp3"))
            sendButton.setText(getResources().getString(R.string.save));
        else
        {
            freeWarningText.setVisibility(View.VISIBLE);
            sendButton.setText(getResources().getString(R.string.order));
        }



        qualityTitle.setText(R.string.web_optimized);
        qualityDesc.setText(R.string.web_optimized_desc);
        bitrateText.setText("320Kbps");
    }

    public void selectM4aFormat()
    {
        // The dialog applies this format on every opening.
        selectedFormat="m4a";
        if(priceHelper.isFree("m4a"))
            sendButton.setText(getResources().getString(R.string.save));
        else
        {
            freeWarningText.setVisibility(View.VISIBLE);
            sendButton.setText(getResources().getString(R.string.order));
        }



        qualityTitle.setText(R.string.mobile_optimized);
        qualityDesc.setText(R.string.mobile_optimized_desc);
        bitrateText.setText("160Kbps");
    }


    /**
     * Serves the three fragments held by the activity rather than new ones, so the values set on
     * them in onCreate reach the tabs.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter
    {
        public TabPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            // Position 0 is loudness, 1 is the equalizer, and any other position is the tag
            // editor.
            switch (i) {
                case 0:
                    return loudnessFragment;
                case 1:
                    return equalizerFragment;
                default:
                    return tagEditorFragment;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
        @Override
        public CharSequence getPageTitle(int i) {
            switch(i)
            {
                case 0:
                    return getResources().getString(R.string.loudness);
                case 1:
                    return getResources().getString(R.string.eq);
                case 2:
                    return getResources().getString(R.string.tags);

            }
            // Positions beyond 2 have no title.
            return null;
        }
    }

    /**
     * Function to prepare player
     */
    public void prepareTracks(String completePathOriginal, String completePathMastered, MediaPlayer originalPlayer, MediaPlayer masteredPlayer)
    {


        try{

            // Clears the prepared flag before both preparations start, so the next pair of
            // prepared callbacks starts playback again.
            playersPrepared = false;
            originalPlayer.reset();
            // The sources are URLs from masterInfo.preview. An IOException,
            // IllegalArgumentException or IllegalStateException is only logged, and it skips the
            // rest of this block.
            originalPlayer.setDataSource(completePathOriginal);
            // Listen for prepared event then start playback
            originalPlayer.setVolume(0.8f, 0.8f);
            originalPlayer.prepareAsync();

            masteredPlayer.reset();
            masteredPlayer.setDataSource(completePathMastered);
            // The mastered track starts silent, so only the original is heard at first.
            masteredPlayer.setVolume(0f, 0f);

            masteredPlayer.prepareAsync();

            seekBar.setProgress(0);

            // The bar works in percent from 0 to 100, which both the progress and the seek
            // calculations assume.
            seekBar.setMax(100);

        }catch(IllegalArgumentException e)
        {
            e.printStackTrace();
            Crashlytics.logException(e);
        }catch(IllegalStateException e)
        {
            e.printStackTrace();
            Crashlytics.logException(e);
        }catch(IOException e)
        {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    /**
     * Runs one command on both players from two new threads that meet at a barrier, so neither
     * call goes ahead until both threads have arrived.
     */
    public class PlayerSync{
        public PlayerSync() {


        }

        public class PlayerCommand  implements Runnable {
            /**
             * Shared with the other command of the same pair; syncPlayers makes a new barrier for
             * every call.
             */
            public final CyclicBarrier barrier;
            public String command;
            public MediaPlayer player;

            public PlayerCommand(CyclicBarrier barrier, MediaPlayer player, String command) {
                this.barrier = barrier;
                this.player = player;
                this.command = command;
            }

            @Override
            public void run() {
                try {
                    // Waits for the partner thread. If the wait is interrupted or the barrier
                    // breaks, the error is logged and the command still runs.
                    barrier.await();
                } catch (InterruptedException | BrokenBarrierException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }



                // "SEEK" uses the activity's seekTo as it is when this thread runs; any other
                // string does nothing.
                switch(command)
                {
                    case "START":
                        player.start();
                        break;
                    case "STOP":
                        player.stop();
                        break;
                    case "PAUSE":
                        player.pause();
                        break;
                    case "SEEK":
                        player.seekTo(seekTo);
                        break;
                }

            }

        }

        public void syncPlayers(MediaPlayer original, MediaPlayer mastered, String command)
        {
            // Two parties, one for each player, so the barrier trips only when both threads reach
            // await.
            CyclicBarrier barrier = new CyclicBarrier(2);
            new Thread(new PlayerCommand(barrier, original, command)).start();
            new Thread(new PlayerCommand(barrier, mastered, command)).start();
        }
    }

    /**
     * Runs a playback command on the original or the mastered player off the UI thread
     */
    public class PlaybackTask extends AsyncTask<String, Void, Void> {

        public PlaybackTask() {
        }

        /**
         * command[0] is the verb and command[1] the target: "ORIGINAL" picks the original player
         * and any other value the mastered one. An unknown verb leaves action at -1, and nothing
         * runs.
         */
        @Override
        protected Void doInBackground(String... command) {
            int action = -1;

            switch(command[0]) {
                case "START":
                    action = 0;
                    break;
                case "STOP":
                    action = 1;
                    break;
                case "PAUSE":
                    action = 2;
                    break;
                case "SEEK":
                    action = 3;
                    break;
                case "COMPLETION":
                    action = 4;
                    break;
            }

            switch(action) {
                case 0:
                    if(command[1].equals("ORIGINAL"))
                    {
                        originalPlayer.start();
                    }else
                    {
                        masteredPlayer.start();
                    }
                    break;
                case 1:
                    if(command[1].equals("ORIGINAL"))
                    {
                        originalPlayer.stop();
                    }else
                    {
                        masteredPlayer.stop();
                    }
                    break;
                case 2:
                    if(command[1].equals("ORIGINAL"))
                    {
                        originalPlayer.pause();
                    }else
                    {
                        masteredPlayer.pause();
                    }
                    break;
                // Case 3 shares the case 4 block. Only action 3 parses command[2] and seeks first,
                // and both actions then pause, rewind to 0 and start.
                case 3:

                case 4:
                    if(action == 3)
                    {
                        // A SEEK call must pass a third string holding whole milliseconds, or
                        // parseInt throws NumberFormatException.
                        int newSec = Integer.parseInt(command[2]);
                        if(command[1].equals("ORIGINAL"))
                        {
                            originalPlayer.seekTo(newSec);
                        }else
                        {
                            masteredPlayer.seekTo(newSec);
                        }
                    }

                    if(command[1].equals("ORIGINAL"))
                    {
                        originalPlayer.pause();
                        originalPlayer.seekTo(0);
                        originalPlayer.start();
                    }else
                    {
                        masteredPlayer.pause();
                        masteredPlayer.seekTo(0);
                        masteredPlayer.start();
                    }

                    break;
            }

            return null;
        }
    }

    public void showUpdateButton()
    {
        // One-way switch: the first call swaps the FAB icon and turns the FAB into the update
        // action, and later calls do nothing.
        if(readyToSend)
        {
            sendFab.setImageDrawable(getResources().getDrawable(R.drawable.update));
            readyToSend = false;
        }

    }

    public void prepareMasterData()
    {
        // Tag indices map as 0 song, 1 artist, 2 album, 3 album artist, 4 composer and 5 art.
        loudness = loudnessFragment.loudness;
        metaTags = tagEditorFragment.getTagValues();
        masterInfo.format = selectedFormat;
        masterInfo.meta.songName = metaTags[0];
        masterInfo.meta.artist= metaTags[1];
        masterInfo.meta.album= metaTags[2];
        masterInfo.meta.albumArtist= metaTags[3];
        masterInfo.meta.composer= metaTags[4];
        masterInfo.meta.art= metaTags[5];

        // Worked example: song "Intro" with artist "Band" gives "Band - Intro", and a song alone
        // gives "Intro". An empty song keeps the previous name even when an artist is set.
        if(!metaTags[0].isEmpty() && !metaTags[1].isEmpty())
            masterInfo.name= metaTags[1] + " - " + metaTags[0];
        else if(!metaTags[0].isEmpty())
            masterInfo.name= metaTags[0] + "";


        // Loudness comes straight from the loudness tab's field, not from the slider level
        // computed in onCreate.
        masterInfo.info.loudness = loudness;
    }

    public static void logViaPreview(Preview preview, String message)
    {
        // Static entry point that forwards to the instance method; messages go to the debug log
        // under one fixed tag with a "Preview######" prefix.
        preview.log(message);
    }

    public final void log(String message)
    {
        String TAG = "LorsaDex";

        Log.d(TAG, "Preview######" + message);
    }
}
