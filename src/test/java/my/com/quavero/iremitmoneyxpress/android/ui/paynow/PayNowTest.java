/*
 * Drives the pay-now screens end to end against the test server. menu() logs a user in and opens
 * the menu, and scan() answers the scanner intent. pay1() fills PayNow1 once its background loads
 * finish, and pay() carries on through the PIN screen to the result screen. The tests then read
 * card balances and airtime credit straight from the server's store to confirm that money moved,
 * or did not. Toasts, snackbars and the started-activity queue cover scanner refusals, a
 * decimal-comma locale and the show-QR intent.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.paynow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Locale;

import my.com.quavero.iremitmoneyxpress.android.AppTest;
import my.com.quavero.iremitmoneyxpress.android.R;

public class PayNowTest extends AppTest {

    private static PayNowMenuActivity menu() throws Exception {
        loggedIn("U0000001", "secret123");
        // setup() takes the menu through create, start and resume, so its views and click handlers
        // exist before scan() taps them.
        return Robolectric.buildActivity(PayNowMenuActivity.class).setup().get();
    }

    /** Taps "scan"; the scanner app on the phone answers with the given code (null: no result). */
    private static void scan(PayNowMenuActivity menu, String code) {
        click(menu, R.id.menu11TextView);
        // The tap must have started the scanner by intent. getNextStartedActivity removes it from
        // the app's queue, so a later call with no new start returns null, as some tests check.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // A null code stands for the user backing out of the scanner: RESULT_CANCELED with no
        // data. Otherwise the result is RESULT_OK, with the code in the SCAN_RESULT extra.
        if (code == null) {
            shadowOf(menu).receiveResult(scan, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(menu).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        }
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones. A wrong name throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Scans the code and enters the amount and the mode (a radio id) once PayNow1 has loaded what it checks. */
    private static PayNow1Activity pay1(String code, int mode, String amount) throws Exception {
        PayNowMenuActivity menu = menu();
        scan(menu, code);
        PayNow1Activity pay1 = next(PayNow1Activity.class);
        // Waits until the PIN, the airtime credit and the card's balance are loaded.
        idleUntil(() -> !"".equals(field(pay1, "_trxPin")) && !"0.00".equals(field(pay1, "_airtimeBalance"))
            && !"0.00".equals(field(pay1, "_finexusBalance")));
        // The PIN's task checks the balance again, and that check blanks it until it answers: let it finish.
        drain();
        // The amount is typed before the mode radio is chosen and Next is tapped. What Next leads
        // to, the next screen or a refusal, is left to the caller to check.
        type(pay1, R.id.amountEditText, amount);
        click(pay1, mode);
        click(pay1, R.id.btnNext);
        return pay1;
    }

    /** Pays through PayNow1 and PayNow2 with the PIN; answers the result screen. */
    private static PayNow3Activity pay(String code, int mode, String amount) throws Exception {
        pay1(code, mode, amount);
        PayNow2Activity pay2 = next(PayNow2Activity.class);
        type(pay2, R.id.trxPinEditText, "123456");
        click(pay2, R.id.btnConfirm);
        return next(PayNow3Activity.class);
    }

    private static String text(Activity a, int id) {
        // Assumes the id names a TextView or a subclass of it.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String snackbar(Activity a) throws Exception {
        // The snackbar appears asynchronously, so this waits until its text view is attached to
        // the window before reading it.
        idleUntil(() -> a.getWindow().getDecorView().findViewById(R.id.snackbar_text) != null);
        return text(a, R.id.snackbar_text);
    }

    private static double card(String cardNo) {
        // Balances are kept as strings in the server's store and parsed to double here, so the
        // asserts compare them with a 0.001 tolerance.
        return Double.parseDouble(server.store.find("Card", "card_no", cardNo).get("balance"));
    }

    private static double airtime(String dbcode) {
        return Double.parseDouble(server.store.find("ArmasterCredit", "dbcode", dbcode).get("airtime_onhand"));
    }

    @Test
    public void payNowByScanMovesMoneyFromTheCardToTheMerchant() throws Exception {
        PayNow3Activity pay3 = pay("M0000001", R.id.radioFinexus, "100");
        assertEquals("Kedai Runcit Maju", text(pay3, R.id.scanTextView));
        assertEquals("success", text(pay3, R.id.statusTextView));
        // The payer's card drops from 5000 to 4900 (5000 - 100), and the merchant's card ends at
        // 200.
        assertEquals(4900.0, card("4000123412341234"), 0.001);
        assertEquals(200.0, card("4000567856785678"), 0.001);
    }

    @Test
    public void payNowByAirtimeCreditMovesCreditToTheMerchant() throws Exception {
        // on a phone in Indonesian, whose numbers have a decimal comma
        Locale phone = Locale.getDefault();
        // The locale is switched only around the payment, so the amount is handled under a decimal
        // comma. The finally block restores it even if pay() throws, so later code sees the usual
        // locale.
        Locale.setDefault(new Locale("in", "ID"));
        PayNow3Activity pay3;
        try {
            pay3 = pay("M0000001", R.id.radioAirtimeCredit, "20");
        } finally {
            Locale.setDefault(phone);
        }
        assertEquals("success", text(pay3, R.id.statusTextView));
        // The payer's airtime credit drops from 200 to 180 (200 - 20), and the merchant's ends at
        // 20.
        assertEquals(180.0, airtime("U0000001"), 0.001);
        assertEquals(20.0, airtime("M0000001"), 0.001);
    }

    @Test
    public void payNowByCardToAUserWithoutACardFailsAndMovesNothing() throws Exception {
        // This user holds no card, so the card payment reports fail and the payer's card stays at
        // 5000.
        PayNow3Activity pay3 = pay("U0000002", R.id.radioFinexus, "100");
        assertEquals("Siti Aminah", text(pay3, R.id.scanTextView));
        assertEquals("fail", text(pay3, R.id.statusTextView));
        assertEquals(5000.0, card("4000123412341234"), 0.001);
    }

    @Test
    public void payNow1RefusesAnAmountOverTheCreditOrTheCardBalance() throws Exception {
        // 200.01 is one cent over the 200 credit, and 5000.01 is one cent over the card's 5000.
        // Both attempts stay on PayNow1 and show a snackbar.
        PayNow1Activity overCredit = pay1("M0000001", R.id.radioAirtimeCredit, "200.01");
        assertEquals(overCredit.getString(R.string.airtimeInsuffient), snackbar(overCredit));
        PayNow1Activity overCard = pay1("M0000001", R.id.radioFinexus, "5000.01");
        assertEquals(overCard.getString(R.string.insufficientBalance), snackbar(overCard));
        // Neither refusal started a further screen, so the queue of started activities is empty.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void unreadableAmountOrUnknownMerchantIsRefusedAndCanBeTriedAgain() throws Exception {
        // A lone "." holds no digits, so the amount field shows the empty-amount error.
        PayNow1Activity pay1 = pay1("M0000001", R.id.radioAirtimeCredit, ".");
        assertEquals(pay1.getString(R.string.amountEmpty), ((EditText) pay1.findViewById(R.id.amountEditText)).getError());

        // PayNow2 is built directly with hand-made extras, because a scan of an unknown merchant
        // never gets past the menu (see the scan test below).
        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), PayNow2Activity.class).putExtra("merchantCode", "X9999999")
            .putExtra("merchantName", "Nobody").putExtra("paymentMode", "Airtime Credit").putExtra("trxPin", "123456")
            .putExtra("amount", "20");
        PayNow2Activity pay2 = Robolectric.buildActivity(PayNow2Activity.class, unknown).setup().get();
        type(pay2, R.id.trxPinEditText, "123456");
        click(pay2, R.id.btnConfirm);
        assertEquals(pay2.getString(R.string.invalidMerchant), snackbar(pay2));
        // After the refusal, both the confirm button and the PIN field are enabled, so the user
        // can try again.
        assertTrue(pay2.findViewById(R.id.btnConfirm).isEnabled() && pay2.findViewById(R.id.trxPinEditText).isEnabled());
    }

    @Test
    public void scanWithUnknownCodeOrNoResultIsRefused() throws Exception {
        PayNowMenuActivity menu = menu();
        scan(menu, "X9999999");
        // The unknown code is checked in the background, so this waits for the invalid-merchant
        // toast instead of asserting at once.
        idleUntil(() -> menu.getString(R.string.invalidMerchant).equals(ShadowToast.getTextOfLatestToast()));

        scan(menu, null);
        // A cancelled scan shows its toast at once, without waiting.
        assertEquals(menu.getString(R.string.barcodeScanNoResultMessage), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void showMyQrEncodesTheUserIdWithoutShowingIt() throws Exception {
        PayNowMenuActivity menu = menu();
        click(menu, R.id.menu12TextView);
        Intent encode = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.ENCODE", encode.getAction());
        assertEquals("U0000001", encode.getStringExtra("ENCODE_DATA"));
        // The default given here is true, so a false result proves that the extra was explicitly
        // set to false.
        assertFalse(encode.getBooleanExtra("ENCODE_SHOW_CONTENTS", true));
    }
}
