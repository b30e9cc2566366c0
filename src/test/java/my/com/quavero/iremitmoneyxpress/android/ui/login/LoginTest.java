/*
 * Exercises the login screen: a normal login through device registration to the main menu,
 * temporary and first-time passwords, password reset, and the field and server errors. login types
 * both fields and taps Login. Results are read from the started screens, Prefs, field errors,
 * Snackbars and toasts, and server rows come from server.store. snackbar waits for the Snackbar to
 * go away before returning, so several Snackbars can be read in turn within one test.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import my.com.quavero.iremitmoneyxpress.android.AppTest;
import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.device.DeviceActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.menu.MainMenuActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.profile.SetPassword1Activity;

public class LoginTest extends AppTest {

    /** Types the phone and password on the login screen and taps Login. */
    static void login(LoginActivity login, String phone, String password) {
        type(login, R.id.phoneEditText, phone);
        type(login, R.id.passwordEditText, password);
        click(login, R.id.btnLogin);
    }

    /** The text of the Snackbar shown on the activity, once it shows; then lets it time out. */
    static String snackbar(final Activity a) throws Exception {
        idleUntil(() -> a.getWindow().getDecorView().findViewById(R.id.snackbar_text) != null);
        String text = ((TextView) a.getWindow().getDecorView().findViewById(R.id.snackbar_text)).getText().toString();
        // Advancing the looper by seven seconds runs past the Snackbar's display time. The
        // following wait confirms it was removed, so the next call cannot read the previous
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        idleUntil(() -> a.getWindow().getDecorView().findViewById(R.id.snackbar_text) == null);
        return text;
    }

    static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    /** The user's row in the stand-in's password table. */
    static Map<String, String> user(String dbcode) {
        // Rows are keyed by user_id, which holds dbcodes such as "U0000001". The tests read
        // user_pwd from them and set temp_pwd_expiry.
        return server.store.find("User", "user_id", dbcode);
    }

    @Test
    public void loginRegistersTheDeviceAndOpensTheMainMenu() throws Exception {
        login(start(), "0123456789", "secret123");

        next(DeviceActivity.class);
        // The registration id is stored after device registration completes, so the device row can
        // only be looked up by it once it is non-empty.
        idleUntil(() -> !Prefs.getGcmRegId(RuntimeEnvironment.getApplication()).isEmpty());
        Map<String, String> device = server.store.find("DeviceProfile", "reg_id", Prefs.getGcmRegId(RuntimeEnvironment.getApplication()));
        assertEquals("MXCOMPANY", device.get("acct_uid"));
        assertEquals("MoneyXpress.Android", device.get("app_id"));

        MainMenuActivity menu = next(MainMenuActivity.class);
        assertEquals("proceed", menu.getIntent().getStringExtra("proceed"));
        assertEquals("U0000001", Prefs.getUserUid(menu));
        assertEquals("AGENT", Prefs.getUserType(menu));
    }

    @Test
    public void temporaryPasswordLeadsToSetPassword() throws Exception {
        // Logging in with a temporary password goes through the device screen to setting a new
        // password instead of the main menu.
        login(start(), "0162223333", "Tmp12345");

        next(DeviceActivity.class);
        next(SetPassword1Activity.class);
    }

    @Test
    public void firstTimeLoginSetsPasswordPinAndSecurityQuestion() throws Exception {
        login(start(), "0171112222", "first123");
        next(DeviceActivity.class);

        final FirstTimeLogin1Activity first1 = next(FirstTimeLogin1Activity.class);
        // The first-time form is filled from the server after it opens, so its fields are read
        // only once the name has arrived.
        idleUntil(() -> ((EditText) first1.findViewById(R.id.fullNameEditText)).length() > 0);
        assertEquals("Rajesh Kumar", ((EditText) first1.findViewById(R.id.fullNameEditText)).getText().toString());
        assertEquals("0171112222", ((EditText) first1.findViewById(R.id.phoneEditText)).getText().toString());
        assertEquals("raj@example.com", ((EditText) first1.findViewById(R.id.emailEditText)).getText().toString());
        type(first1, R.id.newPassword1EditText, "newpass1");
        type(first1, R.id.newPassword2EditText, "newpass1");
        ((Spinner) first1.findViewById(R.id.securityQuestionSpinner)).setSelection(2);
        type(first1, R.id.securityAnswerEditText, "Ipoh");
        click(first1, R.id.btnNext);

        FirstTimeLogin2Activity first2 = next(FirstTimeLogin2Activity.class);
        type(first2, R.id.trxPinEditText, "135790");
        type(first2, R.id.trxPin2EditText, "135790");
        type(first2, R.id.securityAnswerEditText, "Ipoh");
        ((CheckBox) first2.findViewById(R.id.termConditionCheck)).setChecked(true);
        // a save the backend doesn't answer leaves the form open for another try
        String backend = backendDown();
        click(first2, R.id.btnConfirm);
        // After the failed save, Confirm and the PIN field are enabled again.
        idleUntil(() -> first2.findViewById(R.id.btnConfirm).isEnabled() && first2.findViewById(R.id.trxPinEditText).isEnabled());
        Prefs.setCaCarserWsUrl(first2, backend);
        click(first2, R.id.btnConfirm);
        assertEquals("proceed", next(MainMenuActivity.class).getIntent().getStringExtra("proceed"));
        assertEquals("Where were you born?", server.store.find("Armaster", "dbcode", "U0000003").get("security_question"));

        // the new password logs in, and with the PIN set the main menu opens
        login(start(), "0171112222", "newpass1");
        next(DeviceActivity.class);
        next(MainMenuActivity.class);
    }

    @Test
    public void resetPasswordIssuesATemporaryPassword() throws Exception {
        LoginActivity login = start();
        type(login, R.id.phoneEditText, "0123456789");
        click(login, R.id.resetPasswordTextView);

        assertEquals(login.getString(R.string.resetPasswordSuccess), snackbar(login));
        // The reset replaces user_pwd in the store, and that value is then used to log in.
        String temporary = user("U0000001").get("user_pwd");
        assertNotEquals("secret123", temporary);

        login(login, "0123456789", temporary);
        next(DeviceActivity.class);
        next(SetPassword1Activity.class);
    }

    @Test
    public void loginAndResetErrors() throws Exception {
        LoginActivity login = start();

        login(login, "", "");
        // Checks run in this order: empty phone, phone not of 10 digits ("012345678" has 9), empty
        // password, and a password under 6 characters ("12345" has 5).
        assertEquals(login.getString(R.string.phoneEmpty), error(login, R.id.phoneEditText));
        login(login, "012345678", "secret123");
        assertEquals(login.getString(R.string.phone10Digits), error(login, R.id.phoneEditText));
        login(login, "0123456789", "");
        assertEquals(login.getString(R.string.passwordEmpty), error(login, R.id.passwordEditText));
        login(login, "0123456789", "12345");
        assertEquals(login.getString(R.string.password6Digits), error(login, R.id.passwordEditText));

        login(login, "0123456789", "wrong123");
        // Server refusals are shown verbatim in a Snackbar.
        assertEquals("Invalid user phone/password.", snackbar(login));
        login(login, "0133334444", "zaki1234");
        assertEquals("This phone no. registered under more than 1 user. Not allowed to login.", snackbar(login));
        // Setting the row's expiry in the past makes the same temporary password that works in
        // temporaryPasswordLeadsToSetPassword fail here.
        user("U0000004").put("temp_pwd_expiry", "2020-01-01T00:00:00");
        login(login, "0162223333", "Tmp12345");
        assertEquals("Temporary password is expired.", snackbar(login));

        // a reset for a phone no user has: the server's text, and no password changes
        type(login, R.id.phoneEditText, "0100000000");
        click(login, R.id.resetPasswordTextView);
        assertEquals("Invalid user phone/password.", snackbar(login));
        // A refused reset starts no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // no answer from the backend: the login shows the error instead of doing nothing
        backendDown();
        ShadowToast.reset();
        login(login, "0123456789", "secret123");
        // With the backend left unreachable, the failure shows exactly one toast.
        idleUntil(() -> ShadowToast.shownToastCount() == 1);
    }
}
