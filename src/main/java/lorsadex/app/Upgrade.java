/*
 * Shows the subscription upgrade screen: four tiers with their prices for a monthly or yearly
 * period, and a button that leads to the order screen. Prices are drawn once from a ProductCatalog
 * built during onCreate. They are drawn again when the "prices" request returns, which also loads
 * the user's subscription state. The field shownPeriod is shared state: showPrices sets it, and
 * each tier toggle and the trial button read it to build selectedSku. The sign button then either
 * shows a pending hold dialog or starts Order with extras taken from the selected product.
 * onDestroy detaches and cancels the request so a late reply has nothing to call.
 */
package lorsadex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;


import app.account.AppUtils;
import app.account.UpgradeDialogListener;
import app.billing.MessageDialog;
import app.billing.PostJsonTask;
import app.billing.Product;
import app.billing.ProductCatalog;
import app.billing.UserSubscription;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;
import app.account.ResponseValidator;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

/**
 * Display upgrade page
 */
public class Upgrade extends AppCompatActivity {

    /**
     * Period selectors; clicking either one only redraws the four prices and sets shownPeriod, it
     * does not rebuild selectedSku.
     */
    public RadioButton rbMonth, rbYear;
    public TextView tvPriceBasic, tvPriceUnlimited, tvPricePro, tvPriceStudio;
    /**
     * Expand/collapse icons, one per tier panel; the tapped one shows a minus and the other three
     * show a plus.
     */
    public ImageView ivOne, ivTwo, ivThree, ivFour;
    public LinearLayout llBasic, llPro, llUnlimited, llStudio;
    /**
     * SKU suffixes. The tier name, "-account-" and one of these make a SKU, for example
     * "studio-account-year".
     */
    public String periodMonth = "month";
    public String periodYear = "year";
    /**
     * Period currently on screen; only showPrices writes it, so it always matches the prices the
     * user sees.
     */
    public String shownPeriod = "month";
    /**
     * period_name holds the tier name ("basic", "pro", "unlimited" or "studio") from the last tier
     * or trial tap.
     */
    public String period_name, stringRenewalPeriod = "0";
    public Context mContext;
    public Activity activity;
    public Button bSign, bTrialOffer;
    HashMap<String, String> productsMap = new HashMap<>();
    HashMap<String, String> basicMap = new HashMap<>();
    HashMap<String, String> proMap = new HashMap<>();

    /**
     * Default SKU, so pressing sign before any tier tap orders the monthly unlimited plan. Each
     * tap builds it from shownPeriod at that moment.
     */
    public String selectedSku = "unlimited-account-month";
    /**
     * Kept as a field so onDestroy can clear its callback and cancel it.
     */
    public PostJsonTask prices_task;
    public UserSubscription userSubscription; //user subscription model  @see UserSubscription
    /**
     * Stays null unless the prices reply reports a hold with a message; while it is set, the sign
     * button shows it instead of opening Order.
     */
    public MessageDialog messageDialog;//display message dialog box
    public ProductCatalog productCatalog;

    /**
     * Fills all four price views from the catalog for one period and records that period in
     * shownPeriod. A null catalog leaves the views untouched. Any value other than "month" is
     * treated as yearly, so showPrices(catalog, "year") writes the four yearly displayPrice
     * strings and sets shownPeriod to "year".
     */
    public void showPrices(ProductCatalog productCatalog, String periodNow) {
        if (productCatalog == null) return;
        if (periodNow.equals("month")) {
            tvPriceBasic.setText(productCatalog.getBasicAccountMonth().displayPrice);
            tvPricePro.setText(productCatalog.getProAccountMonth().displayPrice);
            tvPriceUnlimited.setText(productCatalog.getUnlimitedAccountMonth().displayPrice);
            tvPriceStudio.setText(productCatalog.getStudioAccountMonth().displayPrice);
            shownPeriod = periodMonth;
        } else {
            tvPriceBasic.setText(productCatalog.getBasicAccountYear().displayPrice);
            tvPricePro.setText(productCatalog.getProAccountYear().displayPrice);
            tvPriceUnlimited.setText(productCatalog.getUnlimitedAccountYear().displayPrice);
            tvPriceStudio.setText(productCatalog.getStudioAccountYear().displayPrice);
            shownPeriod = periodYear;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be looked up before the catalog block below, because showPrices writes
        // into the price TextViews.
        setContentView(R.layout.activity_upgrade);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mContext = this;
        activity = this;
        try {
            // getSupportActionBar can return null; the NullPointerException is caught and reported
            // to Crashlytics, and the screen continues without the up arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(false);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // Get tracker.
        Tracker tracker = ((AnalyticsApplication) getApplication()).getTracker();

        // Set screen name.
        tracker.set("&cd", getResources().getString(R.string.title_activity_upgrade));

        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());


        // Resource integer sent to Order as "product_id" for every subscription order started
        // here.
        int subscription_id = this.getResources().getInteger(R.integer.subscription_id);

        //get buttons.. radio and text
        bSign = (Button) findViewById(R.id.bSign);
        ivOne = (ImageView) findViewById(R.id.ivOne);
        ivTwo = (ImageView) findViewById(R.id.ivTwo);
        ivThree = (ImageView) findViewById(R.id.ivThree);
        ivFour = (ImageView) findViewById(R.id.ivFour);

        llBasic = (LinearLayout) findViewById(R.id.llBasic);
        llPro = (LinearLayout) findViewById(R.id.llPro);
        llUnlimited = (LinearLayout) findViewById(R.id.llUnlimited);
        llStudio = (LinearLayout) findViewById(R.id.llStudio);

        rbMonth = (RadioButton) findViewById(R.id.rbMonth);
        rbYear = (RadioButton) findViewById(R.id.rbYear);
        RadioGroup radiogroup = (RadioGroup) findViewById(R.id.radioGroup);

        tvPriceBasic = (TextView) findViewById(R.id.tvPriceBasic);
        tvPricePro = (TextView) findViewById(R.id.tvPricePro);
        tvPriceUnlimited = (TextView) findViewById(R.id.tvPriceUnlimited);
        tvPriceStudio = (TextView) findViewById(R.id.tvPriceStudio);

        bTrialOffer = (Button) findViewById(R.id.bTrialOffer);

        SharedPreferences my_account = getSharedPreferences("user_data", Context.MODE_PRIVATE);

        // Builds a catalog before the network reply and shows its monthly prices. On JSONException
        // productCatalog stays null, showPrices returns early, and the reply callback creates the
        // catalog instead.
        try {
            JSONObject localCart = null;
            productCatalog = new ProductCatalog(localCart, mContext);
            userSubscription = productCatalog.subscriptionStatus;
            showPrices(productCatalog, periodMonth);
        } catch (JSONException je) {
            je.printStackTrace();
        }


        //get current user subscription
        JSONObject session_values = new JSONObject();
        // Posts an empty JSON body with the stored token. The request runs asynchronously, so
        // onResult fires after onCreate has finished wiring the listeners below.
        prices_task = new PostJsonTask(AppUtils.buildApiUrl("prices", mContext), session_values, AppUtils.getStoredToken(mContext), null);
        prices_task.callback = new PostJsonTask.PostResultCallback() {
            @Override
            public void onResult(JSONObject return_data) throws JSONException {
                // An invalid reply returns before any field changes, so the prices already shown
                // stay in place.
                if (!ResponseValidator.isValidResponse(return_data, mContext, activity))
                    return;

                // Both keys are read with getJSONObject, which throws JSONException when either is
                // missing.
                JSONObject prices = return_data.getJSONObject("prices");
                userSubscription = new UserSubscription(return_data.getJSONObject("user_subscription"), mContext);
                // create the product catalog if there is none yet
                if (productCatalog == null) {
                    productCatalog = new ProductCatalog(return_data, mContext);
                } else { // otherwise update
                    // Loads the new prices into the catalog before saving them, so the redraw
                    // below reads the refreshed values.
                    productCatalog.loadPrices(prices);
                    productCatalog.saveProducts(prices);
                }
                // Redraw with shownPeriod rather than periodMonth, so refreshed prices keep the
                // month or year view the user last picked instead of jumping back to monthly.
                showPrices(productCatalog,shownPeriod);

                //subscription on hold
                if (userSubscription.hasOnHold) {
                    // A hold with an empty message creates no dialog, so the sign button keeps
                    // going straight to Order.
                    if (userSubscription.message.length() > 0) {

                        messageDialog = new MessageDialog(mContext);
                        //if this needs payment and there is an action, offer payment
                        if (userSubscription.needsPayment && userSubscription.action.length() > 0) {
                            // Offers a "pay" button only when payment is needed and an action
                            // string exists.
                            messageDialog.showGenericDialog(mContext.getResources().getString(R.string.warning), userSubscription.message, mContext.getResources().getString(R.string.pay), mContext.getResources().getString(R.string.dismiss), mContext.getResources().getString(R.string.view), true);
                        } else {
                            // Same dialog with an empty string for the pay button, leaving just
                            // dismiss and view.
                            messageDialog.showGenericDialog(mContext.getResources().getString(R.string.warning), userSubscription.message, "", mContext.getResources().getString(R.string.dismiss), mContext.getResources().getString(R.string.view), true);
                        }
                        // The listener is attached after the dialog is shown, which hands its
                        // button handling to UpgradeDialogListener with this activity.
                        messageDialog.listener = new UpgradeDialogListener(Upgrade.this);
                    }
                }

                // The trial button becomes visible only here; nothing in this class hides it
                // again.
                if (userSubscription.hasPromotion) {
                    bTrialOffer.setVisibility(View.VISIBLE);
                    bTrialOffer.setText(userSubscription.promotionText);
                }
            }
        };
        prices_task.execute();

        rbMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrices(productCatalog, periodMonth);
            }
        });
        rbYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrices(productCatalog, periodYear);
            }
        });

        // Each of the four tier toggles works the same way: show one panel, hide the other three,
        // swap the icons and set the SKU. For example, with shownPeriod "year", tapping ivTwo
        // opens the pro panel and sets selectedSku to "pro-account-year".
        ivOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Button clicked one
                llBasic.setVisibility(View.VISIBLE);
                llPro.setVisibility(View.GONE);
                llUnlimited.setVisibility(View.GONE);
                llStudio.setVisibility(View.GONE);

                ivOne.setImageResource(R.drawable.show_circle_minus);
                ivTwo.setImageResource(R.drawable.show_circle_plus);
                ivThree.setImageResource(R.drawable.show_circle_plus);
                ivFour.setImageResource(R.drawable.show_circle_plus);
                selectedSku = "basic-account-"+shownPeriod;
                period_name = "basic";
            }
        });

        ivTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Button clicked two
                llPro.setVisibility(View.VISIBLE);
                llBasic.setVisibility(View.GONE);
                llUnlimited.setVisibility(View.GONE);
                llStudio.setVisibility(View.GONE);

                ivTwo.setImageResource(R.drawable.show_circle_minus);
                ivOne.setImageResource(R.drawable.show_circle_plus);
                ivThree.setImageResource(R.drawable.show_circle_plus);
                ivFour.setImageResource(R.drawable.show_circle_plus);
                selectedSku = "pro-account-"+shownPeriod;
                period_name = "pro";
            }
        });

        ivThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Button clicked three
                llUnlimited.setVisibility(View.VISIBLE);
                llPro.setVisibility(View.GONE);
                llBasic.setVisibility(View.GONE);
                llStudio.setVisibility(View.GONE);

                ivThree.setImageResource(R.drawable.show_circle_minus);
                ivTwo.setImageResource(R.drawable.show_circle_plus);
                ivOne.setImageResource(R.drawable.show_circle_plus);
                ivFour.setImageResource(R.drawable.show_circle_plus);
                selectedSku = "unlimited-account-"+shownPeriod;
                period_name = "unlimited";
            }
        });

        ivFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Button clicked four
                llStudio.setVisibility(View.VISIBLE);
                llUnlimited.setVisibility(View.GONE);
                llPro.setVisibility(View.GONE);
                llBasic.setVisibility(View.GONE);

                ivFour.setImageResource(R.drawable.show_circle_minus);
                ivTwo.setImageResource(R.drawable.show_circle_plus);
                ivOne.setImageResource(R.drawable.show_circle_plus);
                ivThree.setImageResource(R.drawable.show_circle_plus);
                selectedSku = "studio-account-"+shownPeriod;
                period_name = "studio";
            }
        });

        //click trial
        bTrialOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //select the unlimited account for the trial
                selectedSku = "unlimited-account-" + shownPeriod;
                period_name = "unlimited";
                bSign.performClick();
            }
        });

        bSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pending hold dialog blocks ordering: it is shown again on every press, and
                // Order is never started while it is set.
                if (messageDialog != null) {
                    messageDialog.show();
                } else {
                    //Go to the order page if no message dialog is set
                    Intent intent = new Intent(Upgrade.this, Order.class);
                    // The order extras come from the catalog entry for selectedSku: its "type" and
                    // "renewal-period" attributes, its variationId and the catalog currency. This
                    // path needs productCatalog to be non-null.
                    Product selectedProduct = productCatalog.getProduct(selectedSku);
                    intent.putExtra("subscription_type", selectedProduct.attributes.get("type"));
                    intent.putExtra("sku", selectedSku);
                    intent.putExtra("currency", productCatalog.currency);
                    intent.putExtra("subscription_renewal", selectedProduct.attributes.get("renewal-period"));
                    intent.putExtra("variation_id", selectedProduct.variationId);
                    intent.putExtra("isSubscription", true);
                    intent.putExtra("product_id", subscription_id);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    // The upgrade screen is finished after Order starts, so going back from Order
                    // does not return here.
                    finish();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (prices_task != null) {
            // The callback is cleared before cancelling, so a reply already in flight finds no
            // callback and cannot touch views of the destroyed activity.
            prices_task.callback = null;
            prices_task.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button just closes this screen; any other item goes to the
            // superclass.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
