/*
 * Lets the user draw a signature and returns it to the caller both as PNG bytes and as a file
 * path. onCreate prepares the output folder, applies an optional title and note from the starting
 * intent and places a SignatureView in the layout. cancel and captureSignature are public and take
 * a View, the form used by click handlers, and they end the activity through setReturnResult.
 * Errors are written to Logcat and to a log file under the app's external files directory.
 */
package my.com.quavero.stad.androidv2.ui.signature;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import my.com.quavero.stad.androidv2.R;

public class CaptureSignatureActivity extends AppCompatActivity {

    private static final String logTag = CaptureSignatureActivity.class.getSimpleName();

    /**
     * Created in onCreate and added to captureSignatureLayout; captureSignature reads the image
     * from it.
     */
    private SignatureView signatureView = null;

    private String dataPath;
    private String signatureImagePath;

    /**
     * Sets both paths; if storage is not mounted or the folder cannot be made, handleError
     * finishes the activity as cancelled.
     */
    private void prepareDirectories() {
        try {
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                throw new Exception("External storage is not accessible or mounted.");
            }

            this.dataPath = this.getExternalFilesDir(null).toString() + "/Stad.AndroidV2.UI.Signature";
            // The file name is fixed, so each capture replaces the previous signature file.
            this.signatureImagePath = this.dataPath + "/Stad.AndroidV2.UI.Signature.signature.png";


            File dataDir = new File(this.dataPath);
            if (!dataDir.exists() || !dataDir.isDirectory()) {
                if (!dataDir.mkdir()) {
                    throw new Exception("Could not create data directory '" + dataDir.toString() + "'.");
                }
            }

        } catch (Exception pException) {
            handleError(pException, true);
        }
    }

    private void setReturnResult(int pResultCode, byte[] pSignatureByteArray, String pSignatureImagePath, String pStatusMsg) {
        this.setReturnResultWithException(pResultCode, pSignatureByteArray, pSignatureImagePath, pStatusMsg, null);
    }

    /**
     * The byte array goes into the result intent as well as onto disk, so a caller can use either;
     * the exception is null except on errors.
     */
    private void setReturnResultWithException(int pResultCode, byte[] pSignatureByteArray, String pSignatureImagePath, String pStatusMsg, Exception pException) {

        Intent mIntent = new Intent();
        mIntent.putExtra("signatureByteArray", pSignatureByteArray);
        mIntent.putExtra("signatureImagePath", pSignatureImagePath);
        mIntent.putExtra("statusMsg", pStatusMsg);
        mIntent.putExtra("exception", pException);
        this.setResult(pResultCode, mIntent);
        this.finish();

    }

    /**
     * With returnResult false, as cancel and captureSignature pass it, the failure is logged and
     * the activity stays open so the user can try again.
     */
    private void handleError(Exception pException, boolean returnResult) {
        String mMessage = pException.getMessage();
        if (mMessage == null) {
            mMessage = "Unknown exception message.";
        }

        Log.e(logTag, mMessage, pException);
        // The true flag deletes the module's log file first, so it holds only the latest error.
        writeLog("Stad.AndroidV2.UI.Signature", logTag, mMessage, true, pException);

        if (returnResult) {
            this.setReturnResultWithException(RESULT_CANCELED, null, null, mMessage, pException);
        }
    }

    /**
     * Writes one block of time, module id, tag, message and optional stack trace to logs/<module
     * id>.log.txt under the external files directory. The stream is opened without append, so each
     * call leaves the file holding only its own block whatever pOverwrite says; pOverwrite only
     * controls the early delete and the writer's auto-flush. Failures of the logging itself are
     * reported in Logcat and a Toast and are not rethrown.
     */
    private void writeLog(String pModuleId, String pLogTag, String pMessage, boolean pOverwrite, Exception pException) {
        try {
            String mMessage = null;

            File mDir = new File(getExternalFilesDir(null).toString(), "/logs");
            if (!mDir.exists() || !mDir.isDirectory()) {
                if (!mDir.mkdir()) {
                    throw new Exception("Could not create logs directory '" + mDir.toString() + "'.");
                }
            }


            File mFile = new File(mDir, "/" + pModuleId + ".log.txt");
            if (pOverwrite && mFile.exists()) {
                mFile.delete();
            }


            // DateTime
            String mDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance(Locale.US).getTime());

            if (pException != null) {
                StringWriter mStringWriter = new StringWriter();
                PrintWriter mPrintWriter = new PrintWriter(mStringWriter);
                pException.printStackTrace(mPrintWriter);

                mMessage = mStringWriter.toString();
            }


            FileOutputStream mFileOutputStream = new FileOutputStream(mFile);
            // Auto-flush only when not overwriting.
            PrintWriter mPrintWriter = new PrintWriter(mFileOutputStream, !pOverwrite);

            mPrintWriter.println("Date Time: " + mDateTime);
            mPrintWriter.println("Modole ID: " + pModuleId);
            mPrintWriter.println("Log Tag: " + pLogTag);
            mPrintWriter.println("Log Message: " + pMessage);
            if (mMessage != null) {
                mPrintWriter.println("Stack Trace: " + mMessage);
            }
            mPrintWriter.println("---------------------------------------------------------------------------------");

            mPrintWriter.flush();

            mPrintWriter.close();
            mFileOutputStream.close();

        } catch (Exception mException) {
            Log.e(CaptureSignatureActivity.logTag, mException.getMessage(), mException);
            Toast.makeText(this, mException.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns RESULT_CANCELED with no signature bytes and no path.
     */
    public void cancel(View view) {
        try {
            Log.i(logTag, "Cancelled by user.");
            setReturnResult(RESULT_CANCELED, null, null, "Cancelled by user");

        } catch (Exception mException) {
            handleError(mException, false);
        }
    }

    public void captureSignature(View view) {
        try {
            Log.i(logTag, "Captured signature successful.");

            // getBytes renders the view's parent layout into PNG data, not only the strokes.
            byte[] resultSignatureBytes = signatureView.getBytes();


            Log.i(logTag, "Captured signature image file: " + signatureImagePath);
            File signatureImageFile = new File(signatureImagePath);
            if (signatureImageFile.exists()) {
                signatureImageFile.delete();
            }

            FileOutputStream mFileOutputStream = new FileOutputStream(signatureImageFile);
            mFileOutputStream.write(resultSignatureBytes);
            mFileOutputStream.flush();
            mFileOutputStream.close();


            // setReturnResult finishes the activity, and it runs only after the file has been
            // written and closed.
            setReturnResult(RESULT_OK, resultSignatureBytes, signatureImagePath, "Capture signature successful");
        } catch (Exception pException) {
            handleError(pException, false);
        }
    }

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        this.setContentView(R.layout.activity_capture_signature);
        this.setTitle("");

        // Runs before the view is added, so signatureImagePath is set before any capture can
        // happen.
        prepareDirectories();

        Intent mIntent = this.getIntent();

        {
            // Both extras are optional; a missing or null value leaves the empty title or the
            // layout's own note text.
            if (mIntent.hasExtra("titleText")) {
                if (mIntent.getStringExtra("titleText") != null) {
                    String mTitle = mIntent.getStringExtra("titleText");
                    this.setTitle(mTitle);
                }
            }
            if (mIntent.hasExtra("noteText")) {
                if (mIntent.getStringExtra("noteText") != null) {
                    String noteText = mIntent.getStringExtra("noteText");
                    ((TextView) findViewById(R.id.noteTextView)).setText(noteText);
                }
            }
        }

        LinearLayout captureSignatureLayout = (LinearLayout) findViewById(R.id.captureSignatureLayout);
        // Built in code with null attributes; MATCH_PARENT makes it fill the container, which is
        // the parent view that getBitmap captures.
        signatureView = new SignatureView(this, null);
        captureSignatureLayout.addView(signatureView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

    }
}
