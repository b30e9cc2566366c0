/*
 * Shows one stored MPay card and lets the user check its balance or move on to a second card. On
 * creation it reads the signed-in user id and an "mpay" extra that picks the first ("mpay1") or
 * second ("mpay2") card, then starts GetMPayTask. GetMPayTask loads the user's account records in
 * the background and fills the card number field from the first record. Check Balance runs
 * CheckBalanceTask with the typed card number and shows either the parsed balance or the server's
 * message. Both tasks start only when a CA uid is stored in Prefs, and they share the activity's
 * fields (_userId, _cardNo, _mpayCardNo2) across the UI and worker threads.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.stad.android.common.util.Util;

import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.info.ArmasterInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class MPayAccountActivity extends AppCompatActivity {
    private String _userId = "";

    /**
     * Mode taken from the "mpay" extra: "mpay1" shows the first card number, "mpay2" the second,
     * and any other value shows none.
     */
    private String _mpay = "";
    private String _mpayId = "";
    /**
     * Second card number, read from the intent in "mpay2" mode and then overwritten by
     * GetMPayTask; the add-card button uses it to choose its destination.
     */
    private String _mpayCardNo1 = "";
    private String _mpayCardNoToken1 = "";
    private String _mpayCardNo2 = "";
    private String _mpayCardNoToken2 = "";

    /**
     * Snapshot of the card field taken on the UI thread, so CheckBalanceTask's worker never reads
     * the view.
     */
    private String _cardNo = "";

    private EditText _cardNoEditText;
    private EditText _balanceEditText;

    private RelativeLayout _balanceView;
    private View _mpayAccountView;
    private ProgressBar _progressBar;

    private Button _btnBack;
    private Button _btnAddCard;
    private Button _btnCheckBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mpay_acc);

        // This uid identifies the user in both background calls.
        _userId = Prefs.getUserUid(this);

        _cardNoEditText = findViewById(R.id.cardNoEditText);
        _balanceEditText = findViewById(R.id.balanceEditText);

        _balanceView = findViewById(R.id.balance_form);
        _mpayAccountView = findViewById(R.id.mpay_acc_form);
        _progressBar = findViewById(R.id.progressBar);
        // Stays hidden until a task starts and is hidden again in each onPostExecute.
        _progressBar.setVisibility(View.INVISIBLE);

        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_cardNoEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_balanceEditText, colorStateList);

        Intent intent = getIntent();
        _mpay = intent.getStringExtra("mpay");

        _btnBack = findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _btnCheckBalance = findViewById(R.id.btnCheckBalance);
        _btnCheckBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBalance();
            }
        });

        _btnAddCard = findViewById(R.id.btnAddCard);
        _btnAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the mode is not "mpay2", including an empty mode; in "mpay2" mode
                // the button is hidden anyway.
                if (Util.StringIsNullOrEmpty(_mpay.trim()) || !"mpay2".equals(_mpay.trim())) {
                    if (!Util.StringIsNullOrEmpty(_mpayCardNo2.trim())) {
                        // The current screen is finished before the next one starts, so it is
                        // replaced rather than stacked under it.
                        finish();

                        Intent intent = new Intent(MPayAccountActivity.this, MPayAccountActivity.class);
                        intent.putExtra("mpay", "mpay2");
                        intent.putExtra("mpayCardNo2", _mpayCardNo2);
                        intent.putExtra("mpayCardNoToken2", _mpayCardNoToken2);
                        startActivity(intent);
                    }
                    else {
                        finish();

                        Intent intent = new Intent(MPayAccountActivity.this, MPayAddCardActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        // Only "mpay2" mode takes the second card number from the intent.
        if (!Util.StringIsNullOrEmpty(_mpay.trim()) && "mpay2".equals(_mpay.trim())) {
            _mpayCardNo2 = intent.getStringExtra("mpayCardNo2");
        }

        if (!Util.StringIsNullOrEmpty(_mpay.trim()) && "mpay2".equals(_mpay.trim())) {
            _btnAddCard.setVisibility(View.GONE);
        }

        // Display-only field; CheckBalanceTask writes the parsed balance here.
        _balanceEditText.setEnabled(false);
        _balanceEditText.setFocusable(false);

        // The account load runs on every creation, including when the screen reopens itself in
        // "mpay2" mode.
        getMPay();
    }

    /**
     * Toggles only the card number field; the buttons stay usable.
     */
    private void setEnabled(Boolean enabled) {
        _cardNoEditText.setEnabled(enabled);

        _cardNoEditText.setFocusable(enabled);

        _cardNoEditText.setFocusableInTouchMode(enabled);
    }

    public void getMPay() {
        // With no CA uid stored, nothing is loaded and the card field stays blank.
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            GetMPayTask getMPayTask = new GetMPayTask();
            getMPayTask.execute();
        }
    }

    public void checkBalance() {
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            // Read here on the UI thread, before execute, because doInBackground uses _cardNo.
            _cardNo = this._cardNoEditText.getText().toString().trim();

            CheckBalanceTask checkBalanceTask = new CheckBalanceTask();
            checkBalanceTask.execute();
        }
    }

    /**
     * Loads the user's account records off the UI thread and applies the first one to the card
     * field and to _mpayCardNo2.
     */
    private class GetMPayTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {
        /**
         * Holds an exception thrown on the worker thread so onPostExecute can report it on the UI
         * thread.
         */
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setEnabled(false);

            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ArmasterInfo.Armaster> doInBackground(String... params) {
            List<ArmasterInfo.Armaster> armasters = null;

            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(MPayAccountActivity.this);

                armasters = armasterBLL.getArmasterByDbcode(_userId);
            }
            catch (Exception ex) {
                _exception = ex;
            }

            // Null when the lookup threw, which sends onPostExecute to the exception branch.
            return armasters;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<ArmasterInfo.Armaster> result) {
            setEnabled(false);

            _progressBar.setVisibility(View.INVISIBLE);

            Context context = MPayAccountActivity.this;
            // An exception is reported through Common.handleException and the result is ignored.
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled() && result != null) {
                if ((result != null) && (result.size() > 0)) {
                    // Only the first record is used; any further records are ignored.
                    ArmasterInfo.Armaster armaster = result.get(0);

                    if (!Util.StringIsNullOrEmpty(_mpay.trim())) {
                        if ("mpay1".equals(_mpay.trim())) {
                            // A number is shown only when both it and mpay_id are non-empty; for
                            // example, "mpay1" with an empty mpay_id leaves the field unchanged.
                            if ((!Util.StringIsNullOrEmpty(armaster.mpay_card_no.trim()))
                                    && (!Util.StringIsNullOrEmpty(armaster.mpay_id.trim()))) {
                                _cardNoEditText.setText(armaster.mpay_card_no.trim());
                            }
                        }
                        else if ("mpay2".equals(_mpay.trim())) {
                            if ((!Util.StringIsNullOrEmpty(armaster.mpay_card_no2.trim()))
                                    && (!Util.StringIsNullOrEmpty(armaster.mpay_id.trim()))) {
                                _cardNoEditText.setText(armaster.mpay_card_no2.trim());
                            }
                        }
                    }

                    // Stored in every mode, so the add-card button can route to the second-card
                    // screen when a number exists.
                    _mpayCardNo2 = armaster.mpay_card_no2.trim();
                }
            }
        }
    }

    /**
     * Asks the server for the balance of _cardNo and shows the reply on the UI thread.
     */
    private class CheckBalanceTask extends AsyncTask<String, Integer, String> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String balance = null;

            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(MPayAccountActivity.this);

                balance = armasterBLL.mpayCheckBalance(_userId, _cardNo);
            }
            catch (Exception ex) {
                _exception = ex;
            }

            return balance;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            _progressBar.setVisibility(View.INVISIBLE);

            Context context = MPayAccountActivity.this;
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled() && result != null) {
                // A reply such as "Balance : 12.50" becomes "12.50" in the balance field; any
                // other non-empty text is shown as a 6000 ms Snackbar, and an empty reply shows
                // nothing.
                if (result.contains("Balance :")) {
                    _balanceEditText.setText(result.replace("Balance :", "").trim());
                } else if (!"".equals(result)) {
                    Snackbar.make(_mpayAccountView, result, 6000).show();
                }
            }
        }
    }
}
