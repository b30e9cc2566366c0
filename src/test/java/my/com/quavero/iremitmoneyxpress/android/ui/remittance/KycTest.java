/*
 * Robolectric tests of the three-page KYC form reached from the remittance menu. They cover a new
 * passport registration with two photos and a signature, editing a stored KYC, reading the birth
 * year and gender from an NRIC number, and the checks that stop a form. Helpers open the first
 * page, pick spinner values once their items load, and act out the camera and signature screens:
 * each is built from the intent Kyc3 starts, and its result is handed back to Kyc3. Saved values
 * are read back from the server store's Kyc row for the user.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.remittance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import my.com.quavero.iremitmoneyxpress.android.AppTest;
import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.ui.airtime.AirtimeTopupTest;
import my.com.quavero.stad.androidv2.ui.camera.CaptureImageActivity;
import my.com.quavero.stad.androidv2.ui.signature.CaptureSignatureActivity;

/**
 * Native graphics lets Bitmap.createBitmap and compress in photo() produce real JPEG bytes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KycTest extends AppTest {

    /** The remittance menu as it shows after a login of the user. */
    static RemittanceMenuActivity remittanceMenuAs(String userId) throws Exception {
        SendMoneyIntroTest.loggedInAs(userId);
        return Robolectric.buildActivity(RemittanceMenuActivity.class).setup().get();
    }

    static Kyc1Activity kyc1(RemittanceMenuActivity menu) throws Exception {
        click(menu, R.id.menu12TextView);
        Kyc1Activity kyc1 = next(Kyc1Activity.class);
        // The nationality spinner holding more than one item shows the country list has arrived.
        idleUntil(() -> ((Spinner) kyc1.findViewById(R.id.nationalitySpinner)).getCount() > 1);
        return kyc1;
    }

    static void select(Activity a, int id, String value) throws Exception {
        Spinner spinner = a.findViewById(id);
        // The test waits until the value is offered before selecting it. The main looper is then
        // idled so the spinner's selection listener runs before the next step.
        idleUntil(() -> position(spinner, value) >= 0);
        spinner.setSelection(position(spinner, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int position(Spinner spinner, String value) {
        // A missing adapter counts as not found (-1), so the wait in select keeps going until the
        // adapter is set. Items are compared to the value with equals, which matches only string
        // items.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            if (value.equals(spinner.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    static Object selected(Activity a, int id) {
        return ((Spinner) a.findViewById(id)).getSelectedItem();
    }

    static Map<String, String> storedKyc(String userId) {
        return server.store.find("Kyc", "dbcode", userId);
    }

    /**
     * The phone's camera app: takes a picture into the file it is asked to and reports OK. The phone is turned
     * while the camera app is in front, which makes the capture screen anew.
     */
    static void photo(Kyc3Activity kyc3, int button) throws Exception {
        click(kyc3, button);
        // The capture screen is built from the very intent Kyc3 started for a result.
        Intent toCamera = shadowOf(kyc3).getNextStartedActivityForResult().intent;
        ActivityController<CaptureImageActivity> turned = Robolectric.buildActivity(CaptureImageActivity.class, toCamera).setup();
        // The capture screen in turn starts the system camera with an output file.
        Intent camera = shadowOf(turned.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the ID photo goes into the app's own folder, not the shared pictures
        assertTrue(out.getPath().startsWith(kyc3.getExternalFilesDir(null).getPath()));
        // recreate rebuilds the capture screen as a turn of the phone would. The next assertion
        // checks that the rebuilt screen does not start the camera a second time.
        CaptureImageActivity capture = turned.recreate().get();
        ShadowActivity.IntentForResult again = shadowOf(capture).peekNextStartedActivityForResult();
        assertTrue("camera started again", again == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(again.intent.getAction()));
        // A 40x30 JPEG is written to the path named in the camera intent, as a camera app would
        // do.
        try (FileOutputStream f = new FileOutputStream(out.getPath())) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        // The OK result goes to the rebuilt screen, which must finish. Its result code and intent
        // are then passed back to Kyc3 as its own activity result.
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertTrue(capture.isFinishing());
        shadowOf(kyc3).receiveResult(toCamera, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        // Clearing the started activities keeps later next() and nextScreen() checks from seeing
        // the camera or capture intents.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    static void signature(Kyc3Activity kyc3) throws Exception {
        click(kyc3, R.id.btnSignature);
        Intent toSignature = shadowOf(kyc3).getNextStartedActivityForResult().intent;
        CaptureSignatureActivity signature = Robolectric.buildActivity(CaptureSignatureActivity.class, toSignature).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(signature, R.id.btnCaptureSignature);
        // The capture screen must report OK, and its result intent is passed back to Kyc3 as the
        // signature.
        assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());
        shadowOf(kyc3).receiveResult(toSignature, Activity.RESULT_OK, shadowOf(signature).getResultIntent());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    static void phoneWithCamera() {
        Context app = RuntimeEnvironment.getApplication();
        // The camera permission, mounted external storage, and a package-manager activity
        // answering ACTION_IMAGE_CAPTURE with the default category together let the app find and
        // use a camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.CaptureActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    @Test
    public void registersAPassportKycWithPhotosAndSignatureThenShowsIt() throws Exception {
        phoneWithCamera();
        Kyc1Activity kyc1 = kyc1(remittanceMenuAs("U0000002"));
        // A new KYC shows this text in place of an id until the server assigns one.
        assertEquals("System generated", text(kyc1, R.id.kycIdEditText));
        type(kyc1, R.id.firstNameEditText, "Siti");
        type(kyc1, R.id.lastNameEditText, "Aminah");
        select(kyc1, R.id.idTypeSpinner, "PASSPORT");
        type(kyc1, R.id.idNoEditText, "A12345678");
        // The day and month are typed as single digits. The view below shows them stored with a
        // leading zero, as "03" and "04".
        type(kyc1, R.id.passportIssueDateDayEditText, "3");
        type(kyc1, R.id.passportIssueDateMonthEditText, "4");
        type(kyc1, R.id.passportIssueDateYearEditText, "2020");
        type(kyc1, R.id.passportExpiryDateDayEditText, "2");
        type(kyc1, R.id.passportExpiryDateMonthEditText, "4");
        type(kyc1, R.id.passportExpiryDateYearEditText, "2030");
        type(kyc1, R.id.passportIssuePlaceEditText, "INDONESIA");
        type(kyc1, R.id.phoneEditText, "0198765432");
        select(kyc1, R.id.nationalitySpinner, "INDONESIA");
        type(kyc1, R.id.birthDateDayEditText, "9");
        type(kyc1, R.id.birthDateMonthEditText, "7");
        type(kyc1, R.id.birthDateYearEditText, "1992");
        select(kyc1, R.id.genderSpinner, "Female");
        click(kyc1, R.id.btnNext);

        Kyc2Activity kyc2 = next(Kyc2Activity.class);
        type(kyc2, R.id.addressEditText, "3 Jalan Mawar");
        type(kyc2, R.id.postcodeEditText, "40000");
        select(kyc2, R.id.stateSpinner, "Selangor");
        // The country spinner starts on MALAYSIA without being chosen.
        assertEquals("MALAYSIA", selected(kyc2, R.id.countrySpinner));
        type(kyc2, R.id.cityEditText, "Shah Alam");
        select(kyc2, R.id.remittancePurposeSpinner, "Family Support");
        select(kyc2, R.id.occupationSpinner, "Clerk");
        select(kyc2, R.id.customerTypeSpinner, "Permanent Resident");
        select(kyc2, R.id.employerTypeSpinner, "Employed");
        type(kyc2, R.id.employerNameEditText, "Kedai Maju");
        select(kyc2, R.id.fundSourceSpinner, "Salary");
        type(kyc2, R.id.cardNoEditText, "4000111122223333");
        type(kyc2, R.id.expiryMonthEditText, "7");
        // Month 7 and year 28 are stored as "072028": the month is padded to two digits and the
        // year written in full.
        type(kyc2, R.id.expiryYearEditText, "28");
        click(kyc2, R.id.btnNext);

        Kyc3Activity kyc3 = next(Kyc3Activity.class);
        photo(kyc3, R.id.btnPhoto1);
        photo(kyc3, R.id.btnPhoto2);
        signature(kyc3);
        click(kyc3, R.id.btnConfirm);
        // no second registration can be sent while this one runs
        assertFalse(kyc3.findViewById(R.id.btnConfirm).isEnabled());
        RemittanceMenuActivity menu = next(RemittanceMenuActivity.class);
        // The success toast shows after the screens return to the remittance menu.
        assertEquals(kyc3.getString(R.string.registerKycSuccess), ShadowToast.getTextOfLatestToast());

        Map<String, String> stored = storedKyc("U0000002");
        assertFalse(stored.get("photo1").isEmpty());
        assertFalse(stored.get("photo2").isEmpty());
        assertFalse(stored.get("digital_signature").isEmpty());
        assertEquals("072028", stored.get("finexus_wallet_expdt"));

        // Opening the form again shows the stored KYC in view mode: the edit button is visible,
        // the fields are disabled, and the id comes from the stored row.
        Kyc1Activity view = kyc1(menu);
        idleUntil(() -> "INDONESIA".equals(selected(view, R.id.nationalitySpinner)));
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnEdit).getVisibility());
        assertFalse(view.findViewById(R.id.firstNameEditText).isEnabled());
        assertEquals(stored.get("kyc_id"), text(view, R.id.kycIdEditText));
        assertEquals("Siti", text(view, R.id.firstNameEditText));
        assertEquals("PASSPORT", selected(view, R.id.idTypeSpinner));
        assertEquals("A12345678", text(view, R.id.idNoEditText));
        assertEquals("03", text(view, R.id.passportIssueDateDayEditText));
        assertEquals("04", text(view, R.id.passportIssueDateMonthEditText));
        assertEquals("2030", text(view, R.id.passportExpiryDateYearEditText));
        assertEquals("09", text(view, R.id.birthDateDayEditText));
        assertEquals("07", text(view, R.id.birthDateMonthEditText));
        assertEquals("Female", selected(view, R.id.genderSpinner));
    }

    @Test
    public void editSavesAChangeOfTheStoredKyc() throws Exception {
        Kyc1Activity kyc1 = kyc1(remittanceMenuAs("U0000001"));
        idleUntil(() -> "MALAYSIA".equals(selected(kyc1, R.id.nationalitySpinner)));
        assertEquals("NRIC NO", selected(kyc1, R.id.idTypeSpinner));
        click(kyc1, R.id.btnEdit);
        click(kyc1, R.id.btnNext);

        Kyc2Activity kyc2 = next(Kyc2Activity.class);
        assertEquals("12 Jalan Maju, Taman Sentosa", text(kyc2, R.id.addressEditText));
        // The stored choices are selected only once each catalogue loads, so the test waits for
        // all four before changing anything.
        idleUntil(() -> "Selangor".equals(selected(kyc2, R.id.stateSpinner)) && "Salary".equals(selected(kyc2, R.id.fundSourceSpinner))
            && "Engineer".equals(selected(kyc2, R.id.occupationSpinner)) && "Family Support".equals(selected(kyc2, R.id.remittancePurposeSpinner)));
        type(kyc2, R.id.addressEditText, "20 Jalan Baru");
        // When editing a stored KYC, Next on the second page saves and returns to the menu without
        // the photo page.
        click(kyc2, R.id.btnNext);

        next(RemittanceMenuActivity.class);
        assertEquals(kyc2.getString(R.string.registerKycSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals("20 Jalan Baru", storedKyc("U0000001").get("add"));
        // The unchanged birth date is saved as it was, in year/month/day form.
        assertEquals("1985/01/01", storedKyc("U0000001").get("birth_date_string"));
    }

    @Test
    public void newKycAsksForTheNationalityBeforeTheCountriesLoadAndReadsOnlyDigitsOfAnNric() throws Exception {
        RemittanceMenuActivity menu = remittanceMenuAs("U0000002");
        List<Runnable> held = holdTasks();
        click(menu, R.id.menu12TextView);
        Kyc1Activity kyc1 = next(Kyc1Activity.class);
        // The PIN and KYC lookups answer (no KYC: a new one); the country list they then ask for has not come.
        while (kyc1.findViewById(R.id.btnEdit).getVisibility() != View.GONE) {
            held.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        type(kyc1, R.id.firstNameEditText, "Siti");
        type(kyc1, R.id.lastNameEditText, "Aminah");
        select(kyc1, R.id.idTypeSpinner, "NRIC NO");
        // A letter inside the number leaves the birth year empty, and gender keeps its default of
        // Male.
        type(kyc1, R.id.idNoEditText, "9A0709105431");
        assertEquals("", text(kyc1, R.id.birthDateYearEditText));
        assertEquals("Male", selected(kyc1, R.id.genderSpinner));
        // With a letter only in the last place, "92" is still read as 1992 but gender is not
        // changed. A final digit of 2 below switches gender to Female.
        type(kyc1, R.id.idNoEditText, "92070910543X");
        assertEquals("1992", text(kyc1, R.id.birthDateYearEditText));
        assertEquals("Male", selected(kyc1, R.id.genderSpinner));
        type(kyc1, R.id.idNoEditText, "920709105432");
        assertEquals("Female", selected(kyc1, R.id.genderSpinner));
        type(kyc1, R.id.phoneCountryCodeEditText, "60");
        type(kyc1, R.id.phoneEditText, "0198765432");
        click(kyc1, R.id.btnNext);
        // The countries never loaded, so no nationality could be chosen. Next shows the
        // nationality snackbar and opens no screen.
        assertEquals(kyc1.getString(R.string.nationalityEmpty), AirtimeTopupTest.snackbar(kyc1));
        assertNull(SendMoneyIntroTest.nextScreen());
    }

    @Test
    public void formsStopAtAnEmptyNameAndAMissingSignature() throws Exception {
        Kyc1Activity kyc1 = kyc1(remittanceMenuAs("U0000002"));
        type(kyc1, R.id.lastNameEditText, "Aminah");
        // With only the last name typed, the form stops with an error on the first-name field.
        click(kyc1, R.id.btnNext);
        assertEquals(kyc1.getString(R.string.firstNameEmpty), ((EditText) kyc1.findViewById(R.id.firstNameEditText)).getError().toString());
        assertNull(SendMoneyIntroTest.nextScreen());

        // The third page is opened directly with valid details from the first two pages but no
        // photos or signature. Confirm then opens nothing and stores no KYC.
        Intent intent = new Intent(kyc1, Kyc3Activity.class).putExtra("action", "Add").putExtra("kycNo", "").putExtra("kycId", "")
            .putExtra("firstName", "Siti").putExtra("lastName", "Aminah").putExtra("idType", "NRIC NO")
            .putExtra("passportNo", "920709105432").putExtra("birthDate", "1992/07/09").putExtra("gender", "Female");
        Kyc3Activity kyc3 = Robolectric.buildActivity(Kyc3Activity.class, intent).setup().get();
        click(kyc3, R.id.btnConfirm);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SendMoneyIntroTest.nextScreen());
        assertNull(storedKyc("U0000002"));
    }
}
