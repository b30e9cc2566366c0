/*
 * Registers a user for an account that comes with a card, then adds a second card. form fills
 * MPayAccReg1Activity, register also submits it, and the tests follow the account screen's card
 * number and balance as they load from the test server. The second test shows that an already
 * registered passport number, a refused added card and an unanswered backend each leave the form
 * open for another try.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import my.com.quavero.iremitmoneyxpress.android.AppTest;
import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;

public class MPayTest extends AppTest {

    /** The registration form filled in for the passport number, submitted. */
    private static MPayAccReg1Activity register(String passportNo) throws Exception {
        // form and register are separate, so a test can cut off the backend between filling the
        // form and sending it.
        MPayAccReg1Activity a = form(passportNo);
        click(a, R.id.btnConfirm);
        return a;
    }

    /** The registration form filled in for the passport number. */
    private static MPayAccReg1Activity form(String passportNo) throws Exception {
        MPayAccReg1Activity a = Robolectric.buildActivity(MPayAccReg1Activity.class).setup().get();
        type(a, R.id.fullNameEditText, "Siti Aminah");
        type(a, R.id.passportNoEditText, passportNo);
        type(a, R.id.emailEditText, "siti@example.com");
        type(a, R.id.phoneEditText, "0198765432");
        // The spinners go through FinexusAppTest.pick, because their lists load in the background.
        FinexusAppTest.pick(a, R.id.nationalitySpinner, "MALAYSIA");
        type(a, R.id.birthDateDayEditText, "7");
        type(a, R.id.birthDateMonthEditText, "3");
        type(a, R.id.birthDateYearEditText, "1990");
        type(a, R.id.addressEditText, "3 Jalan Mawar");
        type(a, R.id.postcodeEditText, "43000");
        FinexusAppTest.pick(a, R.id.stateSpinner, "Selangor");
        type(a, R.id.cityEditText, "Kajang");
        type(a, R.id.motherMaidenNameEditText, "Aminah");
        return a;
    }

    @Test
    public void registrationGivesACardThenAddCardGivesTheSecond() throws Exception {
        loggedIn("U0000002", "siti1234");
        register("900307105678");
        MPayAccountActivity account = next(MPayAccountActivity.class);
        // The card number arrives after the screen opens, so this waits for it before comparing.
        idleUntil(() -> PayModeTest.text(account, R.id.cardNoEditText).length() > 0);
        assertEquals("8888000000000001", PayModeTest.text(account, R.id.cardNoEditText));
        click(account, R.id.btnCheckBalance);
        idleUntil(() -> "0.00".equals(PayModeTest.text(account, R.id.balanceEditText)));

        click(account, R.id.btnAddCard);
        MPayAddCardActivity add = next(MPayAddCardActivity.class);
        // Only the last four digits are typed. The server answers with the full number ending in
        // them, 6018880000004321.
        type(add, R.id.cardNoEditText, "4321");
        type(add, R.id.secureCodeEditText, "7700004321");
        type(add, R.id.cardPinEditText, "246810");
        click(add, R.id.btnConfirm);
        MPayAccountActivity second = next(MPayAccountActivity.class);
        idleUntil(() -> PayModeTest.text(second, R.id.cardNoEditText).length() > 0);
        assertEquals("6018880000004321", PayModeTest.text(second, R.id.cardNoEditText));
        click(second, R.id.btnCheckBalance);
        // The added card shows 25.00, where the new account's card shows 0.00.
        idleUntil(() -> "25.00".equals(PayModeTest.text(second, R.id.balanceEditText)));
    }

    @Test
    public void refusedRegistrationAndCardAreShownAndTheFormsStayOpen() throws Exception {
        loggedIn("U0000001", "secret123");
        register("900307105678");
        next(MPayAccountActivity.class);
        // Switching the stored user id makes the next registration come from another user with the
        // same passport number, and the server refuses it.
        Prefs.setUserUid(RuntimeEnvironment.getApplication(), "U0000002");
        MPayAccReg1Activity again = register("900307105678");
        FinexusAppTest.snackbar(again, "NRIC/Passport No. Already Registered.");
        assertFalse(again.isFinishing());

        MPayAddCardActivity add = Robolectric.buildActivity(MPayAddCardActivity.class).setup().get();
        type(add, R.id.cardNoEditText, "4321");
        type(add, R.id.secureCodeEditText, "7700004321");
        type(add, R.id.cardPinEditText, "246810");
        click(add, R.id.btnConfirm);
        FinexusAppTest.snackbar(add, add.getString(R.string.addCardFail));
        assertFalse(add.isFinishing());

        // a registration the backend doesn't answer: the error shows and the form can be sent again
        MPayAccReg1Activity down = form("900307105679");
        // The backend is cut off only after the form is filled, so only the submission fails.
        backendDown();
        // Resetting the toasts makes the count below see only this failure's toast.
        ShadowToast.reset();
        click(down, R.id.btnConfirm);
        // Exactly one toast together with a re-enabled confirm button shows that the error was
        // reported and the form can be sent again.
        idleUntil(() -> ShadowToast.shownToastCount() == 1 && down.findViewById(R.id.btnConfirm).isEnabled());
    }
}
