/*
 * Final form step of an account application: it takes personal and mailing details passed in by
 * the launching screen as Intent extras, collects a preferred language, marketing consent, terms
 * acceptance and a captured signature, then submits everything in the background. onCreate reads
 * the extras and fills the language spinner. The signature button opens CaptureSignatureActivity,
 * whose result onActivityResult stores as bytes. Confirm runs next(), which validates and starts
 * FinexusAppCreationTask; the task calls ArmasterBLL.finexusAppCreation off the main thread, and
 * its callbacks re-enable the form and either report the problem or move on to
 * PayModeMenuActivity.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;
import my.com.quavero.stad.androidv2.ui.signature.CaptureSignatureActivity;


public class FinexusAppCreation3Activity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to recognise the signature capture result.
     */
    private static final int CAPTURE_SIGNATURE_REQUEST = 1;

    /**
     * Non-null while a submission is running, which makes next() return early; onPostExecute and
     * onCancelled both set it back to null so another attempt is possible.
     */
    private FinexusAppCreationTask mFinexusAppCreationTask = null;

    // UI references.
    private View _finexusAppCreationView;
    private View _progressView;
    private ProgressBar _progressBar;
    private Spinner _preferLanguageSpinner;
    private CheckBox _marketingPromoCheck;
    private CheckBox _termConditionCheck;
    private TextView _termCondition3TextView;
    private Button _btnSignature;
    private Button _btnConfirm;
    private Button _btnBack;
    private ImageView _signatureImageView;

    /**
     * Spinner items; index 0 is the "Please select" placeholder that next() rejects by its text.
     */
    protected List<String> _preferLanguageList = new ArrayList<String>();

    /**
     * Values sent to the backend; the empty defaults of the detail fields are overwritten in
     * onCreate by Intent extras, and getStringExtra gives null for any key the caller did not
     * supply.
     */
    private String _userId = "";
    private String _fullName = "";
    private String _cardNo = "";
    private String _idNo = "";
    private String _phone = "";
    private String _email = "";
    private String _title = "";
    private String _cardIndicator = "";
    private String _idIndicator = "";
    private String _gender = "";
    private String _birthDate = "";
    private String _birthPlace = "";
    private String _visaExpDate = "";
    private String _mailAdd1 = "";
    private String _mailAdd2 = "";
    private String _mailAdd3 = "";
    private String _mailAdd4 = "";
    private String _postcode = "";
    private String _nationality = "";
    private String _prStatus = "";
    private String _mailCountry = "";
    private String _mailState = "";
    private String _mailTown = "";
    private String _preferLanguage = "";
    private String _embossName = "";
    private String _expiryDate = "";
    /**
     * Null until a successful capture; captureSignature resets it so a cancelled capture leaves it
     * null, and next() refuses to submit while it is null.
     */
    private byte[] _signaturePhotoByte = null;
    /**
     * Copied from the checkboxes in next() at submission time, not when toggled.
     */
    private Boolean _marketingPromo = false;
    private Boolean _termCondition = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finexus_app_creation3);

        // Identifies the signed-in user and is passed as the first submission argument.
        _userId = Prefs.getUserUid(this);

        _preferLanguageSpinner = (Spinner) findViewById(R.id.preferLanguageSpinner);
        _marketingPromoCheck = (CheckBox) findViewById(R.id.marketingPromoCheck);
        _termConditionCheck = (CheckBox) findViewById(R.id.termConditionCheck);
        _signatureImageView = (ImageView) findViewById(R.id.signatureImageView);
        _termCondition3TextView = (TextView) findViewById(R.id.termCondition3TextView);

        _finexusAppCreationView = findViewById(R.id.finexus_app_creation_form);
        _progressView = findViewById(R.id.progress_form);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Hidden until a submission starts; both task callbacks hide it again.
        _progressBar.setVisibility(View.INVISIBLE);

        // Makes link spans in the terms text respond to taps; without it the links show but do
        // nothing.
        _termCondition3TextView.setMovementMethod(LinkMovementMethod.getInstance());

        _btnSignature = (Button) findViewById(R.id.btnSignature);
        _btnSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureSignature();
            }
        });

        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        _btnConfirm = (Button) findViewById(R.id.btnConfirm);
        _btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });


        // Keys must match the names the launching activity used; a missing key yields null.
        Intent intent = getIntent();
        _fullName = intent.getStringExtra("fullName");
        _embossName = intent.getStringExtra("embossName");
        _cardNo = intent.getStringExtra("cardNo");
        _expiryDate = intent.getStringExtra("expiryDate");
        _idNo = intent.getStringExtra("idNo");
        _phone = intent.getStringExtra("phone");
        _email = intent.getStringExtra("email");
        _title = intent.getStringExtra("title");
        _cardIndicator = intent.getStringExtra("cardIndicator");
        _idIndicator = intent.getStringExtra("idIndicator");
        _gender = intent.getStringExtra("gender");
        _birthDate = intent.getStringExtra("birthDate");
        _birthPlace = intent.getStringExtra("birthPlace");
        _visaExpDate = intent.getStringExtra("visaExpDate");
        _mailAdd1 = intent.getStringExtra("mailAdd1");
        _mailAdd2 = intent.getStringExtra("mailAdd2");
        _mailAdd3 = intent.getStringExtra("mailAdd3");
        _mailAdd4 = intent.getStringExtra("mailAdd4");
        _postcode = intent.getStringExtra("postcode");
        _nationality = intent.getStringExtra("nationality");
        _prStatus = intent.getStringExtra("prStatus");
        _mailCountry = intent.getStringExtra("mailCountry");
        _mailState = intent.getStringExtra("mailState");
        _mailTown = intent.getStringExtra("mailTown");

        // The placeholder must stay first and keep this exact text, because next() detects "no
        // choice made" by comparing against it.
        _preferLanguageList.add("Please select");
        _preferLanguageList.add("English");
        _preferLanguageList.add("BM");
        _preferLanguageList.add("Mandarin");
        _preferLanguageList.add("Tamil");

        ArrayAdapter<String> preferLanguageAdapter = new ArrayAdapter<String>(this, R.layout.spinner, _preferLanguageList);
        preferLanguageAdapter.setDropDownViewResource(R.layout.spinner);
        _preferLanguageSpinner.setAdapter(preferLanguageAdapter);

        // Start on the placeholder so the user has to pick a language explicitly.
        _preferLanguageSpinner.setSelection(0);
    }

    private void captureSignature() {
        // Cleared before launching so only a newly returned signature can satisfy validation.
        _signaturePhotoByte = null;
        Intent i = new Intent(this, CaptureSignatureActivity.class);
        startActivityForResult(i, CAPTURE_SIGNATURE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a RESULT_OK reply to this request is used; a cancelled capture leaves the signature
        // bytes null.
        if (requestCode == CAPTURE_SIGNATURE_REQUEST
                && resultCode == RESULT_OK) {
            // The byte array is what gets submitted; the image path is used only for the on-screen
            // preview.
            _signaturePhotoByte = intent.getByteArrayExtra("signatureByteArray");
            String signatureImagePath = intent.getStringExtra("signatureImagePath");
            String statusMsg = intent.getStringExtra("statusMsg");
            // Clearing the drawable also clears the view's remembered URI, so setImageURI reloads
            // the file even when the capture reuses the same path.
            _signatureImageView.setImageDrawable(null);
            _signatureImageView.setImageURI(Uri.fromFile(new File(signatureImagePath)));
        }
    }

    /**
     * Validates the form and, if it is complete, submits the application
     * in a background task. Otherwise the first problem is shown and its
     * field is focused.
     */
    private void next() {
        // Stops a second tap on Confirm from starting a parallel submission.
        if (mFinexusAppCreationTask != null) {
            return;
        }

        boolean cancel = false;
        View focusView = null;

        // Store values at the time of submission.
        _preferLanguage = _preferLanguageSpinner.getSelectedItem().toString().trim();
        _marketingPromo = _marketingPromoCheck.isChecked();
        _termCondition = _termConditionCheck.isChecked();

        // A preferred language must be chosen.
        if (TextUtils.isEmpty(_preferLanguage) || "Please select".equals(_preferLanguage)) {
            // A duration of 6000 is a custom Snackbar display time in milliseconds.
            Snackbar.make(_finexusAppCreationView, R.string.preferLanguageEmpty, 6000).show();
            focusView = _preferLanguageSpinner;
            cancel = true;
        }

        if (!cancel && !_termConditionCheck.isChecked()) {
            Snackbar.make(_finexusAppCreationView, R.string.finexusTermConditionEmpty, 6000).show();
            focusView = _termConditionCheck;
            cancel = true;
        }

        if (!cancel && _signaturePhotoByte == null) {
            Snackbar.make(_finexusAppCreationView, R.string.signatureEmpty, 6000).show();
            focusView = _signatureImageView;
            cancel = true;
        }


        // Every branch that sets cancel also sets focusView, so it is non-null here.
        if (cancel) {
            // There was an error; don't submit and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // submit the application.
            setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);
            mFinexusAppCreationTask = new FinexusAppCreationTask();
            // The single null argument is ignored by doInBackground, which reads the activity
            // fields directly.
            mFinexusAppCreationTask.execute((Void) null);
        }
    }

    /**
     * Toggles both focus flags as well as enabled, so locked controls cannot take focus by
     * keyboard or touch.
     */
    private void setEnabled(Boolean enabled) {
        _preferLanguageSpinner.setEnabled(enabled);
        _marketingPromoCheck.setEnabled(enabled);
        _termConditionCheck.setEnabled(enabled);

        _preferLanguageSpinner.setFocusable(enabled);
        _marketingPromoCheck.setFocusable(enabled);
        _termConditionCheck.setFocusable(enabled);

        _preferLanguageSpinner.setFocusableInTouchMode(enabled);
        _marketingPromoCheck.setFocusableInTouchMode(enabled);
        _termConditionCheck.setFocusableInTouchMode(enabled);
    }


    /**
     * Result is the backend's reply string, compared to "Success", or null when the call threw.
     */
    public class FinexusAppCreationTask extends AsyncTask<Void, Void, String> {

        /**
         * Carries an exception from the background thread to onPostExecute, where it is reported
         * on the UI thread.
         */
        private Exception _exception = null;

        @Override
        protected String doInBackground(Void... params) {

            String result = "";

            try {
                // A new ArmasterBLL is built for each submission with the activity as its context.
                ArmasterBLL armasterBLL = new ArmasterBLL(FinexusAppCreation3Activity.this);
                // Argument order must match the parameter list of finexusAppCreation; the values
                // are the ones next() stored before execute.
                result = armasterBLL.finexusAppCreation(_userId,
                        _cardIndicator,
                        _cardNo,
                        _title,
                        _fullName,
                        _embossName,
                        _expiryDate,
                        _idIndicator,
                        _idNo,
                        _birthDate,
                        _gender,
                        _email,
                        _phone,
                        _termCondition,
                        _visaExpDate,
                        _mailAdd1,
                        _mailAdd2,
                        _mailAdd3,
                        _mailAdd4,
                        _mailCountry,
                        _postcode,
                        _mailState,
                        _mailTown,
                        _nationality,
                        _birthPlace,
                        _prStatus,
                        _preferLanguage,
                        _marketingPromo,
                        _signaturePhotoByte
                );
            } catch (Exception ex) {
                _exception = ex;
                // The null result never reaches the Snackbar because onPostExecute checks
                // _exception first.
                return null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Guard, controls and progress bar are reset before any branch, so the form is usable
            // again whatever the outcome.
            mFinexusAppCreationTask = null;
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);
            Context context = FinexusAppCreation3Activity.this;

            // Precedence is exception, then cancellation, then the backend reply.
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (isCancelled()) {
                return;
            } else {
                // Only the exact string "Success" counts; any other reply, such as an error
                // message from the backend, is shown as the Snackbar text.
                if ("Success".equals(result)) {
                    if ("Success".equals(result)) {
                        // The Toast is shown alongside the Snackbar because a Toast stays visible
                        // after the activity finishes, while the Snackbar belongs to this
                        // activity's view.
                        Toast.makeText(context, R.string.finexusAppCreationSuccess, Toast.LENGTH_LONG).show();
                        Snackbar.make(_finexusAppCreationView, R.string.finexusAppCreationSuccess, 6000).show();
                        finish();
                        // NEW_TASK together with CLEAR_TASK empties the task's back stack, so Back
                        // from the menu cannot return to this form.
                        startActivity(new Intent(FinexusAppCreation3Activity.this, PayModeMenuActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                } else {
                    Snackbar.make(_finexusAppCreationView, result, 6000).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mFinexusAppCreationTask = null;
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }


}
