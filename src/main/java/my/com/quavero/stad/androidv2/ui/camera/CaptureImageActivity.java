/*
 * Takes a photo through whichever camera app handles ACTION_IMAGE_CAPTURE and returns the full
 * image path, an optional thumbnail path and a status message to its caller. onCreate reads
 * optional target paths from the starting intent, asks for the camera permission on API 23 and up,
 * and calls startCamera. startCamera prepares the output files before launching the camera with
 * the image file as EXTRA_OUTPUT. onActivityResult checks the file, writes the thumbnail if the
 * camera returned one, and finishes through setReturnResult. Errors caught here go to handleError,
 * which ends the activity with RESULT_CANCELED, and each step is logged to Logcat and to a log
 * file under the app's external files directory.
 */
package my.com.quavero.stad.androidv2.ui.camera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CaptureImageActivity extends AppCompatActivity {

    /**
     * Simple class name, used both as the Logcat tag and as the tag written into each log file
     * entry.
     */
    private static final String logTag = CaptureImageActivity.class.getSimpleName();

    /**
     * Null until prepareDirectories sets it to a folder inside the app's external files directory.
     */
    private String dataPath = null;
    /**
     * Stays null unless the caller passes a non-null "imagePath" extra or the instance is
     * restored; prepareDirectories then fills in a default inside dataPath.
     */
    private String imagePath = null;
    private String thumbnailPath = null;

    /**
     * Uri of the emptied image file, handed to the camera app as the place to write the full-size
     * photo.
     */
    private Uri imageUri = null;

    /**
     * Must run before the camera is launched, because it sets dataPath, imagePath and imageUri; on
     * any failure handleError finishes the activity, which startCamera then detects through
     * isFinishing.
     */
    private void prepareDirectories() {
        try {
            // The true flag deletes the camera log file first, so each capture attempt starts a
            // fresh log.
            writeLog("Stad.AndroidV2.UI.Camera", logTag, "initialize.", true, null);

            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                throw new Exception("External storage is not accessible or mounted.");
            }


            writeLog("Stad.AndroidV2.UI.Camera", logTag, "initialize: Create _dataPath directory.", false, null);

            // mkdir creates only this last folder level, which relies on the external files
            // directory itself already existing.
            this.dataPath = this.getExternalFilesDir(null).toString() + "/Stad.AndroidV2.UI.Camera";
            File dataDir = new File(this.dataPath);
            if (!dataDir.exists() || !dataDir.isDirectory()) {
                if (!dataDir.mkdir()) {
                    throw new Exception("Could not create data directory '" + dataDir.toString() + "'.");
                }
            }


            writeLog("Stad.AndroidV2.UI.Camera", logTag, "initialize: Create _imagePath.", false, null);

            // A path supplied by the caller or restored from saved state is kept; the default file
            // name is used only when none came in.
            if (this.imagePath == null) {
                this.imagePath = this.dataPath + "/Stad.AndroidV2.UI.Camera.image.jpg";
            }

            File imageFile = new File(this.imagePath);
            // Any earlier photo is removed and a new empty file is created, so a non-empty file
            // after capture can only come from this capture.
            if (imageFile.exists()) {
                imageFile.delete();
            }

            imageFile.createNewFile();

            this.imageUri = Uri.fromFile(imageFile);


            if (this.thumbnailPath == null) {
                this.thumbnailPath = this.dataPath + "/Stad.AndroidV2.UI.Camera.thumbnailimage.jpg";
            }

            File thumbnailFile = new File(this.thumbnailPath);
            // The old thumbnail is deleted but not recreated; it is written again only if the
            // camera returns a thumbnail bitmap.
            if (thumbnailFile.exists()) {
                thumbnailFile.delete();
            }

        }
        catch (Exception mException) {
            handleError(mException, true);
        }
    }

    /**
     * Called from onCreate when the permission is already granted or not needed, and from
     * onRequestPermissionsResult after a grant.
     */
    private void startCamera() {
        try {
            prepareDirectories();
            // The files could not be prepared: the error is already the result.
            if (this.isFinishing()) {
                return;
            }

            writeLog("Stad.AndroidV2.UI.Camera", logTag, "Camera Activity started.", false, null);

            Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // If no app handles ACTION_IMAGE_CAPTURE, nothing is launched and the capture ends
            // as cancelled.
            if (mIntent.resolveActivity(this.getPackageManager()) != null) {
                // With EXTRA_OUTPUT set, the camera writes the full photo to imageUri instead of
                // returning it in the result intent.
                mIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.imageUri);
                // Request code 1 is what onActivityResult checks to recognise this capture.
                startActivityForResult(mIntent, 1);
            }
            else {
                setReturnResult(RESULT_CANCELED, null, null, "No camera app found.");
            }
        }
        catch (Exception mException) {
            handleError(mException, true);
        }
    }

    /**
     * Shorthand for results that carry no exception.
     */
    private void setReturnResult(int pResultCode, String pImagePath, String pThumbnailImagePath, String pStatusMsg) {
        this.setReturnResultWithException(pResultCode, pImagePath, pThumbnailImagePath, pStatusMsg, null);
    }

    /**
     * Logs the three values, with nulls shown as empty text, puts them and the exception into the
     * result intent and finishes the activity.
     */
    private void setReturnResultWithException(int pResultCode, String pImagePath, String pThumbnailImagePath, String pStatusMsg, Exception pException) {
        String mMessage;

        mMessage = "imagePath: " + (pImagePath == null ? "" : pImagePath);
        mMessage += "\nthumbnailImagePath: " + (pThumbnailImagePath == null ? "" : pThumbnailImagePath);
        mMessage += "\nStatus Message: " + (pStatusMsg == null ? "" : pStatusMsg);

        writeLog("Stad.AndroidV2.UI.Camera", logTag, "setReturnResult: \n" + mMessage, false, null);

        Intent mIntent = new Intent();
        mIntent.putExtra("imagePath", pImagePath);
        mIntent.putExtra("thumbnailImagePath", pThumbnailImagePath);
        mIntent.putExtra("statusMsg", pStatusMsg);
        // Exception is Serializable, so it can travel as an extra; it is null on success and on
        // cancel.
        mIntent.putExtra("exception", pException);
        this.setResult(pResultCode, mIntent);
        this.finish();
    }

    /**
     * Falls back to a fixed message because getMessage can return null. With returnResult true the
     * error ends the activity as cancelled; with false only a Toast is shown and the activity
     * stays open.
     */
    private void handleError(Exception pException, boolean returnResult) {
        String mMessage = pException.getMessage();
        if (mMessage == null) {
            mMessage = "Unknown exception message.";
        }

        writeLog("Stad.AndroidV2.UI.Camera", logTag, mMessage, false, pException);

        if (returnResult) {
            setReturnResultWithException(RESULT_CANCELED, null, null, mMessage, pException);
        }
        else {
            Toast.makeText(this, mMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes to Logcat first, so the message is kept even if writing the file fails. It then
     * writes a block of time, module id, tag, message, optional stack trace and a separator line
     * to logs/<module id>.log.txt under the external files directory. pOverwrite deletes the file
     * first and opens it without append; otherwise the block is appended. Failures of the logging
     * itself go to Logcat and a Toast and are not passed to the caller.
     */
    private void writeLog(String pModuleId, String pLogTag, String pMessage, boolean pOverwrite, Exception pException) {
        try {
            String mMessage = null;

            if (pException == null) {
                Log.i(CaptureImageActivity.logTag, pMessage);
            }
            else {
                Log.e(CaptureImageActivity.logTag, pMessage, pException);
            }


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
                // The full stack trace is turned into text so it can be written as one entry.
                pException.printStackTrace(mPrintWriter);

                mMessage = mStringWriter.toString();
            }


            FileOutputStream mFileOutputStream = new FileOutputStream(mFile, !pOverwrite);
            // Auto-flush only when appending.
            PrintWriter mPrintWriter = new PrintWriter(mFileOutputStream, !pOverwrite);

            mPrintWriter.println("Date Time: " + mDateTime);
            mPrintWriter.println("Modole ID: " + pModuleId);
            mPrintWriter.println("Log Tag: " + pLogTag);
            mPrintWriter.println("Log Message: " + pMessage);
            if (mMessage != null) {
                mPrintWriter.println("Stack Trace: " + mMessage);
            }
            mPrintWriter.println("---------------------------------------------------------------------------------");

            // Flushing before close makes sure buffered text reaches the file.
            mPrintWriter.flush();

            mPrintWriter.close();
            mFileOutputStream.close();

        }
        catch (Exception mException) {
            Log.e(CaptureImageActivity.logTag, mException.getMessage(), mException);
            Toast.makeText(this, mException.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pIntentData) {
        try {
            // Any other request code is treated as a cancel.
            if (pRequestCode == 1) {
                if (pResultCode == RESULT_OK) {
                    writeLog("Stad.AndroidV2.UI.Camera", logTag, "onActivityResult: Captured image file: " + imagePath, false, null);

                    File imageFile = new File(imagePath);
                    // prepareDirectories left the file empty, so a length of zero means the camera
                    // reported success without writing the photo.
                    if (!imageFile.exists() || !(imageFile.length() > 0)) {
                        throw new Exception("onActivityResult: Image file not found or 0 bytes: " + imagePath);
                    }


                    writeLog("Stad.AndroidV2.UI.Camera", logTag, "onActivityResult: Get thumbnail image path.", false, null);

                    String resultThumbnailPath;

                    // The "data" extra holds a small preview bitmap; it is optional, so a missing
                    // one gives a null thumbnail path rather than an error.
                    if ((pIntentData != null) && (pIntentData.getExtras() != null) && (pIntentData.getExtras().containsKey("data"))) {
                        Bitmap mThumbnailImageBitmap = (Bitmap) pIntentData.getExtras().get("data");
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // Quality 100 is the highest JPEG quality setting.
                        mThumbnailImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        byte[] imagebytes = bos.toByteArray();
                        File thumbnailFile = new File(thumbnailPath);

                        FileOutputStream mFileOutputStream = new FileOutputStream(thumbnailFile);
                        mFileOutputStream.write(imagebytes);
                        mFileOutputStream.flush();
                        mFileOutputStream.close();

                        resultThumbnailPath = thumbnailPath;
                    }
                    else {
                        writeLog("Stad.AndroidV2.UI.Camera", logTag, "onActivityResult: intent data not available for thumbnail.", false, null);
                        resultThumbnailPath = null;
                    }

                    setReturnResult(RESULT_OK, imagePath, resultThumbnailPath, "Capture image successful.");

                }
                else {
                    writeLog("Stad.AndroidV2.UI.Camera", logTag, "onActivityResult: Capture image cancelled.", false, null);
                    setReturnResult(RESULT_CANCELED, null, null, "Capture image cancelled.");
                }
            }
            else {
                setReturnResult(RESULT_CANCELED, null, null, "Capture image cancelled.");
            }
        }
        catch (Exception mException) {
            handleError(mException, true);
        }
    }

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        Intent mIntent = this.getIntent();
        // An extra that is present but null leaves imagePath null, so the default path is used
        // later.
        if (mIntent.hasExtra("imagePath")) {
            if (mIntent.getStringExtra("imagePath") != null) {
                this.imagePath = mIntent.getStringExtra("imagePath");
            }
        }
        if (mIntent.hasExtra("thumbnailImagePath")) {
            if (mIntent.getStringExtra("thumbnailImagePath") != null) {
                this.thumbnailPath = mIntent.getStringExtra("thumbnailImagePath");
            }
        }

        // Recreated, e.g. by a rotation, while the camera app is in front: its photo is still to
        // come into the same files, so the camera is not started again.
        if (pSavedInstanceState != null) {
            // These restored values replace any paths read from the intent just above.
            this.imagePath = pSavedInstanceState.getString("imagePath");
            this.thumbnailPath = pSavedInstanceState.getString("thumbnailImagePath");
            return;
        }

        // Api level check
        if (Build.VERSION.SDK_INT >= 23) {
            // Request code 100 is the one matched in onRequestPermissionsResult.
            if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 100);
            } else {
                startCamera();
            }
        } else {
            startCamera();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle pOutState) {
        super.onSaveInstanceState(pOutState);
        // Saved so that onActivityResult after recreation looks in the same files the camera was
        // told to write to.
        pOutState.putString("imagePath", this.imagePath);
        pOutState.putString("thumbnailImagePath", this.thumbnailPath);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100: {
                // An empty grantResults array is treated the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Camera permission granted.", Toast.LENGTH_LONG).show();
                    startCamera();
                } else {
                    // On denial the activity is left open with no result set, since neither finish
                    // nor setReturnResult is called.
                    Toast.makeText(this, "Camera permission denied.", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
