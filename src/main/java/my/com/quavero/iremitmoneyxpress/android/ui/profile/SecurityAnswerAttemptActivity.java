/*
 * Shows the user's stored security question, takes a typed answer and checks it in the background
 * through ArmasterBLL, opening SetTrxPin2Activity for a transaction PIN change when the answer
 * matches. onCreate reads the user id from Prefs and starts GetProfileTask. That task loads the
 * user's record, fills the read-only question field and shows how many of three attempts remain.
 * It closes the screen when no question is set or when three attempts are used. The Next button
 * validates the answer, stores it in _securityAnswer and starts CheckSecurityAnswerTask, which
 * reads that field and _userId. A wrong answer reruns GetProfileTask so the attempt count and
 * lockout check are refreshed.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.stad.android.common.util.Util;

import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.info.ArmasterInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class SecurityAnswerAttemptActivity extends AppCompatActivity {

    private View _securityAnswerAttemptView;
    private ProgressBar _progressBar;
    private EditText _securityQuestionEditText;
    private EditText _securityAnswerEditText;
    private TextView _attemptTextView;
    private Button _btnBack;
    private Button _btnNext;

    private String _userId = "";
    private String _securityQuestion = "";
    private String _securityAnswer = "";
    /**
     * Attempt count taken from the loaded record; the screen allows at most 3 and derives the
     * "left" text from it.
     */
    private short _securityAnswerAttempt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_answer_attempt);

        // Key for both the profile lookup and the answer check; the tasks read it from their
        // worker threads.
        _userId = Prefs.getUserUid(this);

        _securityQuestionEditText = (EditText) findViewById(R.id.securityQuestionEditText);
        _securityAnswerEditText = (EditText) findViewById(R.id.securityAnswerEditText);
        _attemptTextView = (TextView) findViewById(R.id.attemptTextView);
        _securityAnswerAttemptView = findViewById(R.id.security_answer_attempt_form);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Hidden until a task's onPreExecute shows it, and hidden again in onPostExecute.
        _progressBar.setVisibility(View.INVISIBLE);

        ColorStateList csl = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_securityQuestionEditText, csl);
        ViewCompat.setBackgroundTintList(_securityAnswerEditText, csl);

        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _btnNext = (Button) findViewById(R.id.btnNext);
        _btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        // The question is display-only; its text comes only from GetProfileTask.
        _securityQuestionEditText.setEnabled(false);
        _securityQuestionEditText.setFocusable(false);
        _securityQuestionEditText.setFocusableInTouchMode(false);

        // Runs on every creation, so a recreated activity reloads the question and attempt count.
        getProfile();
    }

    public void getProfile() {
        // Both tasks are gated on the CA uid from Prefs, not on _userId; with an empty CA uid
        // nothing loads and the attempt text keeps its layout value.
        if(!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            GetProfileTask task = new GetProfileTask();
            task.execute();
        }
    }

    /**
     * Loads the user's record off the UI thread and applies the question and attempt rules on the
     * UI thread.
     */
    private class GetProfileTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ArmasterInfo.Armaster> doInBackground(String... params) {
            List<ArmasterInfo.Armaster> data = null;

            try {
                // Reset before the lookup so a failed or empty load leaves no stale question or
                // count behind.
                _securityQuestion = "";
                _securityAnswerAttempt = 0;

                ArmasterBLL armasterBLL = new ArmasterBLL(SecurityAnswerAttemptActivity.this);
                // Looked up by _userId; onPostExecute uses only the first record returned.
                data = armasterBLL.getArmasterByDbcode(_userId);
            } catch (Exception e) {
                _exception = e;
            }
            return data;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(final List<ArmasterInfo.Armaster> data) {

            _progressBar.setVisibility(View.INVISIBLE);

            Context context = SecurityAnswerAttemptActivity.this;

            // An exception takes precedence, so data is not inspected; an empty or null list
            // changes nothing on screen.
            if(_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled()) {
                if (data != null && data.size() > 0) {
                    ArmasterInfo.Armaster master = data.get(0);

                    // A question that is only whitespace counts as not set.
                    if (!Util.StringIsNullOrEmpty(master.security_question.trim())) {
                        _securityQuestion = master.security_question.trim();
                        _securityQuestionEditText.setText(_securityQuestion);
                    } else {
                        _securityQuestion = "";
                    }

                    _securityAnswerAttempt = master.security_answer_attempt;
                    if("".equals(_securityQuestion)) {
                        Snackbar.make(_securityAnswerAttemptView, R.string.securityQuestionNotSet, 6 * 1000).show();
                        Toast.makeText(context, R.string.securityQuestionNotSet, Toast.LENGTH_LONG).show();
                        // finish() only schedules the close; the method goes on and still runs the
                        // attempt check and text update below.
                        finish();
                    }

                    if(_securityAnswerAttempt >= 3) {
                        Snackbar.make(_securityAnswerAttemptView, R.string.securityAnswerAttempt3Times, 6 * 1000).show();
                        Toast.makeText(context, R.string.securityAnswerAttempt3Times, Toast.LENGTH_LONG).show();
                        finish();
                    }

                    // Example: a stored count of 1 gives 2 and "2 Attempts Left"; a count of 2
                    // gives "1 Attempt Left"; a count of 3 gives 0, after the lockout branch has
                    // already closed the screen.
                    int attemptLeft = 3 - _securityAnswerAttempt;

                    if(attemptLeft == 0 || attemptLeft == 1)
                        _attemptTextView.setText(String.valueOf(attemptLeft) + " Attempt Left");
                    else
                        _attemptTextView.setText(String.valueOf(attemptLeft) + " Attempts Left");
                }
            }
        }
    }

    /**
     * Validates the answer locally before any background check; an empty answer after trimming
     * only sets a field error.
     */
    private void next() {
        _securityAnswerEditText.setError(null);

        _securityAnswer = _securityAnswerEditText.getText().toString().trim();

        View focusView = null;
        boolean cancel = false;

        if (TextUtils.isEmpty(_securityAnswer)) {
            _securityAnswerEditText.setError(getString(R.string.securityAnswerEmpty));
            focusView = _securityAnswerEditText;
            cancel = true;
        }

        if (cancel) {
            // focusView is always set together with cancel, so it is non-null here.
            focusView.requestFocus();
        } else {
            checkSecurityAnswer();
        }
    }

    public void checkSecurityAnswer() {
        if(!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            CheckSecurityAnswerTask task = new CheckSecurityAnswerTask();
            task.execute();
        }
    }

    /**
     * Sends the stored answer for the user to ArmasterBLL and either advances or reloads the
     * profile.
     */
    private class CheckSecurityAnswerTask extends AsyncTask<String, Integer, Boolean> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean data = null;

            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(SecurityAnswerAttemptActivity.this);
                // true means the answer matched; data stays null when an exception is caught.
                data = armasterBLL.checkSecurityAnswer(_userId, _securityAnswer);
            } catch (Exception e) {
                _exception = e;
            }
            return data;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(final Boolean data) {

            _progressBar.setVisibility(View.INVISIBLE);

            Context context = SecurityAnswerAttemptActivity.this;

            if(_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled()) {
                // On a mismatch the profile is reloaded, so the new attempt count is shown and the
                // three-attempt lockout is checked again.
                if (data==false) {
                    Snackbar.make(_securityAnswerAttemptView, R.string.securityAnswerNotMatch, 6 * 1000).show();

                    getProfile();
                } else {
                    Intent intent = new Intent(SecurityAnswerAttemptActivity.this, SetTrxPin2Activity.class);
                    // The action extra carries the localized changeTrxPin string, not a fixed key.
                    intent.putExtra("action", getString(R.string.changeTrxPin));
                    startActivity(intent);
                }
            }
        }
    }
}
