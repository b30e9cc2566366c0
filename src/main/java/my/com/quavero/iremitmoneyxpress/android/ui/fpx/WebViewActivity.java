/*
 * Shows a payment page in a WebView and, when the user presses Back, asks the server for the
 * outcome of that payment. onCreate copies the transaction details from the launching Intent, and
 * the user id from Prefs, into fields. Those fields are read later by whichever background task
 * onBackPressed starts. Each task calls ArmasterBLL off the main thread. On the main thread it
 * then shows a success or failure Toast and returns to MainMenuActivity, clearing the activities
 * above it.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.fpx;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.stad.android.common.util.Util;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;
import my.com.quavero.iremitmoneyxpress.android.ui.menu.MainMenuActivity;

public class WebViewActivity extends AppCompatActivity {

    private WebView _webView;

    /**
     * The "html" extra is handed to loadUrl, so its content is loaded as a URL, not rendered as
     * markup.
     */
    private String _html = "";
    /**
     * These transaction extras are passed unchanged, in this order, to both ArmasterBLL status
     * calls; getStringExtra returns null for a missing key, which replaces the "" default.
     */
    private String _transId = "";
    private String _orderNo = "";
    private String _transTime = "";
    private String _amount = "";
    private String _currency = "";
    private String _bankId = "";
    private String _productDesc = "";
    /**
     * Read from Prefs rather than the Intent and sent as the first argument of each status query.
     */
    private String _userId = "";
    /**
     * Decides which query Back starts and which Toast text the send-money task shows.
     */
    private String _action = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_webview);

        this._webView = (WebView)this.findViewById(R.id.webView);
        this._webView.getSettings().setJavaScriptEnabled(true);
        this._webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE makes the page come from the network on every load instead of a stored
        // copy.
        this._webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        this._userId = Prefs.getUserUid(this);

        Intent intent = this.getIntent();
        this._action = intent.getStringExtra("action");
        this._html = intent.getStringExtra("html");
        this._transId = intent.getStringExtra("transId");
        this._orderNo = intent.getStringExtra("orderNo");
        this._transTime = intent.getStringExtra("transTime");
        this._amount = intent.getStringExtra("amount");
        this._currency = intent.getStringExtra("currency");
        this._bankId = intent.getStringExtra("bankId");
        this._productDesc = intent.getStringExtra("productDesc");

        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to an external browser.
        this._webView.setWebViewClient(new WebViewClient());
        this._webView.setWebChromeClient(new WebChromeClient());
        this._webView.loadUrl(this._html);
    }

    @Override
    public void onBackPressed() {

        // Without a company sign-in no status can be asked for, so Back just leaves. Otherwise
        // only the exact, case-sensitive "Topup Subscriber" selects the top-up query. Any other
        // action, including null, uses the send-money query.
        if (Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            // Default Back handling finishes the activity with no status check.
            super.onBackPressed();
        } else if ("Topup Subscriber".equals(this._action)) {
            // The other two branches skip super.onBackPressed, so the screen stays open until the
            // started task itself calls finish.
            this.getTopupSubscriberFPXStatus();
        } else {
            this.getSendMoneyFPXStatus();
        }
    }

    /**
     * Repeats the CaUid check so a direct call without it does nothing; each call starts a fresh
     * task, so pressing Back twice sends two queries.
     */
    public void getTopupSubscriberFPXStatus() {

        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            GetTopupSubscriberFPXStatusTask getTopupSubscriberFPXStatusTask = new GetTopupSubscriberFPXStatusTask();
            getTopupSubscriberFPXStatusTask.execute();
        }
    }

    public void getSendMoneyFPXStatus() {

        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            GetSendMoneyFPXStatusTask getSendMoneyFPXStatusTask = new GetSendMoneyFPXStatusTask();
            getSendMoneyFPXStatusTask.execute();
        }
    }

    /**
     * Runs the send-money status query; doInBackground reads the activity's fields directly, and
     * onPostExecute runs on the main thread, where Toasts and navigation are allowed.
     */
    private class GetSendMoneyFPXStatusTask extends AsyncTask<String, Integer, String> {

        /**
         * Set only when the background call throws; result is then null and onPostExecute reports
         * this exception instead.
         */
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            String result = null;

            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(WebViewActivity.this);

                result = armasterBLL.getSendMoneyFPXStatus(_userId, _transId, _orderNo, _transTime, _amount, _currency, _bankId, _productDesc);

            } catch (Exception e) {
                this._exception = e;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {

            final Context context = WebViewActivity.this;

            if (this._exception != null) {
                // exception
                Common.handleException(context, this._exception);
            } else {
                if (!isCancelled()) {

                    // A null result with no exception shows nothing and leaves the activity open.
                    if (result != null) {

                        // The reply is trimmed and upper-cased first, so " success " counts as
                        // success; any other non-null text is treated as failure.
                        if ("SUCCESS".equals(result.toUpperCase().trim())) {

                            // Although Back routes "Topup Subscriber" to the other task, this one
                            // handles it too; an action other than the two listed shows no Toast
                            // but still navigates.
                            if ("Topup Subscriber".equals(_action)) {
                                Toast.makeText(context, R.string.topupSuccess, Toast.LENGTH_LONG).show();
                            } else if ("Remittance".equals(_action)) {
                                Toast.makeText(context, R.string.sendMoneySuccess, Toast.LENGTH_LONG).show();
                            }
                            finish();
                            // CLEAR_TOP with SINGLE_TOP brings an existing MainMenuActivity
                            // forward and removes the activities above it, rather than stacking a
                            // new copy.
                            startActivity(new Intent(WebViewActivity.this, MainMenuActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP));

                        } else {

                            if ("Topup Subscriber".equals(_action)) {
                                Toast.makeText(context, R.string.topupFail, Toast.LENGTH_LONG).show();
                            } else if ("Remittance".equals(_action)) {
                                Toast.makeText(context, R.string.sendMoneyFail, Toast.LENGTH_LONG).show();
                            }
                            finish();
                            startActivity(new Intent(WebViewActivity.this, MainMenuActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the send-money task but calls the top-up query and always shows the top-up messages,
     * whatever _action holds.
     */
    private class GetTopupSubscriberFPXStatusTask extends AsyncTask<String, Integer, String> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            String result = null;

            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(WebViewActivity.this);

                result = armasterBLL.getTopupSubscriberFPXStatus(_userId, _transId, _orderNo, _transTime, _amount, _currency, _bankId, _productDesc);

            } catch (Exception e) {
                this._exception = e;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {

            final Context context = WebViewActivity.this;

            if (this._exception != null) {
                // exception
                Common.handleException(context, this._exception);
            } else {
                if (!isCancelled()) {

                    if (result != null) {

                        // Same success rule as the send-money task: trimmed, case-insensitive
                        // "SUCCESS"; anything else is a failure, and both paths return to the main
                        // menu.
                        if ("SUCCESS".equals(result.toUpperCase().trim())) {

                            Toast.makeText(context, R.string.topupSuccess, Toast.LENGTH_LONG).show();
                            finish();
                            startActivity(new Intent(WebViewActivity.this, MainMenuActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP));

                        } else {

                            Toast.makeText(context, R.string.topupFail, Toast.LENGTH_LONG).show();
                            finish();
                            startActivity(new Intent(WebViewActivity.this, MainMenuActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        }
                    }
                }
            }
        }
    }


}
