/*
 * Runs the checkout screen for one product or subscription. It reads product, variation and
 * optional order or master data from the launching intent, then either resumes an existing order
 * straight into checkout or loads the customer record and offers a billing form with country,
 * state and currency spinners and a coupon entry. Each network call goes through GetJsonTask or
 * PostJsonTask with a callback that fills shared public fields such as customerInfo, countryData,
 * currencyList and cartData, which later listeners read, so those fields must be set before the
 * listeners fire. A successful checkout either completes at once, when the redirect already points
 * at the order-received page, or loads the redirect in the page's WebView. completeOrder and
 * exitOrder both end the activity.
 */
package lorsadex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.account.AppUtils;
import app.account.CouponResponseHandler;
import app.account.OrderLoadHandler;
import app.account.OrderPaidHandler;
import app.account.OrderWebViewClient;
import app.billing.AddressRegions;
import app.billing.CustomerAddress;
import app.billing.DiscountInfo;
import app.billing.GetJsonTask;
import app.billing.LocalizedStrings;
import app.billing.MessageDialog;
import app.billing.PostJsonTask;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;
import app.account.ResponseValidator;
import com.alerts.dialog.AlertDialogBuilder;

/**
 * Fields are public so that the handler objects given this activity (OrderLoadHandler,
 * OrderPaidHandler, CouponResponseHandler, and OrderWebViewClient through PaymentWebView.order)
 * can read and change the same state as the listeners and callbacks defined here.
 */
public class Order extends AppCompatActivity {

    public Activity activity;
    public Context context;
    public Locale locale;
    public String countryCode;
    /**
     * Read by the country, state and currency listeners, the order button and loadCountries.
     * Nothing in those paths checks it for null, so it has to be filled before any of them runs,
     * or they throw NullPointerException.
     */
    public CustomerAddress customerInfo;
    /**
     * Built from a valid cart response in loadCart and used only there to fill the amount labels.
     */
    public DiscountInfo cartData;
    public AddressRegions countryData;
    public LocalizedStrings currencyList;
    public GetJsonTask countriesRequest, customerRequest;
    public PostJsonTask couponRequest, currencyRequest, cartRequest, checkoutRequest, editCustomerRequest;
    /**
     * Holds the callback from the latest country change and is also set as
     * currencyRequest.callback, so both refer to one object.
     */
    public PostJsonTask.PostResultCallback currencyCallback;
    /**
     * onCreate creates it and submitCheckout replaces it. The cart and countries callbacks dismiss
     * whichever one is current, and onDestroy dismisses it if it is still showing.
     */
    public MessageDialog progressDialog;
    public Toolbar toolbar;
    public TextView toolbarTitle;
    public LinearLayout billingLayout, optionalFields;
    public RelativeLayout billingFilled, orderAmount;
    public EditText firstNameInput, lastNameInput, cityInput, addressInput, postCodeInput, stateInput, couponInput;
    public TextView firstNameLabel, lastNameLabel, countryLabel, cityLabel, addressLabel,
             postCodeLabel, disclaimerLabel, productNameLabel, productPriceLabel, amountLabel, taxAmountLabel, taxLabel,
             totalAmountLabel, discountLabel, discountAmountLabel, couponLabel, showToggle;
    public CheckBox termsCheckBox, countryCheckBox;
    public ArrayAdapter<String> countryAdapter, stateAdapter;
    public ArrayAdapter currencyAdapter;
    public Spinner countrySpinner, currencySpinner, stateSpinner;
    public WebView webView;
    public Button orderButton, couponButton;
    public DecimalFormat priceFormat;
    /**
     * isSubscription is a boxed Boolean tested with auto-unboxing. onCreate assigns it from
     * getBoolean, which gives false when the extra is missing, so it is non-null once onCreate has
     * read the extras.
     */
    public Boolean useStateSpinner = true, isSubscription;
    /**
     * firstCountrySelection lets the first country selection, the one caused by loadCountries
     * preselecting the saved country, skip the currency request. showAllFields tracks whether
     * optionalFields is shown.
     */
    public boolean orderPlaced, completionStarted = false, firstCountrySelection = true, showAllFields = false;
    /**
     * masterId 0 means no master entry was passed. It is still posted to the cart endpoint as 0.
     */
    public int variationId, productId, masterId = 0;
    public ScrollView scrollView;
    /**
     * orderId "0" marks a new order. Any other value resumes that order: onCreate goes straight to
     * checkout, the id is posted with it, and back or home always closes the screen.
     */
    public String redirectUrl, cookie, couponCode, masterData = "{}", subscriptionType, subscriptionRenewal, orderId = "0";
    /**
     * retryEnabled starts false, so loadCart retries a failed cart response only after something
     * sets it true. canRetry limits that to a single retry.
     */
    public boolean retryEnabled, canRetry = true;

    /**
     * Finishes a paid order. A subscription starts Send with status true and action
     * "subscription". Anything else marks the master entry as "mastering", saves the whole master
     * JSON under master_data in the user_data preferences, and starts Main with isOrder. For
     * example, masterData {"42":{"post_status":"draft"}} with masterId 42 is saved as
     * {"42":{"post_status":"mastering"}}.
     */
    public void completeOrder() {
        if (isSubscription) {
            logFrom("st success intent");
            Intent backIntent = new Intent(Order.this, Send.class);
            backIntent.putExtra("status", true);
            backIntent.putExtra("action", "subscription");
            activity.startActivity(backIntent);
        } else {
            Intent backIntent = new Intent(Order.this, Main.class);
            try {
                JSONObject json = new JSONObject(masterData);
                // The key is the id as decimal text, so masterId 42 reads key "42". A missing key
                // (a resumed order has no master data) or unparsable masterData throws
                // JSONException, and Main is not started.
                JSONObject master = json.getJSONObject(Integer.toString(masterId));
                master.put("post_status", "mastering");
                json.put(Integer.toString(masterId), master);
                backIntent.putExtra("isOrder", true);
                // apply writes the preferences in the background, and the in-memory copy is
                // updated at once, so Main can read the new master_data when it starts.
                SharedPreferences.Editor editor = getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
                editor.putString("master_data", json.toString());
                editor.apply();
                activity.startActivity(backIntent);
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        // Runs after either branch, including after a JSONException, so in that case the screen
        // closes without Main being started.
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        activity.finish();
    }

    /**
     * With false, only the payment page is torn down: the form and order button come back and the
     * WebView is blanked, so a later checkout starts on a fresh page. With true, the WebView is
     * destroyed as well and the activity finishes, starting Upgrade first for a subscription.
     */
    public void exitOrder(boolean finishOrder) {
        // The null check lets this run safely again after an earlier exitOrder(true) has destroyed
        // and cleared the view.
        if (webView != null) {
            webView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            orderButton.setVisibility(View.VISIBLE);
            webView.clearHistory();
            webView.clearCache(true);
            // Loading a blank page stops the hidden payment page from running scripts or requests
            // while the form is shown.
            webView.loadUrl("about:blank");
            webView.onPause();
            webView.removeAllViews();
            webView.destroyDrawingCache();
        }
        if (finishOrder) {
            if (webView != null) {
                // pauseTimers acts on all WebViews in the process, not just this one. That is
                // acceptable here only because the activity is about to finish.
                webView.pauseTimers();
                webView.destroy();
                // Clearing the field makes the back-press and home checks, and any later exitOrder
                // call, treat the payment page as gone.
                webView = null;
            }
            if (isSubscription) {
                Intent intent = new Intent(this, Upgrade.class);
                startActivity(intent);
            }
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }
    }

    /**
     * Constructing one turns on JavaScript and overview mode on the shared webView, loads
     * redirectUrl and attaches an OrderWebViewClient. The client reaches the activity through the
     * order field. submitCheckout does not keep the object it creates.
     */
    public class PaymentWebView {
        public final Order order = Order.this;

        public PaymentWebView () {
            // Logs only whether a cookie is stored, never its value.
            logFrom("Stored cookie is: " + (cookie != null ? "[set]" : "null"));
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.loadUrl(redirectUrl);
            webView.setWebViewClient(new OrderWebViewClient(this));
        }
    }

    @Override
    public void onBackPressed() {
        // On a new order with the payment page showing, back returns to the billing summary
        // instead of leaving. With the page hidden, or on a resumed order, back closes the screen.
        if (webView != null && webView.getVisibility() == View.VISIBLE && orderId.equals("0")) {
            exitOrder(false);
        } else {
            exitOrder(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Catches a null action bar. Analytics is inside the same try, so it is skipped if the
        // action bar is missing.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // Report the screen view to Analytics
            Tracker tracker = ((AnalyticsApplication) getApplication()).getTracker();
            tracker.set("&cd", getResources().getString(R.string.title_activity_order));
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        activity = this;

        context = this;
        // setup billing information input fields
        billingLayout = (LinearLayout) findViewById(R.id.billingLayout);
        firstNameInput = (EditText) findViewById(R.id.etFirstName);
        lastNameInput = (EditText) findViewById(R.id.etLastName);
        cityInput = (EditText) findViewById(R.id.etCity);
        addressInput = (EditText) findViewById(R.id.etAddress);
        postCodeInput = (EditText) findViewById(R.id.etPostCode);
        stateInput = (EditText) findViewById(R.id.etState);
        billingFilled = (RelativeLayout) findViewById(R.id.billingFilled);
        firstNameLabel = (TextView) findViewById(R.id.tvFirstName);
        lastNameLabel = (TextView) findViewById(R.id.tvLastName);
        countryLabel = (TextView) findViewById(R.id.tvCountry);
        cityLabel = (TextView) findViewById(R.id.tvCity);
        addressLabel = (TextView) findViewById(R.id.tvAddress);
        postCodeLabel = (TextView) findViewById(R.id.tvPostCode);
        orderAmount = (RelativeLayout) findViewById(R.id.orderAmount);
        amountLabel = (TextView) findViewById(R.id.tvAmount);
        productNameLabel = (TextView) findViewById(R.id.tvProductName);
        productPriceLabel = (TextView) findViewById(R.id.tvProductPrice);
        totalAmountLabel = (TextView) findViewById(R.id.tvTotalAmount);
        taxAmountLabel = (TextView) findViewById(R.id.tvTaxAmount);
        taxLabel = (TextView) findViewById(R.id.tvTax);
        discountLabel = (TextView) findViewById(R.id.tvDiscount);
        discountAmountLabel = (TextView) findViewById(R.id.tvDiscountAmount);
        disclaimerLabel = (TextView) findViewById(R.id.tvDisclaimer);
        LinearLayout requiredFields = (LinearLayout) findViewById(R.id.requiredFields);
        optionalFields = (LinearLayout) findViewById(R.id.optionalFields);
        couponLabel = (TextView) findViewById(R.id.tvCoupon);
        couponInput = (EditText) findViewById(R.id.etCoupon);
        couponButton = (Button) findViewById(R.id.ibCoupon);
        showToggle = (TextView) findViewById(R.id.tvShow);
        termsCheckBox = (CheckBox) findViewById(R.id.cBTerms);
        countryCheckBox = (CheckBox) findViewById(R.id.cBCountry);
        LinearLayout allFields = (LinearLayout) findViewById(R.id.llAll);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        // Two fixed decimals with at least one integer digit, so 7.5 becomes "7.50" and 0.333
        // becomes "0.33". DecimalFormat rounds half-even by default, so 0.125 becomes "0.12".
        priceFormat = new DecimalFormat("#0.00");

        webView = (WebView) findViewById(R.id.webView);
        orderButton = (Button) findViewById(R.id.ibOrder);
        countrySpinner = (Spinner) findViewById(R.id.sCountry);
        currencySpinner = (Spinner) findViewById(R.id.sCurrency);
        stateSpinner = (Spinner) findViewById(R.id.sState);

        locale = Locale.getDefault();
        // Two-letter region of the device locale, such as "US". Here it is only logged.
        countryCode = locale.getCountry();
        logFrom("Country: " + countryCode);

        progressDialog = new MessageDialog(context);
        // Stays up until a valid cart or countries response dismisses it, or submitCheckout
        // replaces it.
        progressDialog.showProcessing("", true);

        // A launch without extras makes getExtras() return null, and the catch handles that. The
        // variation, product and subscription reads below call getExtras() again outside this try,
        // so they need extras to be present.
        try {
            if (getIntent().getExtras().containsKey("master_id")) {
                masterId = getIntent().getExtras().getInt("master_id");
                masterData = getIntent().getExtras().getString("master_data");
            }
            if (getIntent().getExtras().containsKey("order_id")) {
                // get() accepts any type, so an int 1234 and a string "1234" both become "1234".
                orderId = String.valueOf(getIntent().getExtras().get("order_id"));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        // getInt gives 0 when the key is absent, so a missing variation or product id is sent as
        // 0.
        variationId = getIntent().getExtras().getInt("variation_id");
        productId = getIntent().getExtras().getInt("product_id");
        isSubscription = getIntent().getExtras().getBoolean("isSubscription");
        if (isSubscription) {
            subscriptionType = getIntent().getExtras().getString("subscription_type");
            subscriptionRenewal = getIntent().getExtras().getString("subscription_renewal");
        }
        // A resumed order skips the form and its listeners entirely and goes straight to checkout.
        if (!orderId.equals("0")) {
            toolbarTitle.setText(getResources().getString(R.string.title_activity_order));
            submitCheckout();
        } else {
            // GET of the customer endpoint with the stored token. OrderLoadHandler receives the
            // activity and with it access to customerInfo and the other shared fields.
            customerRequest = new GetJsonTask(AppUtils.buildApiUrl("customer", context), "", AppUtils.getStoredToken(context), null);
            customerRequest.callback = new OrderLoadHandler(this);
            customerRequest.execute();

            // Handle selection of country
            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // The spinner shows localized country names, so the name is turned back into a
                    // code through countryData before being stored or sent.
                    String countryName = adapterView.getItemAtPosition(position).toString();
                    AppUtils.logDebug("Country Selected: ", countryName);

                    try {
                        // Each later country change posts the new billing country and rebuilds the
                        // currency spinner from the reply. The first selection is skipped because
                        // loadCountries has just built that spinner from the countries response.
                        if (!firstCountrySelection) {
                            JSONObject postData = new JSONObject();
                            postData.put("billing_country", countryData.getCountryCode(countryName));
                            currencyRequest = new PostJsonTask(AppUtils.buildApiUrl("currencies", context), postData, AppUtils.getStoredToken(context), null);
                            currencyRequest.callback = currencyCallback = new PostJsonTask.PostResultCallback() {
                                @Override
                                public void onResult(JSONObject result) throws JSONException {
                                    if (ResponseValidator.isValidResponse(result, context, activity)) {
                                        // The server's currency replaces the customer's. Setting
                                        // the spinner's selection then triggers the currency
                                        // listener, which stores it again through setCurrency.
                                        customerInfo.currency = result.getString("currency");
                                        currencyList = new LocalizedStrings(result.getJSONObject("available_currencies"), customerInfo.currency);
                                        currencyAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, currencyList.values);
                                        currencySpinner.setAdapter(currencyAdapter);
                                        currencySpinner.setSelection(currencyAdapter.getPosition(currencyList.selectedValue));
                                    }
                                }
                            };
                            currencyRequest.execute();
                        }
                        firstCountrySelection = false;

                        customerInfo.country = countryData.getCountryCode(countryName);
                        countryData.selectCountry(customerInfo.country);
                        // Recorded so that the order button knows whether the state comes from the
                        // spinner or from the text field.
                        useStateSpinner = countryData.hasStates;

                        if (countryData.hasStates) {
                            // Visibility is swapped only when the mode changes, so reselecting
                            // another country that also has states leaves the views as they are.
                            if (stateSpinner.getVisibility() == View.GONE) {
                                stateSpinner.setVisibility(View.VISIBLE);
                                stateInput.setVisibility(View.GONE);
                            }
                            // The state list is rebuilt for every country that has states, because
                            // each country has its own set.
                            stateAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, countryData.stateValues);
                            stateSpinner.setAdapter(stateAdapter);
                            stateSpinner.setSelection(stateAdapter.getPosition(countryData.selectedState));
                            // keep a preselected state, otherwise clear the stored state
                            if (!countryData.selectedState.equals(getResources().getString(R.string.select_country))) {
                                customerInfo.setState(countryData.selectedState);
                                stateInput.setText(countryData.selectedState);
                            } else {
                                customerInfo.state = "";
                                customerInfo.editor.putString("state", "");
                                stateInput.setText("");
                            }
                        } else {
                            // For a country without states, the spinner is hidden and free text is
                            // used. customerInfo.state keeps its earlier value until the order
                            // button reads the text field.
                            if (stateSpinner.getVisibility() == View.VISIBLE) {
                                stateSpinner.setVisibility(View.GONE);
                                stateInput.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}

            });

            // Handle selection of state
            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    String stateName = adapterView.getItemAtPosition(position).toString();
                    AppUtils.logDebug("State Selected: ", stateName);

                    // The spinner shows state names. stateKeys turns the chosen name into the
                    // stored key, and the key is mirrored into the hidden text field.
                    customerInfo.setState(countryData.stateKeys.get(stateName));
                    AppUtils.logDebug("customer state", customerInfo.state);
                    stateInput.setText(customerInfo.state);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}

            });

            // Handle selection of currency
            currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    String currencyCode = adapterView.getItemAtPosition(position).toString();
                    // Turns the displayed currency text back into its key through keysByValue
                    // before saving it on the customer.
                    customerInfo.setCurrency(currencyList.keysByValue.get(currencyCode));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}

            });

            // Flips between showing only the required fields and showing the optional ones too.
            // The label always names the other mode.
            showToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (showAllFields) {
                        showAllFields = false;
                        showToggle.setText(getResources().getText(R.string.show_all_fields));
                        optionalFields.setVisibility(View.GONE);
                    } else {
                        showAllFields = true;
                        showToggle.setText(getResources().getText(R.string.show_required_fields));
                        optionalFields.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Handle opening of Billing Address form
            billingFilled.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        toolbarTitle.setText(getResources().getString(R.string.edit_billing_address));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    billingFilled.setVisibility(View.GONE);
                    couponLabel.setVisibility(View.GONE);
                    orderAmount.setVisibility(View.GONE);
                    termsCheckBox.setVisibility(View.GONE);
                    billingLayout.setVisibility(View.VISIBLE);
                    orderButton.setText(getResources().getString(R.string.save));
                    // Countries are fetched only the first time the form opens. After a valid
                    // response countryData is kept and later opens reuse it.
                    if (countryData == null) {
                        loadCountries();
                    }
                }
            });

            // Handle clicking of the order button to submit billing form or proceed to checkout
            orderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getResources().getString(R.string.proceed_to_paypal).equals(orderButton.getText())) {
                        if (termsCheckBox.isChecked()) {
                            submitCheckout();
                        } else {
                            AlertDialogBuilder.AlertBuilder dialogBuilder = AlertDialogBuilder.create();
                            dialogBuilder.setActivity(activity);
                            dialogBuilder.setText(getResources().getString(R.string.please_accept_terms));
                            dialogBuilder.duration = -1;
                            dialogBuilder.build().show();
                        }
                    } else {
                        // Only first and last name are required. City, address and post code may
                        // be empty and are sent as empty strings.
                        if (firstNameInput.getText().toString().length() != 0 && lastNameInput.getText().toString().length() != 0) {
                            // The country box must be ticked to confirm the country. Otherwise
                            // nothing is sent and a notice is shown.
                            if (countryCheckBox.isChecked()) {
                                customerInfo.firstName = firstNameInput.getText().toString();
                                customerInfo.lastName = lastNameInput.getText().toString();
                                customerInfo.city = cityInput.getText().toString();
                                customerInfo.address1 = addressInput.getText().toString();
                                customerInfo.postCode = postCodeInput.getText().toString();
                                // The state is read from the text field only when useStateSpinner is
                                // false. Otherwise the value chosen through the spinners is kept.
                                if (!useStateSpinner) {
                                    customerInfo.setState("" + stateInput.getText());
                                }
                                try {
                                    JSONObject postData = new JSONObject();
                                    // A missing state, or the select_state placeholder, is sent as
                                    // an empty string rather than as the placeholder text.
                                    if (customerInfo.state == null || customerInfo.state.equals(context.getResources().getString(R.string.select_state))) {
                                        customerInfo.state = "";
                                        customerInfo.editor.putString("state", "");
                                    }
                                    postData.put("customer", customerInfo.toJson());
                                    // Unlike the cart and checkout calls, this request gets its
                                    // own MessageDialog. OrderPaidHandler receives the activity to
                                    // act on the reply.
                                    editCustomerRequest = new PostJsonTask(AppUtils.buildApiUrl("edit_customer", context), postData, AppUtils.getStoredToken(context), new MessageDialog(context));
                                    editCustomerRequest.callback = new OrderPaidHandler(Order.this);
                                    editCustomerRequest.execute();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Crashlytics.logException(e);
                                }
                            } else {
                                AlertDialogBuilder.AlertBuilder dialogBuilder = AlertDialogBuilder.create();
                                dialogBuilder.setActivity(activity);
                                dialogBuilder.setText(getResources().getString(R.string.confirm_country));
                                dialogBuilder.duration = -1;
                                dialogBuilder.build().show();
                            }
                        } else {
                            AlertDialogBuilder.AlertBuilder dialogBuilder = AlertDialogBuilder.create();
                            dialogBuilder.setActivity(activity);
                            dialogBuilder.setText(getResources().getString(R.string.fill_all_fields));
                            dialogBuilder.duration = 0;
                            dialogBuilder.build().show();
                        }
                    }
                }
            });

            // Handle clicking of coupon button
            couponButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The input is not trimmed, so a coupon made only of spaces has a non-zero
                    // length and is still sent.
                    couponCode = "" + couponInput.getText();
                    if (couponCode.length() != 0) {
                        try {
                            JSONObject postData = new JSONObject();
                            postData.put("coupon", couponCode);
                            couponRequest = new PostJsonTask(AppUtils.buildApiUrl("coupon", context), postData, AppUtils.getStoredToken(context), new MessageDialog(context));
                            couponRequest.callback = new CouponResponseHandler(Order.this);
                            couponRequest.execute();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    } else {
                        AlertDialogBuilder.AlertBuilder dialogBuilder = AlertDialogBuilder.create();
                        dialogBuilder.setActivity(activity);
                        dialogBuilder.setText(getResources().getString(R.string.coupon_empty));
                        dialogBuilder.duration = -1;
                        dialogBuilder.build().show();
                    }
                }
            });

            // Tapping the coupon label only reveals the input and apply button. Nothing hides them
            // again here.
            couponLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    couponInput.setVisibility(View.VISIBLE);
                    couponButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Posts the variation, product and master ids to the cart endpoint. A valid reply fills the
     * amount labels and switches the screen to the order summary with the billing form hidden. An
     * invalid reply retries once if retries are enabled, and otherwise closes the screen.
     */
    public void loadCart() {
        try {
            JSONObject postData = new JSONObject();
            postData.put("variation_id", variationId);
            postData.put("product_id", productId);
            postData.put("master_id", masterId);
            cartRequest = new PostJsonTask(AppUtils.buildApiUrl("cart", context), postData, AppUtils.getStoredToken(context), null);
            cartRequest.callback = new PostJsonTask.PostResultCallback() {
                @Override
                public void onResult(JSONObject result) throws JSONException {
                    if (ResponseValidator.isValidResponse(result, context, activity)) {
                        String productName;
                        cartData = new DiscountInfo(context, result);
                        taxAmountLabel.setText(String.valueOf(cartData.tax));
                        // The rate is shown with two decimals, so a label "VAT" and a rate of 20
                        // give "VAT (20.00%)".
                        taxLabel.setText(cartData.taxLabel + " (" + priceFormat.format(cartData.taxRate) + "%)");
                        totalAmountLabel.setText(cartData.total);
                        productPriceLabel.setText(cartData.displayPrice);
                        amountLabel.setText(cartData.price);
                        discountAmountLabel.setText(String.valueOf(cartData.discount));
                        if (isSubscription) {
                            // subscriptionType "monthly", for example, looks up a string resource
                            // named monthly_account.
                            String resourceType = subscriptionType + "_account";
                            // Both names are looked up as string resources in lorsadex.app, so
                            // subscriptionType x needs a string named x_account, and
                            // subscriptionRenewal must name a string too. If either is missing,
                            // getIdentifier returns 0 and getString throws.
                            productName = getResources().getString(getResources().getIdentifier(resourceType, "string", "lorsadex.app")) + " | " + getResources().getString(getResources().getIdentifier(subscriptionRenewal, "string", "lorsadex.app"));
                            productNameLabel.setText(productName);
                        } else {
                            productName = getResources().getString(R.string.title_activity_send);
                            productNameLabel.setText(productName);
                        }
                        // These visibility changes match the reverse of the billing-form click, so
                        // the summary replaces the form after a cart load.
                        billingFilled.setVisibility(View.VISIBLE);
                        couponLabel.setVisibility(View.VISIBLE);
                        orderAmount.setVisibility(View.VISIBLE);
                        termsCheckBox.setVisibility(View.VISIBLE);
                        billingLayout.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);
                        orderButton.setVisibility(View.VISIBLE);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } else {
                        // retry the cart request once before leaving the order
                        if (canRetry && retryEnabled) {
                            // canRetry is cleared before the recursive call, so a second invalid
                            // reply goes to the else branch and exits the order.
                            canRetry = false;
                            loadCart();
                        } else {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            exitOrder(true);
                        }
                    }
                }
            };
            cartRequest.execute();
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * A single GET returns both the available currencies and the countries. The currency and
     * country spinners are rebuilt from it, with the customer's saved currency, country and state
     * preselected, so customerInfo must already be set.
     */
    public void loadCountries() {
        countriesRequest = new GetJsonTask(AppUtils.buildApiUrl("countries", context), "", AppUtils.getStoredToken(context), null);
        countriesRequest.callback = new GetJsonTask.ResultCallback() {
            @Override
            public void onResult(JSONObject result) throws JSONException {
                if (ResponseValidator.isValidResponse(result, context, activity)) {
                    currencyList = new LocalizedStrings(result.getJSONObject("available_currencies"), customerInfo.currency);
                    currencyAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, currencyList.values);
                    currencySpinner.setAdapter(currencyAdapter);
                    currencySpinner.setSelection(currencyAdapter.getPosition(currencyList.selectedValue));

                    countryData = new AddressRegions(context, result, customerInfo.country, customerInfo.state);
                    scrollView.setVisibility(View.VISIBLE);
                    orderButton.setVisibility(View.VISIBLE);
                    countryAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, countryData.countryValues);
                    countrySpinner.setAdapter(countryAdapter);
                    // Android reports the initial selection to the listener after the adapter is
                    // set. That is the first country selection, which the listener uses to skip
                    // the currency request.
                    countrySpinner.setSelection(countryAdapter.getPosition(countryData.selectedCountry));
                    // Decides, together with the visibility below, whether the state comes from
                    // the spinner or from free text.
                    useStateSpinner = countryData.hasStates;

                    if (countryData.hasStates) {
                        stateAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, countryData.stateValues);
                        stateSpinner.setAdapter(stateAdapter);
                        stateSpinner.setSelection(stateAdapter.getPosition(countryData.selectedState));
                        stateSpinner.setVisibility(View.VISIBLE);
                        stateInput.setVisibility(View.GONE);
                        billingLayout.setVisibility(View.VISIBLE);
                    } else {
                        stateInput.setVisibility(View.VISIBLE);
                        stateSpinner.setVisibility(View.GONE);
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        };
        countriesRequest.execute();
    }

    /**
     * Replaces the progress dialog with a processing_order message. It then posts the variation
     * and product ids, plus order_id only for a resumed order.
     */
    public void submitCheckout() {
        progressDialog = new MessageDialog(context);
        progressDialog.showProcessing(getResources().getString(R.string.processing_order), false);

        try {
            JSONObject postData = new JSONObject();
            if (!orderId.equals("0")) {
                postData.put("order_id", orderId);
            }
            postData.put("variation_id", variationId);
            postData.put("product_id", productId);
            checkoutRequest = new PostJsonTask(AppUtils.buildApiUrl("checkout", context), postData, AppUtils.getStoredToken(context), null);
            checkoutRequest.callback = new PostJsonTask.PostResultCallback() {
                @Override
                public void onResult(JSONObject result) throws JSONException {
                    // Only a "result" field equal to "success" counts. Any other reply dismisses
                    // the dialog and is passed to ResponseValidator for handling, and its boolean
                    // result is ignored.
                    if (result.has("result") && result.getString("result").equals("success")) {
                        if (progressDialog != null) {
                            String waitMessage = getResources().getString(R.string.connecting_with_paypal);
                            // The dialog stays up with a new message while the payment page or
                            // completion starts.
                            progressDialog.messageView.setText(waitMessage);
                        }
                        orderPlaced = true;
                        redirectUrl = result.getString("redirect");
                        // When the server points straight at the order-received page, no payment
                        // page is loaded and the order completes at once.
                        if (redirectUrl.contains("/checkout/order-received")) {
                            completeOrder();
                        } else {
                            // The constructor does all the work of loading redirectUrl, so the new
                            // object need not be kept.
                            new PaymentWebView();
                        }
                    } else {
                        if (progressDialog != null) {progressDialog.dismiss();}
                        ResponseValidator.isValidResponse(result, context, activity);
                    }
                }
            };
            checkoutRequest.execute();
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (webView != null && webView.getVisibility() == View.VISIBLE && orderId.equals("0")) {
                exitOrder(false);
            } else {
                exitOrder(true);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Debug logging with the "LorsaDex" tag and an "Order######" prefix.
     */
    public final void logFrom(String message) {
        Log.d("LorsaDex", "Order######" + message);
    }

}
