/*
 * Watches the payment WebView's navigation for an order. When a page whose URL contains paypal.com
 * finishes loading, it dismisses the progress dialog and shows the web view in place of the order
 * form. A URL containing order-received starts completeOrder, and the shared completionStarted
 * flag, once set, keeps either callback from starting it again. A URL containing cancel_order=true
 * opens Send with a failed status and finishes the order activity. Every callback logs the URL
 * through the order, then defers to WebViewClient's default behaviour.
 */
package app.account;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import lorsadex.app.Order;
import lorsadex.app.R;
import lorsadex.app.Send;

public class OrderWebViewClient extends WebViewClient {
    public final Order.PaymentWebView paymentWebView;

    public OrderWebViewClient(Order.PaymentWebView paymentWebView) {
        super();

        this.paymentWebView = paymentWebView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        paymentWebView.order.logFrom("ON PAGE FINISHED: " + url);

        // The check is a substring match, so any URL that contains paypal.com anywhere, including
        // in its query, counts.
        if (url.contains("paypal.com")) {
            Dialog dialog = paymentWebView.order.progressDialog;

            // progressDialog can be null here, so it is checked before isShowing is called.
            if (dialog != null) {
                if (dialog.isShowing()) {
                    paymentWebView.order.progressDialog.dismiss();
                }
            }

            paymentWebView.order.webView.setVisibility(View.VISIBLE);
            paymentWebView.order.scrollView.setVisibility(View.GONE);
            paymentWebView.order.orderButton.setVisibility(View.GONE);
            paymentWebView.order.logFrom("Showing PayPal");
        }

        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        paymentWebView.order.logFrom("ON PAGE STARTED: " + url);

        // The same order-received URL can reach both this callback and shouldInterceptRequest. The
        // completionStarted flag keeps completeOrder from running twice here.
        if (url.contains("order-received")) {
            if (!paymentWebView.order.completionStarted) {
                paymentWebView.order.completionStarted = true;
                paymentWebView.order.completeOrder();
            }
        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
        // shouldInterceptRequest is called for every resource request, not only page loads, so
        // this can see the order-received URL before onPageStarted does.
        if (url.contains("order-received")) {
            if (!paymentWebView.order.completionStarted) {
                paymentWebView.order.completionStarted = true;
                paymentWebView.order.completeOrder();
            }
        } else if (url.contains("cancel_order=true")) {
            //return to send with failed status
            paymentWebView.order.logFrom("st failed send intent");

            Intent send = new Intent(paymentWebView.order, Send.class);
            // The false status marks the payment as failed, and the action tells Send whether this
            // was a subscription or a one-off master order.
            send.putExtra("status", false);

            if (paymentWebView.order.isSubscription) {
                send.putExtra("action", "subscription");
            } else {
                send.putExtra("action", "master_order");
            }

            paymentWebView.order.activity.startActivity(send);
            paymentWebView.order.activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // Finishing the order activity removes it from the back stack, so going back does not
            // return to the payment page.
            paymentWebView.order.activity.finish();
        }

        paymentWebView.order.logFrom("SHOULD INTERCEPT URL: " + url);

        // The default result is null, which lets the WebView load the request normally after the
        // checks above.
        return super.shouldInterceptRequest(view, url);
    }
}
