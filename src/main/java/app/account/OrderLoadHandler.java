/*
 * Fills the Order screen from the customer object of a GET reply, writing each non-empty value
 * into both its summary label and its edit field, and hiding the city and address labels when
 * those values are empty. When first name, last name and country are all present, the billing data
 * counts as complete and the cart is loaded. Otherwise the screen gets the billing address title
 * and the countries are loaded.
 */
package app.account;

import android.view.View;

import app.billing.CustomerAddress;
import app.billing.GetJsonTask;

import lorsadex.app.Order;
import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;

public class OrderLoadHandler implements GetJsonTask.ResultCallback {

    public final Order order;

    public OrderLoadHandler(Order instance) {
        this.order = instance;
    }

    @Override
    public void onResult(JSONObject data) throws JSONException {

        if(!ResponseValidator.isValidResponse(data, order.context, order.activity))
            return;

        // Store order information as customerInfo
        order.customerInfo = new CustomerAddress(data.getJSONObject("customer"), order.context);
        // Pre-fill variables with data (or just make labels)
        if (order.customerInfo.firstName.length() > 0) {
            // customerInfo stays on order, where later handlers such as OrderPaidHandler read it
            // again.
            order.firstNameLabel.setText(order.customerInfo.firstName);
            order.firstNameInput.setText(order.customerInfo.firstName);

        }
        if (order.customerInfo.lastName.length() > 0) {
            order.lastNameLabel.setText(order.customerInfo.lastName);
            order.lastNameInput.setText(order.customerInfo.lastName);

        }
        if (order.customerInfo.country.length() > 0) {
            order.countryLabel.setText(order.customerInfo.country);
            // Country has no input field here; its value also goes to countryCode.
            order.countryCode = order.customerInfo.country;

        }
        if (order.customerInfo.city.length() > 0) {
            order.cityLabel.setText(order.customerInfo.city);
            order.cityInput.setText(order.customerInfo.city);

        } else {
            order.cityLabel.setVisibility(View.GONE);
        }

        if (order.customerInfo.address1.length() > 0) {
            order.addressLabel.setText(order.customerInfo.address1);
            order.addressInput.setText(order.customerInfo.address1);
        } else {
            order.addressLabel.setVisibility(View.GONE);
        }

        // An empty postcode hides the label unless both address and city are set; for example
        // address set and city empty hides it, while with both set it stays visible but gets no
        // new text.
        if (order.customerInfo.postCode.length() > 0) {
            order.postCodeLabel.setText(order.customerInfo.postCode);
            order.postCodeInput.setText(order.customerInfo.postCode);
        } else if (order.customerInfo.address1.length() == 0 || order.customerInfo.city.length() == 0) {
            // Both address and city are needed to show postcode
            order.postCodeLabel.setVisibility(View.GONE);
        } else {
            order.postCodeLabel.setVisibility(View.VISIBLE);
        }

        if (order.customerInfo.state.length() > 0) {
            // State goes only to the input; there is no state label.
            order.stateInput.setText(order.customerInfo.state);
        }

        if ((order.customerInfo.firstName.length() > 0) &&
                (order.customerInfo.lastName.length() > 0) &&
                (order.customerInfo.country.length() > 0)) {
            // we have a complete set of info for the order
            order.orderButton.setText(order.getResources().getString(R.string.proceed_to_paypal));
            // Set vars and options
            try {
                // Only this branch guards the title update against a NullPointerException, logging
                // it to Crashlytics and carrying on to loadCart.
                order.toolbarTitle.setText(order.getResources().getString(R.string.order));
            } catch (NullPointerException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            order.loadCart();
        } else {
            // With incomplete info the same screen becomes the billing address form, and
            // loadCountries is called instead of loadCart.
            order.toolbarTitle.setText(order.getResources().getString(R.string.billing_address));
            order.loadCountries();
        }
    }
}
