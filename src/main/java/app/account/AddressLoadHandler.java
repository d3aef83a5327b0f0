/*
 * Fills the MyAddress form from the customer object of a GET reply, then starts the countries
 * request, whose result CurrencyLoadHandler handles. The customer must be stored on address before
 * that second request is sent, because its handler reads the customer's currency, country and
 * state.
 */
package app.account;

import app.billing.CustomerAddress;
import app.billing.GetJsonTask;

import lorsadex.app.MyAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressLoadHandler implements GetJsonTask.ResultCallback {

    public final MyAddress address;

    public AddressLoadHandler(MyAddress instance) {
        this.address = instance;
    }

    @Override
    public void onResult(JSONObject data) throws JSONException {
        if(!ResponseValidator.isValidResponse(data, address.context, address.activity))
            return;

        // getJSONObject throws a JSONException when the reply has no "customer" object, ending the
        // method before any field is filled or countries are requested.
        address.customer = new CustomerAddress(data.getJSONObject("customer"), address.context);
        // Fill out fields if there was data
        if(address.customer.firstName.length() > 0)
            address.firstNameField.setText(address.customer.firstName);
        // Each field is written only when its stored value is non-empty, so an empty value leaves
        // the field's current text in place.
        if(address.customer.lastName.length() > 0)
            address.lastNameField.setText(address.customer.lastName);
        // Country has no text field here; it is kept in lastCountry instead.
        if(address.customer.country.length() > 0)
            address.lastCountry = address.customer.country;
        if(address.customer.city.length() > 0)
            address.cityField.setText(address.customer.city);
        if(address.customer.address1.length() > 0)
            address.addressField.setText(address.customer.address1);
        if(address.customer.postCode.length() > 0)
            address.postCodeField.setText(address.customer.postCode);
        if(address.customer.state.length() > 0)
            address.stateField.setText(address.customer.state);

        // Load the countries list
        address.countriesTask = new GetJsonTask(AppUtils.buildApiUrl("countries", address.context), "",
                AppUtils.getStoredToken(address.context), null);
        // The callback is set before execute so that the countries result is routed to
        // CurrencyLoadHandler.
        address.countriesTask.callback = new CurrencyLoadHandler(address);
        address.countriesTask.execute();
    }
}
