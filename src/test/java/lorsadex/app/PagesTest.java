/*
 * Checks screens that only show content. Each static text page must show its string. Send must
 * pick its title, message and icon from its action and status extras. OrderSubscription must load
 * a checkout URL for its product into its WebView and show the WebView once the page finishes.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import apiserver.ApiServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** The text pages, the result page and the subscription checkout page. */
public class PagesTest extends JobTest {

    @Test
    public void textPagesOpenWithTheirText() {
        // The two arrays run in parallel: pages[i] must show texts[i], so both need the same
        // length and order.
        Class<?>[] pages = {About.class, TermsOfService.class, Faq.class, CookiesPolicy.class,
                DataPolicy.class, content.class};
        int[] texts = {R.string.about_text, R.string.tos_text, R.string.faq_text, R.string.cookies_text,
                R.string.data_policy_text, R.string.content_text};
        for (int i = 0; i < pages.length; i++) {
            // The cast is unchecked, but every entry is an Activity subclass, which is what launch
            // needs.
            @SuppressWarnings("unchecked")
            Activity page = launch((Class<Activity>) pages[i]);
            assertTrue(pages[i].getSimpleName(), Shown.has(page, texts[i]));
        }
    }

    @Test
    public void sendShowsTheTitleAndMessageOfItsActionAndStatus() {
        Send paid = launch(Send.class, new Intent(context, Send.class)
                .putExtra("action", "subscription").putExtra("status", true));
        assertEquals(context.getString(R.string.title_send_subscription_success), paid.titleView.getText().toString());
        assertEquals(context.getString(R.string.message_send_subscription_success), paid.messageView.getText().toString());
        // The icon is told apart by the drawable resource it was created from: tick for success,
        // cross for failure.
        assertEquals(R.drawable.tick, shadowOf(paid.tickView.getDrawable()).getCreatedFromResId());
        Send failed = launch(Send.class, new Intent(context, Send.class)
                .putExtra("action", "master_order").putExtra("status", false));
        assertEquals(context.getString(R.string.title_send_master_order_failed), failed.titleView.getText().toString());
        assertEquals(context.getString(R.string.message_send_master_order_failed), failed.messageView.getText().toString());
        assertEquals(R.drawable.cross, shadowOf(failed.tickView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void orderSubscriptionOpensItsCheckoutPage() throws Exception {
        signIn("kim");
        OrderSubscription order = launch(OrderSubscription.class,
                new Intent(context, OrderSubscription.class).putExtra("product_url", ""));
        ShadowWebView web = shadowOf(order.webView);
        String url = web.getLastLoadedUrl();
        assertTrue(url.startsWith(ApiServer.BASE_URL + "/checkout/?add-to-cart=2167&variation_id=2174"));
        // Finishing the page must show the WebView and hide the pbMastering progress bar.
        web.getWebViewClient().onPageFinished(order.webView, url);
        assertEquals(View.VISIBLE, order.webView.getVisibility());
        assertEquals(View.GONE, order.findViewById(R.id.pbMastering).getVisibility());
    }
}
