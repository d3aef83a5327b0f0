/*
 * Checks that MySubscriptions shows its empty view with no subscription, and a single filled row
 * with its product, status and total once the server has one.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import apiserver.ApiServer;

import org.junit.Test;

/** The subscriptions list, or its empty text. */
public class MySubscriptionsJobTest extends JobTest {

    @Test
    public void showsTheEmptyTextThenTheSubscription() {
        signIn("joe");
        MySubscriptions none = launch(MySubscriptions.class);
        waitFor(() -> none.emptyView.getVisibility() == View.VISIBLE);

        // The first screen has already loaded, so a new one is launched to fetch the added
        // subscription.
        ApiServer.state().setSubscription("joe", "studio", "year");
        MySubscriptions one = launch(MySubscriptions.class);
        waitFor(() -> one.listView.getChildCount() == 1);
        View row = one.listView.getChildAt(0);
        assertEquals("Studio | Year", ((TextView) row.findViewById(R.id.tvProduct)).getText().toString());
        assertEquals("active", ((TextView) row.findViewById(R.id.status)).getText().toString());
        // The total is shown as the amount followed by the euro sign.
        assertEquals("399.90€", ((TextView) row.findViewById(R.id.total)).getText().toString());
        assertEquals(View.GONE, one.emptyView.getVisibility());
    }
}
