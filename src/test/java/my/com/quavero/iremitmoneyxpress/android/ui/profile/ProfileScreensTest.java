/*
 * Robolectric tests of the profile screens. They cover the profile details view, the two-step
 * password change, changing the transaction PIN through the security answer or through the current
 * PIN plus an OTP, the lockout after three wrong answers, and the transaction-PIN check that goes
 * on to the pay-mode screen. Each test logs a fixture user in, opens a screen with open() or
 * through a menu tile, and follows the flow with next(). Validation is read from EditText errors
 * or toasts. Saved results are read back from the server store's Armaster row through agent().
 */
package my.com.quavero.iremitmoneyxpress.android.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import my.com.quavero.iremitmoneyxpress.android.AppTest;
import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.VerifyTrxPinActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.common.device.DeviceActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.login.LoginActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.menu.MainMenuActivity;

public class ProfileScreensTest extends AppTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * setClass points the caller's intent, with any extras it carries, at the requested activity
     * type. setup() then takes the activity through create, start and resume, so its views are
     * ready when it is returned.
     */
    private static <T extends Activity> T open(Intent intent, Class<T> type) {
        return Robolectric.buildActivity(type, intent.setClass(app(), type)).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the field has no error, so a test asserting an expected message fails on
     * the mismatch instead of throwing a NullPointerException.
     */
    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * Finds the Armaster row whose dbcode is the user id, so a test can confirm what a flow saved
     * on the server, such as the transaction PIN or the attempt counter.
     */
    private static Map<String, String> agent(String dbcode) {
        return server.store.find("Armaster", "dbcode", dbcode);
    }

    /** Answers the security question and waits until the answer is checked. */
    private static void answer(final SecurityAnswerAttemptActivity screen, String answer) throws Exception {
        type(screen, R.id.securityAnswerEditText, answer);
        click(screen, R.id.btnNext);
        // The progress bar shows while the answer is being checked. Waiting for it to go away
        // makes the next answer or assertion see the updated screen.
        idleUntil(() -> screen.findViewById(R.id.progressBar).getVisibility() != android.view.View.VISIBLE);
    }

    @Test
    public void profileMenuOpensTheProfileWithDetailsAndAirtime() throws Exception {
        loggedIn("U0000001", "secret123");
        ProfileMenuActivity menu = open(new Intent(), ProfileMenuActivity.class);
        click(menu, R.id.menu11TextView);
        final ProfileActivity profile = next(ProfileActivity.class);
        // The test waits for both the credit and the name, so later assertions never read a form
        // that is only partly filled.
        idleUntil(() -> "200.00".equals(text(profile, R.id.airtimeCreditEditText))
            && "Ali bin Ahmad".equals(text(profile, R.id.fullNameEditText)));
        assertEquals("U0000001", text(profile, R.id.acctNoEditText));
        assertEquals("ali@example.com", text(profile, R.id.emailEditText));
        assertEquals("-", text(profile, R.id.remark1EditText));
    }

    @Test
    public void changedPasswordThenLogsIn() throws Exception {
        loggedIn("U0000001", "secret123");
        ProfileMenuActivity menu = open(new Intent(), ProfileMenuActivity.class);
        click(menu, R.id.menu13ImageView);
        SetPassword1Activity step1 = next(SetPassword1Activity.class);
        type(step1, R.id.currentPasswordEditText, "wrong123");
        click(step1, R.id.btnNext);
        // A wrong current password keeps step 1 open with an error on the field, so retyping the
        // right one and clicking again moves on.
        assertEquals(step1.getString(R.string.currentPasswordNotMatch), error(step1, R.id.currentPasswordEditText));
        type(step1, R.id.currentPasswordEditText, "secret123");
        click(step1, R.id.btnNext);

        SetPassword2Activity step2 = next(SetPassword2Activity.class);
        // "abc12" has five characters and is refused with the six-character message. The
        // mismatched confirmation below is caught before anything is sent.
        type(step2, R.id.newPasswordEditText, "abc12");
        click(step2, R.id.btnConfirm);
        assertEquals(step2.getString(R.string.newPassword6Digits), error(step2, R.id.newPasswordEditText));
        type(step2, R.id.newPasswordEditText, "newpass99");
        type(step2, R.id.newPassword2EditText, "newpass98");
        click(step2, R.id.btnConfirm);
        assertEquals(step2.getString(R.string.newPassword2NotMatch), error(step2, R.id.newPassword2EditText));
        type(step2, R.id.newPassword2EditText, "newpass99");
        // a save the backend doesn't answer leaves the form open for another try
        String backend = backendDown();
        click(step2, R.id.btnConfirm);
        // The confirm button is enabled again only once the failed save has released the form.
        idleUntil(() -> step2.findViewById(R.id.btnConfirm).isEnabled());
        Prefs.setCaCarserWsUrl(app(), backend);
        click(step2, R.id.btnConfirm);

        // A successful change passes through the main menu on to the login screen, where the new
        // password must be used.
        next(MainMenuActivity.class);
        LoginActivity login = next(LoginActivity.class);
        type(login, R.id.phoneEditText, "0123456789");
        type(login, R.id.passwordEditText, "newpass99");
        // Clearing the stored uid before logging in means the check below proves that the login
        // with the new password set it again.
        Prefs.setUserUid(app(), "");
        click(login, R.id.btnLogin);
        next(DeviceActivity.class);
        assertEquals("U0000001", Prefs.getUserUid(app()));
    }

    @Test
    public void securityAnswerLeadsToANewTransactionPin() throws Exception {
        loggedIn("U0000001", "secret123");
        ProfileMenuActivity menu = open(new Intent(), ProfileMenuActivity.class);
        click(menu, R.id.menu12ImageView);
        final SecurityAnswerAttemptActivity attempt = next(SecurityAnswerAttemptActivity.class);
        idleUntil(() -> "Favourite colour?".equals(text(attempt, R.id.securityQuestionEditText)));
        // The counter starts at three. The wrong answer "red" lowers it to two, and the right
        // answer "blue" opens the PIN screen.
        assertEquals("3 Attempts Left", text(attempt, R.id.attemptTextView));
        answer(attempt, "red");
        idleUntil(() -> "2 Attempts Left".equals(text(attempt, R.id.attemptTextView)));
        answer(attempt, "blue");

        SetTrxPin2Activity pin = next(SetTrxPin2Activity.class);
        assertEquals(pin.getString(R.string.changeTrxPin), pin.getTitle().toString());
        // "24680" has five digits and is refused. The six-digit PIN typed twice below is accepted.
        type(pin, R.id.newTrxPinEditText, "24680");
        click(pin, R.id.btnConfirm);
        assertEquals(pin.getString(R.string.newTrxPin6Digits), error(pin, R.id.newTrxPinEditText));
        type(pin, R.id.newTrxPinEditText, "246802");
        type(pin, R.id.newTrxPin2EditText, "246802");
        click(pin, R.id.btnConfirm);
        next(ProfileMenuActivity.class);
        // The new transaction PIN is saved in the mobile_topup_pin column of the user's Armaster
        // row.
        assertEquals("246802", agent("U0000001").get("mobile_topup_pin"));
    }

    @Test
    public void threeWrongAnswersBlockTheSecurityAnswer() throws Exception {
        loggedIn("U0000002", "siti1234");
        final SecurityAnswerAttemptActivity attempt = open(new Intent(), SecurityAnswerAttemptActivity.class);
        idleUntil(() -> "3 Attempts Left".equals(text(attempt, R.id.attemptTextView)));
        // Three wrong answers close the screen with the three-times toast and leave the stored
        // attempt counter at 3.
        answer(attempt, "SK Lain");
        answer(attempt, "SK Lain");
        answer(attempt, "SK Lain");
        idleUntil(attempt::isFinishing);
        assertEquals(attempt.getString(R.string.securityAnswerAttempt3Times), ShadowToast.getTextOfLatestToast());
        assertEquals("3", agent("U0000002").get("security_answer_attempt"));

        // Blocked: the screen closes at once when opened again.
        final SecurityAnswerAttemptActivity again = open(new Intent(), SecurityAnswerAttemptActivity.class);
        idleUntil(again::isFinishing);

        // A user without a security question cannot use it at all.
        Prefs.setUserUid(app(), "U0000003");
        final SecurityAnswerAttemptActivity none = open(new Intent(), SecurityAnswerAttemptActivity.class);
        idleUntil(none::isFinishing);
        assertEquals(none.getString(R.string.securityQuestionNotSet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setTrxPin1ChecksPinAndOtpThenOffersTheSecurityAnswer() throws Exception {
        loggedIn("U0000001", "secret123");
        final SetTrxPin1Activity pin1 = open(new Intent(), SetTrxPin1Activity.class);
        // The title is set once the screen's lookups have answered, so waiting for it keeps the
        // typing below from racing the load.
        idleUntil(() -> pin1.getString(R.string.changeTrxPin).equals(pin1.getTitle().toString()));
        // A wrong current PIN is refused on the field before any OTP is requested.
        type(pin1, R.id.currentTrxPinEditText, "000000");
        click(pin1, R.id.btnOtp);
        assertEquals(pin1.getString(R.string.currentTrxPinNotMatch), error(pin1, R.id.currentTrxPinEditText));

        type(pin1, R.id.currentTrxPinEditText, "123456");
        click(pin1, R.id.btnOtp);
        final List<Map<String, String>> otps = server.store.rows("Otp");
        // One OTP row in the store plus a hidden progress bar shows that the valid PIN produced
        // exactly one code and the request has finished.
        idleUntil(() -> otps.size() == 1 && pin1.findViewById(R.id.progressBar).getVisibility() != android.view.View.VISIBLE);
        String otp = otps.get(0).get("otp");
        // The wrong code is picked so it can never equal the real one: 222222 if the real OTP is
        // 111111, otherwise 111111.
        type(pin1, R.id.otpEditText, otp.equals("111111") ? "222222" : "111111");
        click(pin1, R.id.btnNext);
        assertEquals(pin1.getString(R.string.otpNotMatch), error(pin1, R.id.otpEditText));
        type(pin1, R.id.otpEditText, otp);
        click(pin1, R.id.btnNext);
        SetTrxPin2Activity pin2 = next(SetTrxPin2Activity.class);
        assertEquals(pin1.getString(R.string.changeTrxPin), pin2.getTitle().toString());

        // pin1 is still alive after step 2 opens, and its reset link leads to the security-answer
        // screen.
        click(pin1, R.id.resetTrxPinTextView);
        next(SecurityAnswerAttemptActivity.class);
    }

    @Test
    public void verifyTrxPinChecksThePinAndGoesOnToSetPayMode() throws Exception {
        loggedIn("U0000002", "siti1234");
        // The action extra set to the setPayMode string tells the verify screen where to go after
        // a correct PIN. The payMode extra must be passed on unchanged.
        Intent intent = new Intent().putExtra("action", app().getString(R.string.setPayMode)).putExtra("payMode", "FINEXUS VISA PREPAID");
        final VerifyTrxPinActivity verify = open(intent, VerifyTrxPinActivity.class);
        // The confirm button is enabled only once the screen is ready to check a PIN.
        idleUntil(() -> verify.findViewById(R.id.btnConfirm).isEnabled());
        type(verify, R.id.trxPinEditText, "123456");
        click(verify, R.id.btnConfirm);
        assertEquals(verify.getString(R.string.trxPinNotMatch), error(verify, R.id.trxPinEditText));

        type(verify, R.id.trxPinEditText, "654321");
        click(verify, R.id.btnConfirm);
        // The started intent shows the target and the extra that was passed on. isFinishing shows
        // the verify screen closed itself, so going back does not return to it.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(SetPayModeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("FINEXUS VISA PREPAID", started.getStringExtra("payMode"));
        assertTrue(verify.isFinishing());
    }
}
