/*
 * Shows a fixed checkout page in a WebView and keeps all navigation inside it. onCreate builds
 * checkoutUrl. onCreate, onRestart, onResume and onActivityResult each call initWebView and then
 * setupWebViewClient, which reloads the page every time. The client only logs two URL patterns and
 * reveals the WebView once a page finishes loading.
 */
package lorsadex.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class OrderSubscription extends AppCompatActivity {

    public WebView webView;
    public String productUrl;
    public String checkoutUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_subscription);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // The launching intent must carry extras. product_url is stored in productUrl, while the
        // page that loads is always checkoutUrl.
        productUrl = intent.getExtras().getString("product_url");
        // Resources are only available once the activity is attached
        checkoutUrl = getResources().getString(R.string.app_url) + "/checkout/?add-to-cart=2167&variation_id=2174&attribute_pa_subscription-type=pro&attribute_pa_renewal-period=year&android=true";
        initWebView();
        setupWebViewClient();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first launch this runs right after onCreate, so the checkout page is requested twice.
        // Coming back to the screen also reloads it, which drops any page the user had navigated
        // to.
        initWebView();
        setupWebViewClient();

    }

    @Override
    public void onRestart() {
        super.onRestart();
        initWebView();
        setupWebViewClient();

    }

    public final void initWebView() {
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl(checkoutUrl);
    }

    /**
     * Must run after initWebView, which assigns webView.
     */
    public final void setupWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.contains(getResources().getString(R.string.app_url) + "/checkout/order-received/")) {
                    logDebug(OrderSubscription.this, "st new intent actioned");
                }
                if (url.contains("https://www.paypal.com")) {
                    logDebug(OrderSubscription.this, "Paypal actioned");
                }
                // Every URL, including the two logged ones, loads in this same WebView. Returning
                // true stops the system from handling the URL elsewhere.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress bar is hidden after any page finishes, not only the first.
                findViewById(R.id.pbMastering).setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                logDebug(OrderSubscription.this, "Dialog dismiss actioned");
                super.onPageFinished(view, url);
            }

        });
    }

    /**
     * The activity argument is ignored, and the text is logged at debug level under the tag MyApp.
     */
    public static void logDebug(OrderSubscription orderSubscription, String text) {
        Log.d("MyApp", "MediaPlayer######" + text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // webView is cleared and looked up again, so the checkout page reloads whenever a result
        // comes back.
        webView = null;
        initWebView();
        setupWebViewClient();

    }
}
