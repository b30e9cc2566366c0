/*
 * Collects a from/to date range as six separate day, month and year fields and checks it before
 * opening TrxHistoryActivity. The fields are pre-filled with the span from two days ago to today.
 * next() checks for empty fields in a fixed order, then parses both dates strictly and makes sure
 * they are in order. Each date is passed on as the "year/month/day" string built from the raw
 * fields, under the "dateFrom" and "dateTo" extras. Empty fields get an error on the field itself
 * with focus moved there; unparseable or reversed dates show a Snackbar.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.history;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import my.com.quavero.iremitmoneyxpress.android.R;

public class SearchTrxHistoryActivity extends AppCompatActivity {

    /**
     * Read only in next(); onCreate fills them with defaults.
     */
    private EditText _dateFromDayEditText;
    private EditText _dateFromMonthEditText;
    private EditText _dateFromYearEditText;
    private EditText _dateToDayEditText;
    private EditText _dateToMonthEditText;
    private EditText _dateToYearEditText;

    /**
     * Anchor view for the Snackbars that next() shows on parse or order errors.
     */
    private View _trxHistoryView;
    private Button _btnBack;
    private Button _btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_search_trx_history);

        this._dateFromDayEditText = (EditText) findViewById(R.id.dateFromDayEditText);
        this._dateFromMonthEditText = (EditText) findViewById(R.id.dateFromMonthEditText);
        this._dateFromYearEditText = (EditText) findViewById(R.id.dateFromYearEditText);
        this._dateToDayEditText = (EditText) findViewById(R.id.dateToDayEditText);
        this._dateToMonthEditText = (EditText) findViewById(R.id.dateToMonthEditText);
        this._dateToYearEditText = (EditText) findViewById(R.id.dateToYearEditText);

        this._trxHistoryView = findViewById(R.id.trx_history_form);

        // One tint list is shared by all six date fields.
        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(this._dateFromDayEditText, colorStateList);
        ViewCompat.setBackgroundTintList(this._dateFromMonthEditText, colorStateList);
        ViewCompat.setBackgroundTintList(this._dateFromYearEditText, colorStateList);

        ViewCompat.setBackgroundTintList(this._dateToDayEditText, colorStateList);
        ViewCompat.setBackgroundTintList(this._dateToMonthEditText, colorStateList);
        ViewCompat.setBackgroundTintList(this._dateToYearEditText, colorStateList);

        this._btnBack = (Button) this.findViewById(R.id.btnBack);
        this._btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this._btnNext = (Button) this.findViewById(R.id.btnNext);
        this._btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchTrxHistoryActivity.this.next();
            }
        });

        Calendar dateFrom = Calendar.getInstance();
        Calendar dateTo = Calendar.getInstance();
        // Calendar.add rolls month and year as needed, so on the first of a month the default from
        // date falls in the previous month.
        dateFrom.add(Calendar.DATE, -2);


        // The "MM" and "dd" patterns below zero-pad to two digits, so the defaults always parse
        // under the "yyyy/MM/dd" pattern used in next().
        SimpleDateFormat dateYearFormat= new SimpleDateFormat("yyyy");
        this._dateFromYearEditText.setText(dateYearFormat.format(dateFrom.getTime()));
        this._dateToYearEditText.setText(dateYearFormat.format(dateTo.getTime()));

        SimpleDateFormat dateMonthFormat= new SimpleDateFormat("MM");
        this._dateFromMonthEditText.setText(dateMonthFormat.format(dateFrom.getTime()));
        this._dateToMonthEditText.setText(dateMonthFormat.format(dateTo.getTime()));

        SimpleDateFormat dateDayFormat= new SimpleDateFormat("dd");
        this._dateFromDayEditText.setText(dateDayFormat.format(dateFrom.getTime()));
        this._dateToDayEditText.setText(dateDayFormat.format(dateTo.getTime()));
    }

    /**
     * Validates the six fields and either flags the first problem or starts the history screen
     * with the two date strings.
     */
    private void next() {

        // Reset errors.
        this._dateFromDayEditText.setError(null);
        this._dateFromMonthEditText.setError(null);
        this._dateFromYearEditText.setError(null);
        this._dateToDayEditText.setError(null);
        this._dateToMonthEditText.setError(null);
        this._dateToYearEditText.setError(null);

        // Store values at the time of the search attempt.
        String dateFromYear = this._dateFromYearEditText.getText().toString().trim();
        String dateFromMonth = this._dateFromMonthEditText.getText().toString().trim();
        String dateFromDay = this._dateFromDayEditText.getText().toString().trim();
        // Built from the trimmed text as typed; a month "3" and day "5" can still parse below, but
        // this unpadded string is what gets forwarded.
        String dateFrom = dateFromYear + "/" + dateFromMonth + "/" + dateFromDay;

        String dateToYear = this._dateToYearEditText.getText().toString().trim();
        String dateToMonth = this._dateToMonthEditText.getText().toString().trim();
        String dateToDay = this._dateToDayEditText.getText().toString().trim();
        String dateTo = dateToYear + "/" + dateToMonth + "/" + dateToDay;


        View focusView = null;
        // The else-if chain flags only the first empty field, checking day, month and year of the
        // from date, then of the to date; cancel is set only here.
        boolean cancel = false;

        // Check for an empty date from.
        if (TextUtils.isEmpty(dateFromDay)) {

            this._dateFromDayEditText.setError(this.getString(R.string.dayFromEmpty));
            focusView = this._dateFromDayEditText;
            cancel = true;

        } else if (TextUtils.isEmpty(dateFromMonth)) {

            this._dateFromMonthEditText.setError(this.getString(R.string.monthFromEmpty));
            focusView = this._dateFromMonthEditText;
            cancel = true;

        } else if (TextUtils.isEmpty(dateFromYear)) {

            this._dateFromYearEditText.setError(this.getString(R.string.yearFromEmpty));
            focusView = this._dateFromYearEditText;
            cancel = true;

        } else if (TextUtils.isEmpty(dateToDay)) { // Check for an empty date to.

            this._dateToDayEditText.setError(this.getString(R.string.dayToEmpty));
            focusView = this._dateToDayEditText;
            cancel = true;

        } else if (TextUtils.isEmpty(dateToMonth)) {

            this._dateToMonthEditText.setError(this.getString(R.string.monthToEmpty));
            focusView = this._dateToMonthEditText;
            cancel = true;

        } else if (TextUtils.isEmpty(dateToYear)) {

            this._dateToYearEditText.setError(this.getString(R.string.yearToEmpty));
            focusView = this._dateToYearEditText;
            cancel = true;

        } else { // Validate date on simple SDF format

            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
            Date dateFromValue;
            Date dateToValue;
            // Strict parsing rejects out-of-range values, so day 30 in February or month 13 throws
            // ParseException instead of rolling into a later month.
            df.setLenient(false);

            // Try parsing date from field
            try {
                dateFromValue = df.parse(dateFrom);
            } catch (ParseException e) {
                Snackbar
                        .make(this._trxHistoryView, R.string.dateFromInvalid, 6000)
                        .show();
                // Parse and order errors return at once, so they never reach the focus step below.
                return;
            }

            // Try parsing date to field
            try {
                dateToValue = df.parse(dateTo);
            } catch (ParseException e) {
                Snackbar
                        .make(this._trxHistoryView, R.string.dateToInvalid, 6000)
                        .show();
                return;
            }

            // Make sure date from is not greater than date to value
            if (dateFromValue.after(dateToValue)) {

                // after() is strict, so equal from and to dates pass and a single-day range is
                // allowed.
                Snackbar
                        .make(this._trxHistoryView, R.string.dateFromGreater, 6000)
                        .show();
                return;
            }
        }

        // cancel is true only in an empty-field branch, each of which also sets focusView, so it
        // is non-null here.
        if (cancel) {
            // There was an error; focus the first form field with an error.
            focusView.requestFocus();

        } else {

            // Both extras carry the slash-joined strings, not Date objects.
            Intent intent = new Intent(this, TrxHistoryActivity.class);
            intent.putExtra("dateFrom", dateFrom);
            intent.putExtra("dateTo", dateTo);
            startActivity(intent);
        }
    }
}
