/*
 * Callback for the address POST: when ResponseValidator accepts the reply it closes the MyAddress
 * activity with a fade transition, and an invalid reply keeps the activity open.
 */
package app.account;

import app.billing.PostJsonTask;

import lorsadex.app.MyAddress;
import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressFinishHandler implements PostJsonTask.PostResultCallback {

    public final MyAddress address;

    public AddressFinishHandler(MyAddress instance) {
        this.address = instance;
    }

    @Override
    public void onResult(final JSONObject data) throws JSONException {

        if(ResponseValidator.isValidResponse(data, address.context, address.activity)) {
            address.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            address.finish(); // close this activity
        }
    }
}
