package my.com.quavero.iremitmoneyxpress.android.ui.remittance;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.stad.android.common.util.Util;

import java.util.List;
import java.util.Locale;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.KycBLL;
import my.com.quavero.iremitmoneyxpress.android.info.ExchangeRateInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

/**
 * First step of sending money. It shows the sender, the chosen beneficiary and how the money is
 * paid out, looks up the rate for the beneficiary's country, and hands everything on to
 * SendMoney2Activity together with the rate and charges.
 */
public class SendMoney1Activity extends AppCompatActivity {
    private ProgressBar _progressBar;
    private View _sendMoneyView;
    private Button _btnBack;
    private Button _btnNext;

    private TextView _senderNameTextView;
    private TextView _receiverNameTextView;
    private TextView _countryTextView;
    private TextView _paymentModeTextView;
    private TextView _agentNameTextView;
    private TextView _bankAcctNoTextView;
    private TextView _exchangeRateTextView;
    private TextView _currencyCodeTextView;
    private TextView _serviceChargeTextView;
    private TextView _adminChargeTextView;

    protected String _remitCountry = "";
    /** Stays "" until a rate is found; Next is refused while it is "". */
    protected String _currencyRate = "";
    protected String _currencyCode = "";
    protected String _serviceCharge = "0";
    protected String _adminCharge = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_money1);

        this._senderNameTextView = (TextView)findViewById(R.id.senderNameTextView);
        this._receiverNameTextView = (TextView)findViewById(R.id.receiverNameTextView);
        this._countryTextView = (TextView)findViewById(R.id.countryTextView);
        this._paymentModeTextView = (TextView)findViewById(R.id.paymentModeTextView);
        this._agentNameTextView = (TextView)findViewById(R.id.agentNameTextView);
        this._bankAcctNoTextView = (TextView)findViewById(R.id.bankAcctNoTextView);
        this._exchangeRateTextView = (TextView)findViewById(R.id.exchangeRateTextView);
        this._currencyCodeTextView = (TextView)findViewById(R.id.currencyCodeTextView);
        this._serviceChargeTextView = (TextView)findViewById(R.id.serviceChargeTextView);
        this._adminChargeTextView = (TextView)findViewById(R.id.adminChargeTextView);

        this._sendMoneyView = findViewById(R.id.send_money_form);
        this._progressBar = (ProgressBar)findViewById(R.id.progressBar);
        this._progressBar.setVisibility(View.INVISIBLE);

        this._btnBack = (Button)findViewById(R.id.btnBack);
        this._btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this._btnNext = (Button)findViewById(R.id.btnNext);
        this._btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        // BeneficiaryListActivity sends the sender's KYC record and the beneficiary's fields. Only
        // the ones shown here are read; all of them are handed on in next().
        Intent intent = getIntent();
        this._remitCountry = intent.getStringExtra("remitCountry");
        String bankName = intent.getStringExtra("bankName");
        this._senderNameTextView.setText(intent.getStringExtra("fullName"));
        this._receiverNameTextView.setText(intent.getStringExtra("beneficiaryFullName"));
        this._countryTextView.setText(_remitCountry);
        this._paymentModeTextView.setText(intent.getStringExtra("paymentMode"));
        // A bank transfer shows the bank; otherwise the payout agent is shown.
        this._agentNameTextView.setText(Util.StringIsNullOrEmpty(bankName) ? intent.getStringExtra("agentName") : bankName);
        this._bankAcctNoTextView.setText(intent.getStringExtra("bankAcctNo"));

        getExchangeRate();
    }

    private void next() {
        if (_progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        if (Util.StringIsNullOrEmpty(_currencyRate)) {
            Snackbar.make(_sendMoneyView, R.string.sendTransactionCurrencyRateUndefine, 6000).show();
            return;
        }

        // Every extra received goes on unchanged (SendMoney2Activity reads the sender, beneficiary,
        // payout and card keys from it), plus the rate and charges found here. The amount starts
        // at zero in the two-decimal form SendMoney2's amount field expects.
        Intent intent = new Intent(SendMoney1Activity.this, SendMoney2Activity.class);
        intent.putExtras(getIntent());
        intent.putExtra("exchangeRate", _currencyRate);
        intent.putExtra("serviceCharge", _serviceCharge);
        intent.putExtra("adminCharge", _adminCharge);
        intent.putExtra("currencyCode", _currencyCode);
        intent.putExtra("remitAmount", "0.00");
        startActivity(intent);
    }

    /**
     * The lookup runs only when a CA uid is stored. Otherwise no rate is known and Next is refused.
     */
    public void getExchangeRate() {
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            GetExchangeRateTask getExchangeRateTask = new GetExchangeRateTask();
            getExchangeRateTask.execute(_remitCountry);
        }
    }

    /**
     * Fetches the rate and charges for the beneficiary's country. Only the first row is used.
     */
    private class GetExchangeRateTask extends AsyncTask<String, Integer, List<ExchangeRateInfo.ExchangeRate>> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ExchangeRateInfo.ExchangeRate> doInBackground(String... params) {
            List<ExchangeRateInfo.ExchangeRate> listExchangeRate = null;

            try {
                KycBLL kycBLL = new KycBLL(SendMoney1Activity.this);
                listExchangeRate = kycBLL.getExchangeRateByCountryName(params[0]);
            } catch (Exception ex) {
                this._exception = ex;
            }

            return listExchangeRate;
        }

        @Override
        protected void onPostExecute(List<ExchangeRateInfo.ExchangeRate> result) {
            _progressBar.setVisibility(View.INVISIBLE);

            Context context = SendMoney1Activity.this;

            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled()) {
                if (result != null && result.size() > 0) {
                    // Same formats as SendMoney2Activity: six decimals for the rate, two for the
                    // charges, no grouping, so the next screens can parse them back.
                    ExchangeRateInfo.ExchangeRate tmpExchangeRate = result.get(0);
                    _currencyCode = tmpExchangeRate.currency.trim();
                    _currencyRate = String.format(Locale.US, "%.6f", Double.valueOf(tmpExchangeRate.sell_cur_rate));
                    _serviceCharge = String.format(Locale.US, "%.2f", Double.valueOf(tmpExchangeRate.serv_chrg));
                    _adminCharge = String.format(Locale.US, "%.2f", Double.valueOf(tmpExchangeRate.admin_chrg));

                    _exchangeRateTextView.setText(_currencyRate);
                    _currencyCodeTextView.setText(_currencyCode);
                    _serviceChargeTextView.setText(_serviceCharge);
                    _adminChargeTextView.setText(_adminCharge);
                } else {
                    _exchangeRateTextView.setText(R.string.sendTransactionCurrencyRateUndefine);
                    Snackbar.make(_sendMoneyView, R.string.sendTransactionCurrencyRateUndefine, 6000).show();
                }
            }
        }
    }
}
