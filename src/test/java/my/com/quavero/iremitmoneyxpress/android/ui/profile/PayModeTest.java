/*
 * Robolectric tests of the pay-mode screen and the menu that opens it. setPayMode starts
 * SetPayModeActivity with the prepaid-card pay mode and waits for its lookup to answer. The tests
 * then compare the card fields for a user with a card (U0000001) and one without (U0000002). They
 * also check that the same menu tile opens the card screen for the first user and the application
 * screen for the second.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import my.com.quavero.iremitmoneyxpress.android.AppTest;
import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;

public class PayModeTest extends AppTest {

    /** SetPayModeActivity as the main menu's Finexus tile starts it, once its KYC lookup has answered. */
    static SetPayModeActivity setPayMode() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetPayModeActivity.class)
            .putExtra("payMode", "FINEXUS VISA PREPAID");
        SetPayModeActivity a = Robolectric.buildActivity(SetPayModeActivity.class, intent).setup().get();
        // Either condition shows the lookup has answered: an enabled card field means no card was
        // found, and a non-empty one means a card was filled in. Without this wait, the assertions
        // would read the form before the answer arrives.
        idleUntil(() -> a.findViewById(R.id.cardNoEditText).isEnabled() || text(a, R.id.cardNoEditText).length() > 0);
        return a;
    }

    /**
     * Reads the text of any TextView subclass, such as an EditText, as a plain String, so
     * assertEquals compares strings rather than CharSequence instances.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void finexusTileShowsTheMaskedCardAndChecksItsBalance() throws Exception {
        loggedIn("U0000001", "secret123");
        SetPayModeActivity a = setPayMode();
        // All but the last four digits of the card number are shown as x.
        assertEquals("xxxxxxxxxxxx1234", text(a, R.id.cardNoEditText));
        assertEquals("12", text(a, R.id.expiryMonthEditText));
        assertEquals("30", text(a, R.id.expiryYearEditText));

        click(a, R.id.btnCheckBalance);
        // The balance arrives only after the check answers, so the test waits for non-empty text
        // before asserting its value.
        idleUntil(() -> text(a, R.id.balanceEditText).length() > 0);
        assertEquals("5000.00", text(a, R.id.balanceEditText));
    }

    @Test
    public void userWithoutACardGetsTheEmptyForm() throws Exception {
        loggedIn("U0000002", "siti1234");
        SetPayModeActivity a = setPayMode();
        assertEquals("", text(a, R.id.cardNoEditText));
        assertEquals("", text(a, R.id.expiryMonthEditText));
        assertTrue(a.findViewById(R.id.cardNoEditText).isEnabled());
        // With no card there is no balance to check, so the balance form stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.balance_form).getVisibility());
    }

    @Test
    public void payModeMenuOpensTheCardOrTheApplication() throws Exception {
        loggedIn("U0000001", "secret123");
        PayModeMenuActivity menu = Robolectric.buildActivity(PayModeMenuActivity.class).setup().get();
        click(menu, R.id.menu11TextView);
        assertEquals("FINEXUS VISA PREPAID", next(SetPayModeActivity.class).getIntent().getStringExtra("payMode"));

        // Only the stored user id changes, with no new login, and a fresh menu is built. Clicking
        // the tile's image this time opens the application screen, because this user has no card.
        Prefs.setUserUid(RuntimeEnvironment.getApplication(), "U0000002");
        PayModeMenuActivity menu2 = Robolectric.buildActivity(PayModeMenuActivity.class).setup().get();
        click(menu2, R.id.menu11ImageView);
        next(FinexusAppCreation1Activity.class);
    }
}
