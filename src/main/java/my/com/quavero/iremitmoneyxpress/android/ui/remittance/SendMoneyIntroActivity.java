/*
 * Shows the send-money intro screen and decides whether the user must tick a terms checkbox before
 * going on to RemittanceMenuActivity. onCreate wires the views, keeps the "imageUri" extra and,
 * when a CA uid is stored, starts GetKycTask to look up KYC records for the stored user id. The
 * task shows the progress bar while KycBLL runs off the main thread. It then shows the terms group
 * when no record is found, or hides it when the first record is non-null. The Next button reads
 * the terms group's visibility at click time, so the gate follows whatever the task last set.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.remittance;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.stad.android.common.util.Util;

import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.KycBLL;
import my.com.quavero.iremitmoneyxpress.android.info.KycInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class SendMoneyIntroActivity extends AppCompatActivity {

    private View _sendMoneyIntroView;
    private ProgressBar _progressBar;
    /**
     * Passed on unchanged as the "imageUri" extra to the next screen; it is null when the starting
     * intent had no such extra.
     */
    private String _imageUri = "";
    private Button _btnNext;
    private CheckBox _termConditionCheck;
    private TextView _termCondition2TextView;
    private View _termConditionViewGroup;
    private String _userId = "";
    private String _kycNo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_money_intro);

        _userId = Prefs.getUserUid(this);
        _termConditionCheck = (CheckBox)findViewById(R.id.termConditionCheck);
        _termCondition2TextView = (TextView)findViewById(R.id.termCondition2TextView);
        _termConditionViewGroup = findViewById(R.id.termConditionViewGroup);
        _sendMoneyIntroView = findViewById(R.id.send_money_intro_form);
        _progressBar = (ProgressBar)findViewById(R.id.progressBar);
        // Stays hidden until GetKycTask.onPreExecute shows it.
        _progressBar.setVisibility(View.INVISIBLE);

        // Lets links embedded in the terms text respond to taps.
        _termCondition2TextView.setMovementMethod(LinkMovementMethod.getInstance());
        _imageUri = this.getIntent().getStringExtra("imageUri");

        _btnNext = findViewById(R.id.btnNext);
        _btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The checkbox is enforced only while the terms group is visible, so a user with a
                // KYC record, whose group was hidden, goes straight on.
                if (_termConditionViewGroup.getVisibility() == View.VISIBLE) {
                    if (!_termConditionCheck.isChecked()) {
                        Snackbar.make(_sendMoneyIntroView, R.string.appTermConditionEmpty, 6000).show();
                    } else {
                        Intent intent = new Intent(SendMoneyIntroActivity.this, RemittanceMenuActivity.class);
                        intent.putExtra("imageUri", _imageUri);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(SendMoneyIntroActivity.this, RemittanceMenuActivity.class);
                    intent.putExtra("imageUri", _imageUri);
                    startActivity(intent);
                }
            }
        });

        getKyc();
    }

    public void getKyc() {
        // With no CA uid the lookup never runs, and the terms group keeps the visibility set in
        // the layout.
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            GetKycTask getKycTask = new GetKycTask();
            getKycTask.execute();
        }
    }

    private class GetKycTask extends AsyncTask<String, Integer, List<KycInfo.Kyc>> {
        /**
         * Set on the background thread and read in onPostExecute on the UI thread, so a failed
         * lookup is reported through Common.handleException instead of being thrown from
         * doInBackground.
         */
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<KycInfo.Kyc> doInBackground(final String... params) {
            List<KycInfo.Kyc> list = null;

            try {
                KycBLL kycBLL = new KycBLL(SendMoneyIntroActivity.this);
                // On an exception, list stays null and the null is returned.
                list = kycBLL.searchKYCByUserId(_userId);
            } catch (final Exception ex) {
                _exception = ex;
            }

            return list;
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(final List<KycInfo.Kyc> result) {
            _progressBar.setVisibility(View.INVISIBLE);

            final Context context = SendMoneyIntroActivity.this;

            // An exception takes precedence over any result; a null result without an exception
            // changes nothing on screen.
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled() && result != null) {
                // An empty list means no KYC record, so the user must accept the terms.
                if (result.size() <= 0) {
                    _kycNo = "";
                    _termConditionViewGroup.setVisibility(View.VISIBLE);
                } else {
                    // Only the first record is used, and a null first element leaves the terms
                    // group as it was.
                    KycInfo.Kyc kyc = result.get(0);
                    if (kyc != null) {
                        _kycNo = kyc.kyc_no.trim();

                        _termConditionViewGroup.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
