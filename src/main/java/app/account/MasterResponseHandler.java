package app.account;

import app.billing.PostJsonTask;
import c.d.a.a.e.l.s.a_2;
import c.f.a.b_2;
import lorsadex.app.Preview;
import lorsadex.app.R;
import model.OrderSummary;

import org.json.JSONException;
import org.json.JSONObject;

public class MasterResponseHandler implements PostJsonTask.PostResultCallback {
    public final Preview preview;

    public MasterResponseHandler(Preview activity) {
        preview = activity;
    }

    @Override
    public void onResult(JSONObject result) throws JSONException {
        boolean valid = a_2.a(result, preview.context, preview.hostActivity);

        // On failure, dismiss the progress dialog if it is showing, then show a generic error and
        // stop.
        if (!valid) {
            if (preview.progressDialog.isShowing()) {
                preview.progressDialog.dismiss();
            }

            b_2.a_2 alert = b_2.a();
            alert.a(preview.hostActivity);
            alert.a(preview.getResources().getString(R.string.something_went_wrong));
            alert.c_4 = 0;
            alert.c().g();
            return;
        }

        // A missing "master" object throws a JSONException to the caller.
        preview.masterInfo = new OrderSummary(preview.context, result.getJSONObject("master"));
        preview.progressDialog.messageView.setText(preview.getResources().getString(R.string.buffering));

        // Round the price to one decimal place
        double price = preview.masterInfo.info.price;
        double scale = (int) Math.pow(10.0, 1);
        // With a scale of 10, a price of 12.345 becomes 123.45, rounds to 123, and gives 12.3.
        double rounded = Math.round(price * scale) / scale;
        // This shows Java's double text, so a whole price appears as "12.0".
        preview.settings.priceLabel.setText("" + rounded);
        preview.settings.price = rounded;

        preview.showPending = true;

        String originalUrl = preview.masterInfo.urls.originalUrl();
        String masteredUrl = preview.masterInfo.urls.masteredUrl();

        preview.prepareTracks(originalUrl, masteredUrl, preview.originalPlayer, preview.masteredPlayer);

        // A value of 0 means the next toggle switches to the mastered track, which matches the
        // "off" icon set below.
        preview.retryCount = 0;
        preview.needsPriceFetch = true;
        preview.sendFab.setImageDrawable(preview.getResources().getDrawable(R.drawable.send));
        preview.powerFab.setImageDrawable(preview.getResources().getDrawable(R.drawable.off));
    }
}
