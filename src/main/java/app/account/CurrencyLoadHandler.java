/*
 * Completes the MyAddress screen once the countries reply arrives. It builds the currency list and
 * the country and state choices from the reply, binds them to spinners preselected with the
 * customer's saved values, reveals the form and dismisses the loading dialog. It reads
 * address.customer, so it must run only after AddressLoadHandler has stored the customer. The
 * state input is either a spinner or a free-text field, chosen by regionHelper.hasStates.
 */
package app.account;

import android.view.View;
import android.widget.ArrayAdapter;

import app.billing.AddressRegions;
import app.billing.GetJsonTask;
import app.billing.LocalizedStrings;

import lorsadex.app.MyAddress;
import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyLoadHandler implements GetJsonTask.ResultCallback {

    public final MyAddress address;

    public CurrencyLoadHandler(MyAddress address) {
        this.address = address;
    }

    @Override
    public void onResult(JSONObject data) throws JSONException {

        if(!ResponseValidator.isValidResponse(data, address.context, address.activity))
            return;

        // Set localized Strings Helper
        address.currencyList = new LocalizedStrings(
                data.getJSONObject("available_currencies"), address.customer.currency);

        // Setup Currency Spinner
        address.currencyAdapter = new ArrayAdapter<>(address.context, R.layout.spinner_item, address.currencyList.values);
        address.currencySpinner.setAdapter(address.currencyAdapter);
        // The preselection is found by looking up selectedValue's index in the adapter built from
        // the same values list.
        address.currencySpinner.setSelection(address.currencyAdapter.getPosition(address.currencyList.selectedValue));

        address.regionHelper = new AddressRegions(address.context, data, address.customer.country, address.customer.state);
        // Show controls
        address.scrollView.setVisibility(View.VISIBLE);
        address.orderButton.setVisibility(View.VISIBLE);
        // Fill out controls
        address.countryAdapter = new ArrayAdapter<>(address.context, R.layout.spinner_item, address.regionHelper.countryValues);
        address.countrySpinner.setAdapter(address.countryAdapter);
        address.countrySpinner.setSelection(address.countryAdapter.getPosition(address.regionHelper.selectedCountry));
        // useStateSpinner records which of the two state inputs is in use, matching the branch
        // below.
        address.useStateSpinner = address.regionHelper.hasStates;

        if (address.regionHelper.hasStates) {
            address.stateAdapter = new ArrayAdapter<>(address.context, R.layout.spinner_item, address.regionHelper.stateValues);
            address.stateSpinner.setAdapter(address.stateAdapter);
            address.stateSpinner.setSelection(address.stateAdapter.getPosition(address.regionHelper.selectedState));

            address.stateSpinner.setVisibility(View.VISIBLE);
            // Only one state input is visible at a time: the spinner when states exist, otherwise
            // the text field.
            address.stateField.setVisibility(View.GONE);
            address.billingLayout.setVisibility(View.VISIBLE);
        } else {
            // Remove state views
            address.stateField.setVisibility(View.VISIBLE);
            address.stateSpinner.setVisibility(View.GONE);
        }

        // Dismiss dialog window
        if(address.dialog != null && address.dialog.isShowing()) {
            // Reached only when a dialog exists and is still showing; dismissal comes after every
            // control has been filled.
            address.dialog.dismiss();
        }
    }
}
