/*
 * Drives the airtime top-up screens under Robolectric, from the telco and package menus through
 * phone entry to payment by card, airtime credit or FPX. Each case checks what the user sees (the
 * next started activity, toasts, Snackbars, field errors) and what changed in server.store (card
 * balance, airtime credit, TopUp rows). top3 and bankList build the payment screens straight from
 * intents, so payment cases skip the earlier screens. pay waits for the payment screen to finish
 * loading before acting. Every test logs in first, and some chain payments, so later balance
 * checks depend on the amounts taken by earlier payments in the same test.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.airtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import my.com.quavero.iremitmoneyxpress.android.AppTest;
import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.ui.fpx.FPXBankListActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.fpx.WebViewActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.menu.MainMenuActivity;

public class AirtimeTopupTest extends AppTest {

    /** The text of the Snackbar shown on the activity, once it shows. */
    public static String snackbar(Activity a) throws Exception {
        // The Snackbar is looked up in the window's decor view rather than the activity's content.
        // Waiting is needed because it only appears once the payment reply has been handled on the
        // looper.
        idleUntil(() -> a.getWindow().getDecorView().findViewById(R.id.snackbar_text) != null);
        return ((TextView) a.getWindow().getDecorView().findViewById(R.id.snackbar_text)).getText().toString();
    }

    /** The class of the next screen started (without creating it), once one is. */
    public static String started() throws Exception {
        // Peeking while waiting leaves the intent in place. getNextStartedActivity then consumes
        // it, so a second call to started reports the screen started after this one.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    /** Once the PIN (and the card's balance) are loaded: chooses the payment, enters the PIN and confirms. */
    private static void pay(AirtimeTopup3Activity top3, int radio, String pin) throws Exception {
        // Returns only when Confirm is enabled and the progress bar is hidden. The radio, PIN and
        // Confirm steps below therefore act on a screen whose loading has finished.
        idleUntil(() -> top3.findViewById(R.id.btnConfirm).isEnabled() && top3.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        click(top3, radio);
        type(top3, R.id.trxPinEditText, pin);
        click(top3, R.id.btnConfirm);
    }

    /** AirtimeTopup3 started as AirtimeTopup2 starts it, for a Maxis top-up of 0123456789. */
    private static AirtimeTopup3Activity top3(String pkg) {
        // telcoPackage carries the amount label that sets the price. For example, "RM30" takes
        // 30.00 from a 5000.00 card balance, leaving 4970.00, while "RM6000" exceeds that balance
        // and is refused.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AirtimeTopup3Activity.class)
            .putExtra("telcoImageUri", server.baseUrl() + "/img/maxis.png").putExtra("telcoName", "Maxis")
            .putExtra("telcoAcctNo", "TL0003").putExtra("telcoPrepaidAccessMenu", "*100#")
            .putExtra("telcoPackage", pkg).putExtra("phone", "0123456789");
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        return Robolectric.buildActivity(AirtimeTopup3Activity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The test card's balance as a two-decimal string, "5000.00" before any card payment in a
     * test.
     */
    private static String balance() {
        return server.store.find("Card", "card_no", "4000123412341234").get("balance");
    }

    /**
     * User U0000001's airtime credit, "200.00" before any credit payment in a test.
     */
    private static String airtime() {
        return server.store.find("ArmasterCredit", "dbcode", "U0000001").get("airtime_onhand");
    }

    private static TelcoMenuActivity telcoMenu() throws Exception {
        TelcoMenuActivity menu = Robolectric.buildActivity(TelcoMenuActivity.class).setup().get();
        // The tile labels are filled in after the screen is created, so the wait makes the later
        // clicks hit loaded tiles.
        idleUntil(() -> "Celcom".equals(text(menu, R.id.menu11TextView)));
        assertEquals("Maxis", text(menu, R.id.menu13TextView));
        return menu;
    }

    @Test
    public void topUpAPackageByCardLowersTheCardBalance() throws Exception {
        loggedIn("U0000001", "secret123");
        click(telcoMenu(), R.id.menu11ImageView);
        TelcoPackageMenuActivity packages = next(TelcoPackageMenuActivity.class);
        assertEquals("Celcom", packages.getTitle().toString());
        click(packages, R.id.btnRM10);
        AirtimeTopup1Activity top1 = next(AirtimeTopup1Activity.class);
        assertEquals(server.baseUrl() + "/img/celcom.png", top1.getIntent().getStringExtra("telcoImageUri"));
        // The phone is typed with a dash and a space and reaches AirtimeTopup2 as "0192223333", so
        // the entry screen drops both before passing it on.
        type(top1, R.id.phoneEditText, "019-222 3333");
        click(top1, R.id.btnNext);
        AirtimeTopup2Activity top2 = next(AirtimeTopup2Activity.class);
        assertEquals("0192223333", text(top2, R.id.phoneTextView));
        click(top2, R.id.btnNext);
        AirtimeTopup3Activity top3 = next(AirtimeTopup3Activity.class);
        pay(top3, R.id.radioFinexus, "123456");

        assertEquals(MainMenuActivity.class.getName(), started());
        assertEquals(top3.getString(R.string.topupSuccess), ShadowToast.getTextOfLatestToast());
        // The RM10 package is charged to the card: 5000.00 - 10 = 4990.00, and the airtime credit
        // is left at 200.00.
        assertEquals("4990.00", balance());
        assertEquals("200.00", airtime());
    }

    @Test
    public void topUpAnOtherAmountByAirtimeCreditLowersTheCredit() throws Exception {
        loggedIn("U0000001", "secret123");
        click(telcoMenu(), R.id.menu12TextView);
        click(next(TelcoPackageMenuActivity.class), R.id.btnOther);
        AirtimeTopupAmountActivity amount = next(AirtimeTopupAmountActivity.class);
        // An amount of only "." is refused with the same error as an empty amount, and the screen
        // stays open.
        type(amount, R.id.amountEditText, ".");
        click(amount, R.id.btnNext);
        assertEquals(amount.getString(R.string.amountEmpty), ((EditText) amount.findViewById(R.id.amountEditText)).getError());
        type(amount, R.id.amountEditText, "25");
        click(amount, R.id.btnNext);
        AirtimeTopup1Activity top1 = next(AirtimeTopup1Activity.class);
        type(top1, R.id.phoneEditText, "0192223333");
        click(top1, R.id.btnNext);
        click(next(AirtimeTopup2Activity.class), R.id.btnNext);
        AirtimeTopup3Activity top3 = next(AirtimeTopup3Activity.class);
        // Checking the card radio before the credit radio shows that the later choice wins.
        click(top3, R.id.radioFinexus);
        pay(top3, R.id.radioAirtimeCredit, "123456");
        // The layout joins both radios to onRadioButtonClicked, which unchecks the other one.
        assertFalse(((RadioButton) top3.findViewById(R.id.radioFinexus)).isChecked());

        assertEquals(MainMenuActivity.class.getName(), started());
        // Credit goes from 200.00 - 25 = 175.00, the card stays at 5000.00, and the TopUp row
        // records the typed amount.
        assertEquals("175.00", airtime());
        assertEquals("5000.00", balance());
        assertEquals("25.00", server.store.find("TopUp", "phone", "0192223333").get("amount"));
    }

    @Test
    public void topUpScreensRefuseAnEmptyPhoneAndAWrongPin() throws Exception {
        loggedIn("U0000001", "secret123");
        click(telcoMenu(), R.id.menu11TextView);
        click(next(TelcoPackageMenuActivity.class), R.id.btnRM5);
        AirtimeTopup1Activity top1 = next(AirtimeTopup1Activity.class);
        // Next with an empty phone sets the field error and starts no screen.
        click(top1, R.id.btnNext);
        assertEquals(top1.getString(R.string.phoneEmpty), ((EditText) top1.findViewById(R.id.phoneEditText)).getError());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        AirtimeTopup3Activity top3 = top3("RM5");
        // The wrong PIN, 654321 instead of 123456, gives the PIN error and leaves the card balance
        // untouched.
        pay(top3, R.id.radioFinexus, "654321");
        assertEquals(top3.getString(R.string.trxPinNotMatch), ((EditText) top3.findViewById(R.id.trxPinEditText)).getError());
        assertEquals("5000.00", balance());
    }

    @Test
    public void topUpIsRefusedOverTheCardBalanceOrTheCreditAndWhenRepeated() throws Exception {
        loggedIn("U0000001", "secret123");
        // RM6000 is more than the 5000.00 card balance.
        AirtimeTopup3Activity card = top3("RM6000");
        pay(card, R.id.radioFinexus, "123456");
        assertEquals(card.getString(R.string.insufficientBalance), snackbar(card));

        // RM300 is more than the 200.00 airtime credit.
        AirtimeTopup3Activity credit = top3("RM300");
        pay(credit, R.id.radioAirtimeCredit, "123456");
        assertEquals(credit.getString(R.string.airtimeInsuffient), snackbar(credit));
        // the PIN and Confirm stay usable for another try
        assertTrue(credit.findViewById(R.id.btnConfirm).isEnabled() && credit.findViewById(R.id.trxPinEditText).isEnabled());
        assertEquals("5000.00", balance());
        assertEquals("200.00", airtime());

        // A first RM30 card payment for 0123456789 succeeds (5000.00 - 30 = 4970.00). The
        // identical second one is refused as a duplicate, and the balance stays at 4970.00.
        pay(top3("RM30"), R.id.radioFinexus, "123456");
        assertEquals(MainMenuActivity.class.getName(), started());
        AirtimeTopup3Activity again = top3("RM30");
        pay(again, R.id.radioFinexus, "123456");
        assertEquals(again.getString(R.string.duplicateTopup), snackbar(again));
        assertEquals("4970.00", balance());
    }

    private static FPXBankListActivity bankList() throws Exception {
        // The "action" extra selects the top-up purpose of the bank list. The remaining extras
        // match those given to top3 for an RM15 package.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FPXBankListActivity.class)
            .putExtra("action", "Topup Subscriber").putExtra("telcoName", "Maxis").putExtra("telcoAcctNo", "TL0003")
            .putExtra("telcoPackage", "RM15").putExtra("phone", "0123456789");
        FPXBankListActivity banks = Robolectric.buildActivity(FPXBankListActivity.class, intent).setup().get();
        ListView list = (ListView) banks.findViewById(R.id.fpxBankListView);
        // The bank list fills after a server reply, so the wait comes before picking a row.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // performItemClick needs a row view, so one is built through getView for position 0, the
        // first bank.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return banks;
    }

    @Test
    public void topUpByFpxIsAppliedOnceThePaymentPageIsPaid() throws Exception {
        loggedIn("U0000001", "secret123");
        bankList();
        WebViewActivity web = next(WebViewActivity.class);
        // Reading the page named by the "html" extra to its end is what makes the payment count as
        // paid in this test. The loop only drains the stream.
        try (InputStream page = new URL(web.getIntent().getStringExtra("html")).openStream()) {
            while (page.read() != -1) {
            }
        }
        // Leaving the web screen is what triggers the result check and the return to the main
        // menu.
        web.onBackPressed();

        assertEquals(MainMenuActivity.class.getName(), started());
        assertEquals(web.getString(R.string.topupSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals("15.00", server.store.find("TopUp", "phone", "0123456789").get("amount"));
        assertEquals("FPX", server.store.find("TopUp", "phone", "0123456789").get("payment_mode"));
    }

    @Test
    public void topUpByFpxFailsUnpaidAndIsRefusedWhenRepeated() throws Exception {
        loggedIn("U0000001", "secret123");
        bankList();
        WebViewActivity unpaid = next(WebViewActivity.class);
        // Backing out without loading the page reports failure, and no TopUp row is written.
        unpaid.onBackPressed();
        assertEquals(MainMenuActivity.class.getName(), started());
        assertEquals(unpaid.getString(R.string.topupFail), ShadowToast.getTextOfLatestToast());
        assertTrue(server.store.rows("TopUp").isEmpty());

        // Once the same RM15 top-up for 0123456789 is paid by credit, the FPX route for it is
        // refused on the bank list itself, in noRecordFoundTextView, instead of opening a payment
        // page.
        pay(top3("RM15"), R.id.radioAirtimeCredit, "123456");
        assertEquals(MainMenuActivity.class.getName(), started());
        FPXBankListActivity again = bankList();
        TextView message = (TextView) again.findViewById(R.id.noRecordFoundTextView);
        idleUntil(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(again.getString(R.string.duplicateTopup), message.getText().toString());
    }
}
