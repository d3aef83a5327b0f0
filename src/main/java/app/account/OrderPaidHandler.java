/*
 * Runs after the billing address POST succeeds. It switches the Order screen from the address form
 * to the filled billing summary, then loads the cart and shows a saved alert. The labels come from
 * order.customerInfo, which must already be set, for example by OrderLoadHandler; the reply data
 * is only validated and not read.
 */
package app.account;

import android.view.View;

import app.billing.PostJsonTask;

import lorsadex.app.Order;
import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.alerts.dialog.AlertDialogBuilder;

public class OrderPaidHandler implements PostJsonTask.PostResultCallback {

    public final Order order;

    public OrderPaidHandler(Order instance) {
        this.order = instance;
    }

    @Override
    public void onResult(JSONObject data) throws JSONException {

        if(!ResponseValidator.isValidResponse(data, order.context, order.activity))
            return;

        // Set vars and options
        try {
            order.toolbarTitle.setText(order.getResources().getString(R.string.order));
        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // customerInfo is not updated from the reply, so labels show the values it held before the
        // POST.
        if(order.customerInfo.firstName.length() > 0) {
            order.firstNameLabel.setText(order.customerInfo.firstName);
        }

        if(order.customerInfo.lastName.length() > 0) {
            order.lastNameLabel.setText(order.customerInfo.lastName);
        }

        if(order.customerInfo.country.length() > 0) {
            order.countryLabel.setText(order.customerInfo.country);
        }

        // Set current address into the address Labels if they exist
        if(order.customerInfo.city.length() > 0) {
            // Visibility is set in both branches, so a label hidden earlier appears again once its
            // value is non-empty.
            order.cityLabel.setText(order.customerInfo.city);
            order.cityLabel.setVisibility(View.VISIBLE);
        } else {
            order.cityLabel.setVisibility(View.GONE);
        }

        if(order.customerInfo.address1.length() > 0) {
            order.addressLabel.setText(order.customerInfo.address1);
            order.addressLabel.setVisibility(View.VISIBLE);
        } else {
            order.addressLabel.setVisibility(View.GONE);
        }

        // Postcode shows only when both address and city are set, and then even if postCode itself
        // is empty.
        if(order.customerInfo.address1.length() == 0 || order.customerInfo.city.length() == 0) {
            // Both address and city are needed to show postcode
            order.postCodeLabel.setVisibility(View.GONE);
        } else {
            order.postCodeLabel.setText(order.customerInfo.postCode);
            order.postCodeLabel.setVisibility(View.VISIBLE);
        }

        // Show necessary controls
        order.billingFilled.setVisibility(View.VISIBLE);
        order.orderAmount.setVisibility(View.VISIBLE);
        order.couponLabel.setVisibility(View.VISIBLE);
        order.billingLayout.setVisibility(View.GONE);
        order.termsCheckBox.setVisibility(View.VISIBLE);
        order.orderButton.setText(order.getResources().getString(R.string.proceed_to_paypal));

        order.loadCart();

        // The alert is built and shown after loadCart has been called.
        AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
        alert.setActivity(order.activity);
        alert.setBackgroundColor(order.getResources().getColor(R.color.colorPrimary_80));
        alert.setText(order.getResources().getString(R.string.saved));
        alert.duration = -1;
        alert.build().show();
    }
}
