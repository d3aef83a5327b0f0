/*
 * Lets the user view and edit their billing address. onCreate wires the form and starts a
 * GetJsonTask for "customer" whose result goes to an AddressLoadHandler given this activity.
 * Picking a country resolves its code through regionHelper and switches between the state spinner
 * and the free-text state field. After the first pick it also posts the country to "currencies" to
 * rebuild the currency spinner. The order button checks the name fields and the country
 * confirmation box, copies the form into customer and posts it to "edit_customer" with an
 * AddressFinishHandler. The listeners use customer, regionHelper and currencyList, which onCreate
 * does not assign, so these must be set before any spinner selection or order click fires.
 */
package lorsadex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alerts.dialog.AlertDialogBuilder;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.account.AddressFinishHandler;
import app.account.AddressLoadHandler;
import app.account.AppUtils;
import app.account.ResponseValidator;
import app.billing.AddressRegions;
import app.billing.CustomerAddress;
import app.billing.GetJsonTask;
import app.billing.LocalizedStrings;
import app.billing.MessageDialog;
import app.billing.PostJsonTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public because the load and finish handlers receive this activity and can reach its
 * form views and state.
 */
public class MyAddress extends AppCompatActivity {

    // Customer instance to hold and manage location details
    public CustomerAddress customer;
    public Context context;                // A general use context object
    public Activity activity;              // A general use activity object
    public Dialog dialog;
    /**
     * Mirrors regionHelper.hasStates for the last selected country; when false, the order button
     * takes the state from the free-text field instead of the spinner.
     */
    public boolean useStateSpinner = true;
    /**
     * currencyRequest is rebuilt for every country change after the first; editCustomerTask is
     * rebuilt on each valid order click.
     */
    public PostJsonTask currencyRequest, editCustomerTask;
    public PostJsonTask.PostResultCallback currencyListener;
    private ArrayList<String> locations = new ArrayList<String>();
    private ArrayList<String> iso2 = new ArrayList<String>();
    private ArrayList<String> iso3 = new ArrayList<String>();
    public AddressRegions regionHelper;

    /**
     * Built from the server's "available_currencies"; its keysByValue turns the spinner's display
     * label back into the currency code stored on customer.
     */
    public LocalizedStrings currencyList;
    private ArrayList<String> currencyValues = new ArrayList<String>();
    private Map<String, String> currencyKeysByValue = new LinkedHashMap<String, String>();
    private Map<String, String> currencyValuesByKey = new LinkedHashMap<String, String>();

    // Spinners for country, currency and state
    public Spinner countrySpinner, currencySpinner, stateSpinner;
    /**
     * True until the first country selection event, which skips the currency request so the
     * currency spinner keeps its existing adapter.
     */
    public boolean firstCountrySelection = true;

    public GetJsonTask customerTask, countriesTask;
    public String lastCountry;
    public Locale locale;
    public ArrayAdapter<String> stateAdapter, countryAdapter;

    public CheckBox billingCountryCheck;
    /**
     * Replaced with a new adapter on every successful currency response.
     */
    public ArrayAdapter currencyAdapter;

    public EditText firstNameField, lastNameField, cityField, addressField, postCodeField, stateField;
    public LinearLayout billingLayout;
    public Button orderButton;

    // Display
    public TextView toggleText;
    /**
     * Toggled by toggleText; false means the optional fields are hidden.
     */
    public boolean showAllFields = false;
    public LinearLayout optionalFields;
    public ScrollView scrollView;

    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_address);

        // Set a toolbar to replace the action bar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The analytics call shares this try block, so a null action bar also skips the screen
        // view hit.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            Tracker mTracker = application.getTracker();
            mTracker.set("&cd", getResources().getString(R.string.title_activity_my_address));
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        } catch(NullPointerException n) {
            n.printStackTrace();
            Crashlytics.logException(n);
        }

        final String selectState = getResources().getString(R.string.select_state);

        final String selectCountry = getResources().getString(R.string.select_state);

        // Assign global context and activity objects on creation
        context = this;
        activity = this;

        // Assign EditTexts
        billingLayout = (LinearLayout) findViewById(R.id.billingLayout);
        firstNameField = (EditText) findViewById(R.id.etFirstName);
        lastNameField = (EditText) findViewById(R.id.etLastName);
        cityField = (EditText) findViewById(R.id.etCity);
        addressField = (EditText) findViewById(R.id.etAddress);
        postCodeField = (EditText) findViewById(R.id.etPostCode);
        stateField = (EditText) findViewById(R.id.etState);
        LinearLayout layout = (LinearLayout) findViewById(R.id.llAll);
        orderButton = (Button) findViewById(R.id.ibOrder);
        countrySpinner = (Spinner) findViewById(R.id.sCountry);
        currencySpinner = (Spinner) findViewById(R.id.sCurrency);
        stateSpinner = (Spinner) findViewById(R.id.sState);
        billingCountryCheck = (CheckBox) findViewById(R.id.cBCountry);

        // Grab the default locale
        locale = Locale.getDefault();

        toggleText = (TextView) findViewById(R.id.tvShow);
        LinearLayout requiredFields = (LinearLayout) findViewById(R.id.requiredFields);
        optionalFields = (LinearLayout) findViewById(R.id.optionalFields);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // Read the default locale's country
        String country = locale.getCountry();

        // Load all available locales
        Locale[] availableLocales = Locale.getAvailableLocales();

        // New task to load the stored customer details
        customerTask = new GetJsonTask(
                AppUtils.buildApiUrl("customer", context),
                "",
                AppUtils.getStoredToken(context),
                null);

        // The load handler gets this activity and is attached before execute starts the request.
        customerTask.callback = new AddressLoadHandler(this);

        // Execute the customerTask
        customerTask.execute();

        // Action listener for the countrySpinner
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The spinner shows display names; regionHelper.getCountryCode converts the chosen
                // name into the code stored on customer.
                String location = parent.getItemAtPosition(pos).toString();
                AppUtils.logDebug("Country Selected: ", location);

                // Action when an item has been selected
                try {
                    // Example: the first event only sets customer.country; choosing another
                    // country later also posts {"billing_country": code} to "currencies" and
                    // replaces the currency list.
                    if (!firstCountrySelection) {
                        // Set data to be sent via JSON
                        JSONObject data = new JSONObject();

                        data.put("billing_country", regionHelper.getCountryCode(location));

                        // New task to grab the list of available currencies
                        currencyRequest = new PostJsonTask(
                                AppUtils.buildApiUrl("currencies", context),
                                data,
                                AppUtils.getStoredToken(context),
                                null);
                        currencyRequest.callback = currencyListener = new PostJsonTask.PostResultCallback() {
                            @Override
                            public void onResult(JSONObject result) throws JSONException {
                                // A response that fails isValidResponse leaves the currency, list
                                // and spinner unchanged.
                                if(ResponseValidator.isValidResponse(result, context, activity)) {
                                    customer.currency = result.getString("currency");
                                    currencyList = new LocalizedStrings(result.getJSONObject("available_currencies"), customer.currency);

                                    currencyAdapter = new ArrayAdapter<String>(context,
                                            R.layout.spinner_item, currencyList.values);

                                    currencySpinner.setAdapter(currencyAdapter);
                                    // selectedValue is the display label matching the server's
                                    // chosen currency, so the spinner lands on that entry.
                                    currencySpinner.setSelection(currencyAdapter.getPosition(currencyList.selectedValue));
                                }
                            }
                        };
                        currencyRequest.execute();
                    }

                    // Set the current customer country
                    firstCountrySelection = false;
                    customer.country = regionHelper.getCountryCode(location);
                    // selectCountry refreshes hasStates, stateValues and selectedState, which the
                    // rest of this handler reads.
                    regionHelper.selectCountry(customer.country);
                    useStateSpinner = regionHelper.hasStates;

                    // Check country for states
                    if (regionHelper.hasStates) {
                        // There are states
                        if(stateSpinner.getVisibility() ==  View.GONE){
                            stateSpinner.setVisibility(View.VISIBLE);
                            stateField.setVisibility(View.GONE);
                        }

                        // Re-initiate the stateAdapter
                        stateAdapter = new ArrayAdapter<String>(context,
                                R.layout.spinner_item, regionHelper.stateValues);

                        stateSpinner.setAdapter(stateAdapter);
                        stateSpinner.setSelection(stateAdapter.getPosition(regionHelper.selectedState));
                        // A real state is saved on customer and mirrored into the text field; the
                        // placeholder label instead clears the state on customer, in its editor
                        // and in the field.
                        if(!regionHelper.selectedState.equals(getResources().getString(R.string.select_country))) {
                            customer.setState(regionHelper.selectedState);
                            stateField.setText(regionHelper.selectedState);
                        } else {
                            // Reset state
                            customer.state = "";
                            customer.editor.putString("state", "");
                            stateField.setText("");
                        }
                    } else {
                        // Switching to a country without states shows the free-text field, which
                        // still holds the previously mirrored state text.
                        if(stateSpinner.getVisibility() ==  View.VISIBLE){
                            stateSpinner.setVisibility(View.GONE);
                            stateField.setVisibility(View.VISIBLE);
                        }
                        // No states to add
                    }
                } catch(JSONException j) {
                    j.printStackTrace();
                    Crashlytics.logException(j);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String state = parent.getItemAtPosition(pos).toString();
                AppUtils.logDebug("State Selected: ", state);
                // stateKeys maps the displayed label to the state key that is saved on customer;
                // the text field mirrors that key so it shows the same value if a later country
                // has no states.
                customer.setState(regionHelper.stateKeys.get(state));
                AppUtils.logDebug("customer state", customer.state);
                stateField.setText(customer.state);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String currency = parent.getItemAtPosition(pos).toString();
                // Converts the chosen display label back into a currency code through
                // currencyList.keysByValue.
                customer.currency = currencyList.keysByValue.get(currency);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Listener for the toggle textview
        toggleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips showAllFields and shows or hides the optional fields, updating the toggle
                // label to offer the opposite view.
                if(showAllFields) {
                    showAllFields = false;
                    toggleText.setText(getResources().getText(R.string.show_all_fields));
                    optionalFields.setVisibility(View.GONE);
                } else {
                    showAllFields = true;
                    toggleText.setText(getResources().getText(R.string.show_required_fields));
                    optionalFields.setVisibility(View.VISIBLE);
                }
            }
        });

        // Clicking on the 'orderButton' validates the fields and saves the customer address
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only first and last name are required; empty city, address or post code still
                // pass.
                if (firstNameField.getText().toString().length() == 0 || lastNameField.getText().toString().length() == 0) {
                    // Build an alert to tell the user to fill in all fields (notably their name)
                    AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
                    alert.setActivity(activity);

                    alert.setText(getResources().getString(R.string.fill_all_fields));
                    alert.duration = 0;

                    // Show the alert
                    alert.build().show();
                } else {
                    // The country confirmation box must be ticked; otherwise an alert is shown and
                    // nothing is sent.
                    if(!billingCountryCheck.isChecked()) {
                        // Build an alert requesting confirmation that the country is correct
                        AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
                        alert.setActivity(activity);

                        // Confirm country selection choice is correct
                        alert.setText(getResources().getString(R.string.confirm_country));
                        alert.duration = -1;

                        // Show the alert
                        alert.build().show();
                    } else {
                        // Fill in the customer with all fields
                        customer.firstName = firstNameField.getText().toString();
                        customer.lastName = lastNameField.getText().toString();
                        customer.city = cityField.getText().toString();
                        customer.address1 = addressField.getText().toString();
                        customer.postCode = postCodeField.getText().toString();

                        // The "" + converts the Editable to a String; with the spinner in use,
                        // customer.state was already set by the spinner listener.
                        if(!useStateSpinner) customer.state = "" + stateField.getText();

                        // Send the updated customer data to the server
                        try {
                            JSONObject data = new JSONObject();

                            // Ensure that a state of 'Select State' is only ever passed as ''
                            if (customer.state == null || customer.state.equals(getResources().getString(R.string.select_state))) {
                                // Reset customer.state to empty
                                customer.state = "";
                                customer.editor.putString("state", "");
                            }

                            // The request body nests the customer JSON under the "customer" key.
                            data.put("customer", customer.toJson());

                            editCustomerTask = new PostJsonTask(
                                    AppUtils.buildApiUrl("edit_customer", context),
                                    data, AppUtils.getStoredToken(context),
                                    new MessageDialog(context));
                            // The finish handler receives this activity, and the task is started
                            // right after the handler is attached.
                            editCustomerTask.callback = new AddressFinishHandler(MyAddress.this);
                            editCustomerTask.execute();
                        } catch(JSONException j) {
                            j.printStackTrace();
                            Crashlytics.logException(j);
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled here, by finishing; every item still reaches the
        // superclass call.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
