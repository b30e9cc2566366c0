/*
 * Shows a read-only payment result screen built entirely from the launching intent's extras.
 * onCreate copies the merchant name, payment mode, amount and status into text views, and the back
 * button closes this screen and returns to the main menu. Only the user id comes from preferences.
 * No background work runs here, so the progress bar is simply hidden.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.paynow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.menu.MainMenuActivity;

public class PayNow3Activity extends AppCompatActivity {

    private TextView _amountTextView;

    private TextView _paymentModeTextView;
    private TextView _scanTextView;
    private TextView _statusTextView;
    private Button _btnBack;

    private View _payNowView;
    private ProgressBar _progressBar;
    private String _finexusCardNo = "";
    private String _finexusExpiryDate = "";
    private String _trxPin = "";
    private String _userId = "";
    private String _paymentMode = "";
    private String _merchantCode = "";
    private String _merchantName = "";
    private String _status = "";
    private String _amount = "";
    private String _finexusBalance = "0.00";
    private String _airtimeBalance = "0.00";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_now3);
        _userId = Prefs.getUserUid(this);

        _scanTextView = (TextView) findViewById(R.id.scanTextView);
        _paymentModeTextView = (TextView) findViewById(R.id.paymentModeTextView);
        _amountTextView = (TextView) findViewById(R.id.amountTextView);
        _statusTextView = (TextView) findViewById(R.id.statusTextView);

        _btnBack = (Button) findViewById(R.id.btnBack);

        _payNowView = findViewById(R.id.pay_now3_form);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);

        _progressBar.setVisibility(View.INVISIBLE);

        // All displayed values come from the intent. The paymentMode extra must be present,
        // because it is upper-cased and trimmed below before any null check.
        Intent intent = getIntent();
        _merchantCode = intent.getStringExtra("merchantCode");
        _merchantName = intent.getStringExtra("merchantName");
        _paymentMode = intent.getStringExtra("paymentMode");
        _finexusCardNo = intent.getStringExtra("finexusCardNo");
        _finexusExpiryDate = intent.getStringExtra("finexusExpiryDate");
        _amount =  intent.getStringExtra("amount");
        _status = intent.getStringExtra("status");



        _scanTextView.setText(_merchantName);
        // The match ignores case and surrounding spaces, so " finexus visa prepaid" matches too.
        // When it matches, the mode is shown through the activity title, and the mode text view
        // keeps whatever text the layout gives it.
        if ("FINEXUS VISA PREPAID".equals(_paymentMode.toUpperCase().trim())) {
            this.setTitle("Felmo Visa Prepaid");
        }
        else {
            _paymentModeTextView.setText(_paymentMode);
        }
        _amountTextView.setText(_amount);
        _statusTextView.setText(_status);

        _btnBack= (Button) findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // finish() removes this screen first. CLEAR_TOP with SINGLE_TOP then brings an
                // existing MainMenuActivity forward and drops every screen above it, instead of
                // stacking a second menu.
                finish();
                Intent intent = new Intent(PayNow3Activity.this, MainMenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }

}
