/*
 * Checks the billing address screen. It loads the customer, switches between a state list and a
 * typed state field by country, and follows the currency. It refuses to save until all fields are
 * filled and the country is confirmed, then saves. choose selects a country by its label and waits
 * until both the spinner and regionHelper agree. Only then do the state views and currency reflect
 * the choice. Saved values are read back from ApiServer's customer record or from the last
 * edit_customer body.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;

import android.view.View;

import apiserver.ApiServer;

import org.json.JSONObject;
import org.junit.Test;

/** The billing address screen. */
public class MyAddressJobTest extends JobTest {

    private static void choose(MyAddress address, String country) {
        // Selection goes by the adapter's position for the label, so the label must match an
        // adapter entry exactly.
        address.countrySpinner.setSelection(address.countryAdapter.getPosition(country));
        // The spinner shows the choice before regionHelper has handled it, so both are checked.
        waitFor(() -> country.equals(address.countrySpinner.getSelectedItem())
                && address.regionHelper.selectedCountry.equals(country));
    }

    @Test
    public void loadsSwitchesStateFieldRefusesAndSaves() throws Exception {
        signIn("gus");
        MyAddress address = launch(MyAddress.class);
        // regionHelper is null until the screen has loaded, so nothing is checked before that.
        waitFor(() -> address.regionHelper != null);
        assertEquals("gus", address.firstNameField.getText().toString());
        // No country stored yet: the US with its states, and the customer's own currency.
        assertEquals("United States (US)", address.countrySpinner.getSelectedItem());
        assertEquals("Euro (€)", address.currencySpinner.getSelectedItem());
        assertEquals(View.VISIBLE, address.stateSpinner.getVisibility());
        assertEquals(View.GONE, address.stateField.getVisibility());

        choose(address, "United Kingdom (UK)");
        assertEquals(View.GONE, address.stateSpinner.getVisibility());
        assertEquals(View.VISIBLE, address.stateField.getVisibility());
        choose(address, "Canada");
        // Picking Canada also changes the currency; this waits for that change.
        waitFor(() -> "Canadian dollar ($)".equals(address.currencySpinner.getSelectedItem()));
        assertEquals(View.VISIBLE, address.stateSpinner.getVisibility());
        address.stateSpinner.setSelection(address.stateAdapter.getPosition("Quebec"));
        // The saved state is the region code for the chosen name: Quebec becomes QC.
        waitFor(() -> "QC".equals(address.customer.state));

        // The first click fails for the empty last name; the second fails because the country
        // check box is unchecked; neither sends edit_customer.
        address.orderButton.performClick();
        waitFor(() -> Shown.has(address, R.string.fill_all_fields));
        address.lastNameField.setText("Hale");
        address.orderButton.performClick();
        waitFor(() -> Shown.has(address, R.string.confirm_country));
        assertEquals(0, ApiServer.requestCount("edit_customer"));

        address.billingCountryCheck.setChecked(true);
        address.orderButton.performClick();
        // The screen finishes once the save has gone through, so the server record is read after
        // that.
        waitFor(address::isFinishing);
        JSONObject saved = ApiServer.state().customer("gus");
        assertEquals("Hale", saved.getJSONObject("billing_address").getString("billing_last_name"));
        // Country and currency are saved as codes: CA and CAD for the Canada chosen above.
        assertEquals("CA", saved.getJSONObject("billing_address").getString("billing_country"));
        assertEquals("QC", saved.getJSONObject("billing_address").getString("billing_state"));
        assertEquals("CAD", saved.getString("currency"));
    }

    @Test
    public void typedStateIsSavedForACountryWithoutStates() throws Exception {
        signIn("gus");
        MyAddress address = launch(MyAddress.class);
        waitFor(() -> address.regionHelper != null);
        choose(address, "United Kingdom (UK)");
        address.stateField.setText("West Yorkshire");
        address.lastNameField.setText("Hale");
        address.billingCountryCheck.setChecked(true);
        address.orderButton.performClick();
        waitFor(address::isFinishing);
        // A typed state is sent as-is under customer.billing_address.state in the request body.
        assertEquals("West Yorkshire", ApiServer.lastBody("edit_customer").getJSONObject("customer")
                .getJSONObject("billing_address").getString("state"));
    }
}
