/*
 * Receives the get-subscription JSON that AccountFragment's GetJsonTask fetches. After
 * ResponseValidator accepts it, any user_subscription object is loaded into the fragment's shared
 * subscription, and the plan views are then redrawn.
 */
package app.account;

import org.json.JSONException;
import org.json.JSONObject;

import app.billing.GetJsonTask;
import app.billing.UserSubscription;

public class SubscriptionResponseHandler implements GetJsonTask.ResultCallback {
    public final AccountFragment fragment;

    public SubscriptionResponseHandler(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(JSONObject result) throws JSONException {
        if (ResponseValidator.isValidResponse(result, fragment.context, fragment.activity)) {
            // get subscription data from response if it exists
            if (result.has("user_subscription")) {
                JSONObject jsonSubscription = result.getJSONObject("user_subscription");
                if (fragment.subscription != null) {
                    fragment.subscription.loadFromJson(jsonSubscription);
                } else {
                    fragment.subscription = new UserSubscription(jsonSubscription, fragment.context);
                }
            }
            // This runs even when the key is absent, so the fragment redraws its kept data marked
            // as freshly updated.
            fragment.refreshPlan(true);
        }
    }
}
