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
    public final Order.PaymentWebView listener;

    public OrderWebViewClient(Order.PaymentWebView listener) {
        super();

        this.listener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        listener.order.logFrom("ON PAGE FINISHED: " + url);

        // This is a substring match on the whole URL, so a query string that contains "paypal.com"
        // also triggers it.
        if (url.contains("paypal.com")) {
            Dialog dialog = listener.order.progressDialog;

            // The progress dialog may never have been created.
            if (dialog != null) {
                if (dialog.isShowing()) {
                    listener.order.progressDialog.dismiss();
                }
            }

            listener.order.webView.setVisibility(View.VISIBLE);
            listener.order.scrollView.setVisibility(View.GONE);
            listener.order.orderButton.setVisibility(View.GONE);
            listener.order.logFrom("Showing PayPal");
        }

        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        listener.order.logFrom("ON PAGE STARTED: " + url);

        // The same order-received URL can reach both this callback and shouldInterceptRequest. The
        // loading flag keeps completeOrder from running twice here.
        if (url.contains("order-received")) {
            if (!listener.order.loading) {
                listener.order.loading = true;
                listener.order.completeOrder();
            }
        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
        // WebView calls this for every request, including subresources, and not on the UI thread.
        if (url.contains("order-received")) {
            if (!listener.order.loading) {
                listener.order.loading = true;
                listener.order.completeOrder();
            }
        } else if (url.contains("cancel_order=true")) {
            //return to send with failed status
            listener.order.logFrom("st failed send intent");

            Intent send = new Intent(listener.order, Send.class);
            // Send receives a false status plus the action, which is subscription or master_order.
            send.putExtra("status", false);

            if (listener.order.isSubscription) {
                send.putExtra("action", "subscription");
            } else {
                send.putExtra("action", "master_order");
            }

            listener.order.activity.startActivity(send);
            listener.order.activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            listener.order.activity.finish();
        }

        listener.order.logFrom("SHOULD INTERCEPT URL: " + url);

        // No response is ever substituted, so every request still loads normally.
        return super.shouldInterceptRequest(view, url);
    }
}
