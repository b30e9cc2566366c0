/*
 * Runs the last step of a KYC registration: it captures two ID photos and a signature, then
 * submits them with the personal, employment and card details carried in from the launching
 * Intent. onCreate reads those extras and the action ("Add", "Edit" or "View"), which decides
 * whether Confirm is shown and whether the photo buttons work. Each capture button starts a camera
 * or signature activity for a result. onActivityResult tells these results apart by request code;
 * it rewrites each photo as greyscale in place, shows a 160x160 preview, and keeps the signature
 * bytes. Confirm calls next, which requires a signature and then starts RegisterKycTask. On any
 * status other than the empty string, the task clears the task stack and opens
 * RemittanceMenuActivity.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.remittance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.KycBLL;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;
import my.com.quavero.stad.androidv2.ui.camera.CaptureImageActivity;
import my.com.quavero.stad.androidv2.ui.signature.CaptureSignatureActivity;

public class Kyc3Activity extends AppCompatActivity {
    /**
     * Root form view, used as the anchor for every Snackbar message.
     */
    private View _kycView;
    private ImageView _photo1ImageView;
    private ImageView _photo2ImageView;
    private ImageView _signatureImageView;

    private View _progressView;
    private ProgressBar _progressBar;

    /**
     * Set when a registration starts and cleared again by onPostExecute or onCancelled.
     */
    private RegisterKycTask mRegisterKycTask = null;

    private Button _btnPhoto1;
    private Button _btnPhoto2;
    private Button _btnSignature;

    private Button _btnBack;
    private Button _btnConfirm;

    /**
     * Request codes that onActivityResult uses to tell the two photo captures and the signature
     * capture apart, so each must stay distinct.
     */
    private static final int CAPTURE_IMAGE_REQUEST1 = 1;
    private static final int CAPTURE_IMAGE_REQUEST2 = 2;
    private static final int CAPTURE_SIGNATURE_REQUEST = 3;

    /**
     * Chooses the screen mode from the Intent: "Add" enables photo capture, "Edit" and "View"
     * disable it, and "View" also hides Confirm.
     */
    private String _action = "";
    private String _userId = "";

    private String _kycNo = "";
    private String _kycId = "";

    private String _firstName = "";
    private String _lastName = "";
    private String _passportNo = "";
    private String _phoneCountryCode = "";
    private String _phone = "";
    private String _nationality = "";
    private String _birthDate = "";
    private String _gender = "";
    private String _idType = "";
    private String _address = "";
    private String _postcode = "";
    private String _country = "";
    private String _state = "";
    private String _city = "";
    private String _passportIssueDate = "";
    private String _passportExpiryDate = "";
    private String _passportIssuePlace = "";

    private String _remittancePurpose = "";
    private String _occupation = "";
    private String _customerType = "";
    private String _employerType = "";
    private String _employerName = "";
    private String _fundSource = "";

    private String _cardNo = "";
    private String _expiryDate = "";
    private String _remittancePin = "";

    /**
     * Set only from the signature activity's result and cleared before each new capture; next
     * refuses to submit while it is null.
     */
    private byte[] _signaturePhotoByte = null;
    /**
     * Absolute paths of the greyscale photo files. They stay as the empty string when no photo was
     * taken, which RegisterKycTask treats as no photo.
     */
    private String _photoPath1 = "";
    private String _photoPath2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kyc3);

        _userId = Prefs.getUserUid(Kyc3Activity.this);

        _photo1ImageView = (ImageView) findViewById(R.id.photo1ImageView);
        _photo2ImageView = (ImageView) findViewById(R.id.photo2ImageView);
        _signatureImageView = (ImageView) findViewById(R.id.signatureImageView);

        _progressView = findViewById(R.id.progress_form);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _kycView = findViewById(R.id.kyc_form);

        _progressBar.setVisibility(View.INVISIBLE);

        _btnPhoto1 = (Button) findViewById(R.id.btnPhoto1);
        _btnPhoto1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                capturePhoto1();
            }
        });

        _btnPhoto2 = (Button) findViewById(R.id.btnPhoto2);
        _btnPhoto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                capturePhoto2();
            }
        });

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
                Kyc3Activity.this.finish();
            }
        });

        _btnConfirm = (Button) findViewById(R.id.btnConfirm);
        _btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        Intent intent = getIntent();

        // getStringExtra returns null for a missing key, so any extra the launcher omits makes its
        // field null rather than the empty default.
        _action = intent.getStringExtra("action");

        _kycNo = intent.getStringExtra("kycNo");
        _kycId = intent.getStringExtra("kycId");

        _firstName = intent.getStringExtra("firstName");
        _lastName = intent.getStringExtra("lastName");
        _idType = intent.getStringExtra("idType");
        _passportNo = intent.getStringExtra("passportNo");
        _phoneCountryCode = intent.getStringExtra("phoneCountryCode");
        _phone = intent.getStringExtra("phone");
        _nationality = intent.getStringExtra("nationality");
        _birthDate = intent.getStringExtra("birthDate");
        _gender = intent.getStringExtra("gender");
        _address = intent.getStringExtra("address");
        _postcode = intent.getStringExtra("postcode");
        _country = intent.getStringExtra("country");
        _state = intent.getStringExtra("state");
        _city = intent.getStringExtra("city");
        _passportIssueDate = intent.getStringExtra("passportIssueDate");
        _passportExpiryDate = intent.getStringExtra("passportExpiryDate");
        _passportIssuePlace = intent.getStringExtra("passportIssuePlace");

        _remittancePurpose = intent.getStringExtra("remittancePurpose");
        _occupation = intent.getStringExtra("occupation");
        _customerType = intent.getStringExtra("customerType");
        _employerType = intent.getStringExtra("employerType");
        _employerName = intent.getStringExtra("employerName");
        _fundSource = intent.getStringExtra("fundSource");

        _cardNo = intent.getStringExtra("cardNo");
        _expiryDate = intent.getStringExtra("expiryDate");
        _remittancePin = intent.getStringExtra("remittancePin");

        // Only "View" hides Confirm and passes false. Any other action, including a missing one,
        // shows Confirm and passes true.
        if("View".equals(_action)) {
            setEnabled(false);
            _btnConfirm.setVisibility(View.GONE);
        } else {
            setEnabled(true);
            _btnConfirm.setVisibility(View.VISIBLE);
        }
    }

    private void capturePhoto1() {
        Intent intent = new Intent(Kyc3Activity.this, CaptureImageActivity.class);

        // Builds a unique file name from the current time in milliseconds inside a RemitApp
        // subfolder. The capture activity starts only when that folder already exists or can be
        // created; otherwise the tap does nothing.
        String imagePathName = "RemitApp1-" + System.currentTimeMillis() + ".jpg";
        // ID photos stay in the app's own folder, out of the shared gallery.
        File dcimPathFolder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File dcimPath = new File(dcimPathFolder, "RemitApp");

        if(dcimPath.exists() || dcimPath.mkdirs()) {
            File imagePathNameFile = new File(dcimPath, imagePathName);
            String imagePath = imagePathNameFile.getAbsolutePath();

            intent.putExtra("imagePath", imagePath);
            startActivityForResult(intent, CAPTURE_IMAGE_REQUEST1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_IMAGE_REQUEST1) {
            if (resultCode == RESULT_OK) {
                // The capture activity reports the path it wrote. The photo is rewritten as
                // greyscale, and the path returned by convertToGrey replaces the stored one. The
                // file is then decoded and scaled to exactly 160 by 160 pixels for the preview,
                // ignoring aspect ratio.
                _photoPath1 = data.getStringExtra("imagePath");
                String statusMsg = data.getStringExtra("statusMsg");
                String imageThumbnailPath = data.getStringExtra("thumbnailImagePath");

                _photoPath1 = convertToGrey(_photoPath1);

                // Shows the greyscale file's path to the user as a long toast.
                Toast.makeText(Kyc3Activity.this, _photoPath1, Toast.LENGTH_LONG).show();
                _photo1ImageView.setImageDrawable(null);

                Drawable myImage = BitmapDrawable.createFromPath(_photoPath1);
                Bitmap b = ((BitmapDrawable) myImage).getBitmap();
                Bitmap yourSelectedImage = Bitmap.createScaledBitmap(b, 160, 160, false);
                Drawable d = new BitmapDrawable(getResources(), yourSelectedImage);

                _photo1ImageView.setImageDrawable(d);
            }
        }

        if (requestCode == CAPTURE_IMAGE_REQUEST2) {
            if (resultCode == RESULT_OK) {
                // Handled the same way as the first photo, filling the second path and preview.
                _photoPath2 = data.getStringExtra("imagePath");
                String statusMsg = data.getStringExtra("statusMsg");
                String imageThumbnailPath = data.getStringExtra("thumbnailImagePath");

                _photoPath2= convertToGrey(_photoPath2);

                Toast.makeText(Kyc3Activity.this, _photoPath2, Toast.LENGTH_LONG).show();
                _photo2ImageView.setImageDrawable(null);

                Drawable myImage = BitmapDrawable.createFromPath(_photoPath2);
                Bitmap b = ((BitmapDrawable) myImage).getBitmap();
                Bitmap yourSelectedImage = Bitmap.createScaledBitmap(b, 160, 160, false);
                Drawable d = new BitmapDrawable(getResources(), yourSelectedImage);

                _photo2ImageView.setImageDrawable(d);
            }
        }

        if (requestCode == CAPTURE_SIGNATURE_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The byte array is what gets submitted; the image file path is used only to show
                // the preview.
                _signaturePhotoByte = data.getByteArrayExtra("signatureByteArray");
                String signatureImagePath = data.getStringExtra("signatureImagePath");
                String statusMsg = data.getStringExtra("statusMsg");

                _signatureImageView.setImageDrawable(null);
                _signatureImageView.setImageURI(Uri.fromFile(new File(signatureImagePath)));
            }
        }
    }

    private void capturePhoto2() {
        Intent intent = new Intent(Kyc3Activity.this, CaptureImageActivity.class);

        // Same flow as capturePhoto1, but with a "RemitApp2-" prefix and request code 2, so the
        // result lands in the second photo slot.
        String imagePathName = "RemitApp2-" + System.currentTimeMillis() + ".jpg";
        // ID photos stay in the app's own folder, out of the shared gallery.
        File dcimPathFolder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File dcimPath = new File(dcimPathFolder, "RemitApp");

        if(dcimPath.exists() || dcimPath.mkdirs()) {
            File imagePathNameFile = new File(dcimPath, imagePathName);
            String imagePath = imagePathNameFile.getAbsolutePath();

            intent.putExtra("imagePath", imagePath);
            startActivityForResult(intent, CAPTURE_IMAGE_REQUEST2);
        }
    }

    /**
     * Decodes the file and redraws it through a colour matrix with saturation 0 onto a new
     * ARGB_8888 bitmap of the same size. It then overwrites the same file as a JPEG. Returns the
     * same path, or null when opening or writing the file throws IOException.
     */
    private String convertToGrey(String pathOfNewImage) {
        Bitmap bitmap = BitmapFactory.decodeFile(pathOfNewImage);

        Bitmap bmpGrayscale = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bitmap, 0, 0, paint);

        try {
            FileOutputStream out = new FileOutputStream(pathOfNewImage);
            // Quality 30 on the 0 to 100 JPEG scale shrinks the file that RegisterKycTask later
            // reads whole and uploads.
            bmpGrayscale.compress(Bitmap.CompressFormat.JPEG, 30, out);
            out.close();
        } catch (IOException e) {
            pathOfNewImage = null;
        }

        return pathOfNewImage;
    }

    private void captureSignature() {
        // Cleared before launching, so a cancelled capture leaves no signature from an earlier
        // attempt to submit.
        _signaturePhotoByte = null;

        Intent intent = new Intent(Kyc3Activity.this, CaptureSignatureActivity.class);
        startActivityForResult(intent, CAPTURE_SIGNATURE_REQUEST);
    }

    private void next() {
        boolean cancel = false;
        View focusView = null;

        // In "View" mode Confirm is hidden and nothing happens here. Otherwise the signature is
        // the only field checked; when it passes, the form is locked and the progress bar shown
        // before the task starts.
        if("View".equals(_action)) {
        } else {
            if (!cancel && _signaturePhotoByte == null) {
                Snackbar.make(_kycView, R.string.signatureEmpty, 6000).show();
                focusView = _signatureImageView;
                cancel = true;
            }

            /** Switch focus view */
            if (cancel) {
                // focusView is always set when cancel is true, because the only check that sets
                // cancel also sets focusView.
                focusView.requestFocus();
            } else {
                setEnabled(false);
                _progressBar.setVisibility(View.VISIBLE);

                mRegisterKycTask = new RegisterKycTask();
                mRegisterKycTask.execute((Void) null);
            }
        }
    }

    /**
     * The argument controls only Confirm. The photo buttons are enabled for "Add" and disabled for
     * "Edit" and "View" whatever the argument, and for any other action they keep their current
     * state. The signature button is never changed here.
     */
    private void setEnabled(Boolean enabled) {
        _btnConfirm.setEnabled(enabled);
        if("Add".equals(_action)) {
            _btnPhoto1.setEnabled(true);
            _btnPhoto2.setEnabled(true);
        } else if("Edit".equals(_action)) {
            _btnPhoto1.setEnabled(false);
            _btnPhoto2.setEnabled(false);
        } else if("View".equals(_action)) {
            _btnPhoto1.setEnabled(false);
            _btnPhoto2.setEnabled(false);
        }
    }

    public class RegisterKycTask extends AsyncTask<Void, Void, String> {
        private Exception _exception = null;

        @Override
        protected String doInBackground(Void... params) {
            String registerKycStatus = null;

            try {
                KycBLL kycBLL = new KycBLL(Kyc3Activity.this);

                byte[] photo1Byte = null;
                byte[] photo2Byte = null;

                // Photo files are read only in "Add" mode, so "Edit" and "View" always send null
                // for both photos. Each file is read into a buffer sized from File.length.
                if("Add".equals(_action)) {
                    if(!"".equals(_photoPath1)) {
                        File file1 = new File(_photoPath1);
                        byte[] b1 = new byte[(int) file1.length()];

                        FileInputStream fileInputStream1 = new FileInputStream(file1);
                        fileInputStream1.read(b1);
                        fileInputStream1.close();

                        photo1Byte = b1;
                    }

                    if(!"".equals(_photoPath2)) {
                        File file2 = new File(_photoPath2);
                        byte[] b2 = new byte[(int) file2.length()];

                        FileInputStream fileInputStream2 = new FileInputStream(file2);
                        fileInputStream2.read(b2);
                        fileInputStream2.close();

                        photo2Byte = b2;
                    }
                }

                // Passes the empty string as the third name argument and builds the full name from
                // the first and last names joined by one space. The string this call returns is
                // the status that onPostExecute examines.
                registerKycStatus = kycBLL.registerKYCIR(
                        _userId,
                        _kycNo,
                        _kycId,
                        _firstName,
                        "",
                        _lastName,
                        _firstName + " " + _lastName,
                        _gender,
                        _address,
                        _city,
                        _state,
                        _country,
                        _postcode,
                        _phoneCountryCode,
                        _phone,
                        _idType,
                        _passportNo,
                        _passportIssuePlace,
                        _passportIssueDate,
                        _passportExpiryDate,
                        _nationality,
                        _birthDate,
                        _remittancePurpose,
                        photo1Byte,
                        photo2Byte,
                        _occupation,
                        _customerType,
                        _employerName,
                        _employerType,
                        _fundSource,
                        _cardNo,
                        _expiryDate,
                        _remittancePin,
                        _signaturePhotoByte);
            } catch (Exception ex) {
                _exception = ex;
            }

            return registerKycStatus;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Clears the task reference and unlocks the form before reporting, so the user can
            // retry after a failure.
            mRegisterKycTask = null;

            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);

            Context baseContext = Kyc3Activity.this;

            // Exceptions from reading the photo files or from registerKYCIR are reported through
            // Common.handleException instead of the status messages.
            if(_exception != null) {
                Common.handleException(baseContext, _exception);
            } else if(!isCancelled()) {
                // The empty string counts as failure. Any other value, including null when no
                // exception was caught, takes the success branch.
                if ("".equals(result)) {
                    Toast.makeText(baseContext, R.string.registerKycFail, Toast.LENGTH_LONG).show();
                    Snackbar.make(_kycView, R.string.registerKycFail, 6000).show();
                } else if (!"".equals(result)) {
                    Toast.makeText(baseContext, R.string.registerKycSuccess, Toast.LENGTH_LONG).show();
                    Snackbar.make(_kycView, R.string.registerKycSuccess, 6000).show();

                    // Only a registered KYC leaves the form; after a failure it stays for a retry.
                    Kyc3Activity.this.finish();

                    // The new-task and clear-task flags drop the existing activities of the task,
                    // so Back from the menu does not return to the KYC screens.
                    Intent intent = new Intent(Kyc3Activity.this, RemittanceMenuActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute when the task is cancelled, restoring the same form
            // state without showing any message.
            mRegisterKycTask = null;

            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
