/*
 * Tests the bill payment screens against the test server: choosing a biller on the service menu,
 * entering the account and amount, showing the charge, and confirming with the transaction PIN,
 * which takes the nett amount from the user's airtime credit. Tests either walk the screens from
 * ServiceMenuActivity or start one screen directly with open, which fills the extras the screens
 * pass on. confirm waits for the PIN to load, confirms, and waits for a snackbar or a new screen.
 * airtime reads U0000001's credit, which starts at 200.00 in these tests.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import my.com.quavero.iremitmoneyxpress.android.AppTest;
import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.ui.menu.MainMenuActivity;

public class BillPaymentTest extends AppTest {

    private static <T extends Activity> T open(Class<T> type, String biller, String amount, String acctNo) {
        // The biller name, the package amount and the account number go in as extras; telcoAcctNo
        // is fixed at 220001234567, and the acctNo argument goes into the phone extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
            .putExtra("telcoImageUri", server.baseUrl() + "/img/x.png").putExtra("telcoName", biller)
            .putExtra("telcoAcctNo", "220001234567").putExtra("telcoPackage", amount).putExtra("phone", acctNo);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static double airtime() {
        // Parsed as a double, so the asserts compare with a 0.001 tolerance.
        return Double.parseDouble(server.store.find("ArmasterCredit", "dbcode", "U0000001").get("airtime_onhand"));
    }

    /** Enters the PIN once it is loaded, confirms and waits for the answer (a snackbar or a started screen). */
    private static void confirm(BillPayment3Activity pay3, String pin) throws Exception {
        // The PIN field is enabled only once the user's PIN has loaded.
        idleUntil(() -> pay3.findViewById(R.id.trxPinEditText).isEnabled());
        type(pay3, R.id.trxPinEditText, pin);
        click(pay3, R.id.btnConfirm);
        // peekNextStartedActivity leaves the started intent in place, so the caller can still read
        // it.
        idleUntil(() -> snackbar(pay3) != null || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    private static String snackbar(Activity a) {
        // Searched on the decor view; the result is null when no snackbar is shown.
        View v = a.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    @Test
    public void billPaymentFromServiceMenuTakesTheNettAmountFromAirtimeCreditOnce() throws Exception {
        loggedIn("U0000001", "secret123");
        ServiceMenuActivity menu = Robolectric.buildActivity(ServiceMenuActivity.class).setup().get();
        // The menu fills its biller tiles from the server; TNB and Air Selangor are the first two.
        idleUntil(() -> "TNB".equals(text(menu, R.id.menu11TextView)));
        assertEquals("Air Selangor", text(menu, R.id.menu12TextView));

        click(menu, R.id.menu11TextView);
        BillPayment1Activity pay1 = next(BillPayment1Activity.class);
        type(pay1, R.id.acctNoEditText, "8800-1234 5678");
        type(pay1, R.id.amountEditText, "50");
        click(pay1, R.id.btnNext);
        BillPayment2Activity pay2 = next(BillPayment2Activity.class);
        // Non-digits in the account number are dropped: 8800-1234 5678 reaches BillPayment2 as
        // 880012345678.
        assertEquals("880012345678", text(pay2, R.id.acctNoTextView));
        idleUntil(() -> text(pay2, R.id.amountTextView).startsWith("Nett"));
        // TNB charges a flat RM1.00, so RM50 becomes a nett RM51.00.
        assertEquals("Service Charge : RM1.00", text(pay2, R.id.servChrgTextView));
        assertEquals("Nett Amount : RM51.00", text(pay2, R.id.amountTextView));

        click(pay2, R.id.btnNext);
        BillPayment3Activity pay3 = next(BillPayment3Activity.class);
        // The intent is kept so that the same payment can be confirmed a second time below.
        Intent payIntent = pay3.getIntent();
        confirm(pay3, "123456");
        assertEquals(pay3.getString(R.string.billPaymentSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(MainMenuActivity.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // 200.00 less the nett 51.00 leaves 149.00.
        assertEquals(149.0, airtime(), 0.001);

        // The same bill paid again is refused as a duplicate; the credit stays.
        BillPayment3Activity again = Robolectric.buildActivity(BillPayment3Activity.class, payIntent).setup().get();
        // A new BillPayment3 built from the same intent repeats the same bill.
        confirm(again, "123456");
        assertEquals(again.getString(R.string.duplicateBillPayment), snackbar(again));
        assertEquals(149.0, airtime(), 0.001);
    }

    @Test
    public void billPayment1RefusesEmptyAccountNumberAndZeroAmount() throws Exception {
        loggedIn("U0000001", "secret123");
        // No account number and an amount of 0: a single Next sets an error on both fields.
        BillPayment1Activity pay1 = open(BillPayment1Activity.class, "TNB", null, null);
        type(pay1, R.id.amountEditText, "0");
        click(pay1, R.id.btnNext);
        assertEquals(pay1.getString(R.string.acctNoEmpty), ((EditText) pay1.findViewById(R.id.acctNoEditText)).getError());
        assertEquals(pay1.getString(R.string.amountEmpty), ((EditText) pay1.findViewById(R.id.amountEditText)).getError());
        // A lone dot is not a readable amount either.
        type(pay1, R.id.amountEditText, ".");
        click(pay1, R.id.btnNext);
        assertEquals(pay1.getString(R.string.amountEmpty), ((EditText) pay1.findViewById(R.id.amountEditText)).getError());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void billPayment2AddsAPercentChargeOrNone() throws Exception {
        loggedIn("U0000001", "secret123");
        BillPayment2Activity percent = open(BillPayment2Activity.class, "Air Selangor", "RM50", "330001");
        idleUntil(() -> text(percent, R.id.amountTextView).startsWith("Nett"));
        // Air Selangor charges 2.00%: 2% of RM50 is 1.00, so the nett amount is RM51.00.
        assertEquals("Service Charge : 2.00%", text(percent, R.id.servChrgTextView));
        assertEquals("Nett Amount : RM51.00", text(percent, R.id.amountTextView));

        BillPayment2Activity none = open(BillPayment2Activity.class, "Astro", "RM50", "440001");
        // Astro has no charge, so the amount shows as given and the charge line is hidden.
        idleUntil(() -> text(none, R.id.amountTextView).startsWith("Amount"));
        assertEquals("Amount : RM50", text(none, R.id.amountTextView));
        assertEquals(View.GONE, none.findViewById(R.id.servChrgTextView).getVisibility());
    }

    @Test
    public void billPayment3RefusesAWrongPinAndAnAmountOverTheCreditAndAddsAPercentCharge() throws Exception {
        loggedIn("U0000001", "secret123");
        BillPayment3Activity pay3 = open(BillPayment3Activity.class, "TNB", "RM500", "880012345678");
        idleUntil(() -> pay3.findViewById(R.id.trxPinEditText).isEnabled());
        type(pay3, R.id.trxPinEditText, "999999");
        click(pay3, R.id.btnConfirm);
        // A wrong PIN is caught on the screen itself: the field error is set without any wait.
        assertEquals(pay3.getString(R.string.trxPinNotMatch), ((EditText) pay3.findViewById(R.id.trxPinEditText)).getError());

        confirm(pay3, "123456");
        // RM500 is over the 200.00 credit, so it is refused and the credit stays at 200.00.
        assertEquals(pay3.getString(R.string.airtimeInsuffient), snackbar(pay3));
        assertEquals(200.0, airtime(), 0.001);

        // A biller that charges a percentage takes it on top of the amount.
        Intent percent = open(BillPayment3Activity.class, "Air Selangor", "RM20", "330001").getIntent()
            .putExtra("telcoAcctNo", "330009876543");
        confirm(Robolectric.buildActivity(BillPayment3Activity.class, percent).setup().get(), "123456");
        // RM20 plus 2% is 20.40, and 200.00 less 20.40 is 179.60.
        assertEquals(179.6, airtime(), 0.001);
    }
}
