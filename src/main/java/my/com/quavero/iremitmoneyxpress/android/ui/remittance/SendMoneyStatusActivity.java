/*
 * Shows the result of a send-money attempt, taken from the "status" extra, by splitting that text
 * around the word SUCCESSFUL or FAILED into three text views. Both the Finish button and Back
 * finish this screen and start MainMenuActivity with CLEAR_TOP and SINGLE_TOP plus a "proceed"
 * extra. Those flags bring an existing main menu back to the top and clear the activities above
 * it.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.remittance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.ui.menu.MainMenuActivity;

public class SendMoneyStatusActivity extends AppCompatActivity {

    private Button _btnFinish;
    private TextView _statusTextView, _status2TextView, _status3TextView;
    private String _status = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_money_status);

        _statusTextView = (TextView)findViewById(R.id.statusTextView);
        _status2TextView = (TextView)findViewById(R.id.status2TextView);
        _status3TextView = (TextView)findViewById(R.id.status3TextView);

        _btnFinish = findViewById(R.id.btnFinish);
        _btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();

                Intent intent = new Intent(SendMoneyStatusActivity.this, MainMenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

                intent.putExtra("proceed", "proceed");
                startActivity(intent);
            }
        });

        _status = this.getIntent().getStringExtra("status");
        displayStatus();
    }

    private void displayStatus() {
        // For example, "Transfer done SUCCESSFUL ref 12" splits into ["Transfer done ", " ref
        // 12"]. Because split drops trailing empty strings, a status that ends with the word
        // yields one element and fills no view, and so does a status without the word.
        String[] statusSuccessSplit = _status.split("SUCCESSFUL");
        String[] statusFailSplit = _status.split("FAILED");
        if (statusSuccessSplit.length > 1) {
            // Newlines are removed from the first part only in the success branch, and one fixed
            // word in it is replaced by another.
            _statusTextView.setText(statusSuccessSplit[0].replace("FelmoPay", "iRemit").replace("\n", ""));
            _status2TextView.setText("SUCCESSFUL");
            _status3TextView.setText(statusSuccessSplit[1].replace("SUCCESSFUL", ""));
        }
        // Runs independently of the success check, so when both words appear, this branch runs
        // second and its text overwrites the first.
        if (statusFailSplit.length > 1) {
            _statusTextView.setText(statusFailSplit[0].replace("FelmoPay", "iRemit"));
            _status2TextView.setText("FAILED");
            _status3TextView.setText(statusFailSplit[1].replace("FAILED", ""));
        }
    }

    @Override
    public void onBackPressed() {
        // Back does the same as Finish, so it always lands on the main menu rather than on the
        // previous screen.
        finish();

        Intent intent = new Intent(SendMoneyStatusActivity.this, MainMenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("proceed", "proceed");
        startActivity(intent);
    }
}
