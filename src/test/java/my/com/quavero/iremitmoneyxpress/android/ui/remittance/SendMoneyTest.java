/*
 * Walks the send-money flow end to end against the test server. It goes from the remittance menu
 * through a beneficiary and the rate and amount screens, then confirms by card with an OTP or pays
 * through FPX, and checks the status screen, the server store's rows and the card balance. The
 * helpers chain: sendMoney2 reaches the amount screen and waits for its charges, sendMoney3 goes
 * one screen further, and requestOtp and fpxPage start from there. The first beneficiary is Budi
 * in INDONESIA, at a rate of 3350.5 IDR per RM.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.remittance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import my.com.quavero.iremitmoneyxpress.android.AppTest;
import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.fpx.FPXBankListActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.fpx.WebViewActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.history.SearchTrxHistoryActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.history.TrxHistoryActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.menu.MainMenuActivity;

public class SendMoneyTest extends AppTest {

    /**
     * Reads a TextView's text as a String; used for every on-screen value these tests compare.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Send Money → first beneficiary (Budi, INDONESIA) → SendMoney1 → SendMoney2 with the amount typed, once charged. */
    static SendMoney2Activity sendMoney2(RemittanceMenuActivity menu, String typed) throws Exception {
        click(menu, R.id.menu11TextView);
        BeneficiaryListActivity list = next(BeneficiaryListActivity.class);
        idleUntil(() -> ((ListView) list.findViewById(R.id.beneficiaryListView)).getAdapter() != null);
        // Taps the first beneficiary row, which opens SendMoney1.
        BeneficiaryTest.tapRow(list, 0);

        SendMoney1Activity one = next(SendMoney1Activity.class);
        // SendMoney1 shows the rate to six decimals once it has loaded, so waiting on this exact
        // text also checks the value.
        idleUntil(() -> "3350.500000".equals(text(one, R.id.exchangeRateTextView)));
        assertEquals("IDR", text(one, R.id.currencyCodeTextView));
        click(one, R.id.btnNext);

        SendMoney2Activity two = next(SendMoney2Activity.class);
        // The amount is typed in cents: 50000 becomes RM 500.00 on the screens that follow.
        type(two, R.id.amountEditText, typed);
        // Each change of the amount starts a rate lookup; the last to answer sets the charges.
        drain();
        // The bar alone can be hidden between two lookups; the 10.00 service charge marks the
        // charges as set.
        idleUntil(() -> two.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE
            && "10.00".equals(text(two, R.id.serviceChargeTextView)));
        return two;
    }

    /** ... → SendMoney3 for RM 500.00 (488.00 after the charges). */
    static SendMoney3Activity sendMoney3(RemittanceMenuActivity menu) throws Exception {
        SendMoney2Activity two = sendMoney2(menu, "50000");
        // 488.00 is 500.00 less the 10.00 service charge and the 2.00 admin charge; 488.00 ×
        // 3350.5 = 1,635,044 IDR, shown with grouping and no decimals.
        assertEquals("488.00", text(two, R.id.remitAmountTextView));
        assertEquals("1,635,044", text(two, R.id.receiverAmountTextView));
        click(two, R.id.btnNext);
        return next(SendMoney3Activity.class);
    }

    /** Requests the OTP on SendMoney3; answers the code the card issuer sent. */
    static String requestOtp(SendMoney3Activity three) throws Exception {
        click(three, R.id.btnOtp);
        // The OTP is read from the server store's FinexusOtp rows rather than from the screen.
        List<Map<String, String>> sent = server.store.rows("FinexusOtp");
        // The wait needs a row in that list and the progress bar gone; then the first row's code
        // is returned.
        idleUntil(() -> !sent.isEmpty() && three.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return sent.get(0).get("otp");
    }

    static Map<String, String> card() {
        // The sender's card, whose balance is 5000.00 before any send in these tests.
        return server.store.find("Card", "card_no", "4000123412341234");
    }

    @Test
    public void sendByCardWithOtpIsSuccessfulAndInTheHistory() throws Exception {
        RemittanceMenuActivity menu = BeneficiaryTest.remittanceMenu();
        SendMoney3Activity three = sendMoney3(menu);
        // SendMoney3 shows the total of 500.00, which is the amount charged to the card.
        assertEquals("500.00", text(three, R.id.tlAmountTextView));
        type(three, R.id.otpEditText, requestOtp(three));
        click(three, R.id.btnConfirm);

        SendMoneyStatusActivity status = next(SendMoneyStatusActivity.class);
        // The status extra is passed as the assertion message, so a failure shows what the screen
        // was told.
        assertEquals(status.getIntent().getStringExtra("status"), "SUCCESSFUL", text(status, R.id.status2TextView));
        // 5000.00 less the 500.00 total leaves 4500.00.
        assertEquals("4500.00", card().get("balance"));

        // The remittance menu's history tile leads through the search screen, taken with its
        // defaults, to a list holding the one send: Budi for 500.00.
        click(menu, R.id.menu21TextView);
        click(next(SearchTrxHistoryActivity.class), R.id.btnNext);
        TrxHistoryActivity history = next(TrxHistoryActivity.class);
        ListView rows = history.findViewById(R.id.trxHistoryListView);
        idleUntil(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Budi Santoso", ((TextView) row.findViewById(R.id.receiverNameTextView)).getText().toString());
        assertEquals("500.00", ((TextView) row.findViewById(R.id.tlAmountTextView)).getText().toString());
    }

    @Test
    public void wrongOtpFailsAndAResentOtpReplacesTheFirst() throws Exception {
        SendMoney3Activity three = sendMoney3(BeneficiaryTest.remittanceMenu());
        String first = requestOtp(three);
        // Resend replaces the code in the first FinexusOtp row; the wait ends once that code
        // differs from the first one and loading has stopped.
        click(three, R.id.btnResendOtp);
        idleUntil(() -> !first.equals(server.store.rows("FinexusOtp").get(0).get("otp"))
            && three.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        // Typing the replaced first code makes the confirmation fail.
        type(three, R.id.otpEditText, first);
        click(three, R.id.btnConfirm);

        SendMoneyStatusActivity status = next(SendMoneyStatusActivity.class);
        assertEquals("FAILED", text(status, R.id.status2TextView));
        assertTrue(text(status, R.id.status3TextView).contains("Invalid OTP"));
        // The card keeps its 5000.00, and SendTransaction holds 4 rows, the same count the unpaid
        // FPX test expects.
        assertEquals("5000.00", card().get("balance"));
        assertEquals(4, server.store.rows("SendTransaction").size());
    }

    @Test
    public void theDailyLimitRefusesTheAmount() throws Exception {
        // Lowering the first TransferLimit row's per-day limit to 400.00 puts the 500.00 amount
        // over it.
        server.store.rows("TransferLimit").get(0).put("remittance_per_day", "400.00");
        SendMoney2Activity two = sendMoney2(BeneficiaryTest.remittanceMenu(), "50000");
        click(two, R.id.btnNext);

        idleUntil(() -> two.findViewById(R.id.snackbar_text) != null);
        assertEquals(two.getString(R.string.exceedRemittanceLimit), text(two, R.id.snackbar_text));
        // After the refusal no screen is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void chargesStayWhenTheRateLookupFails() throws Exception {
        SendMoney2Activity two = sendMoney2(BeneficiaryTest.remittanceMenu(), "50000");
        // backendDown returns the web-service URL in use. It is written back before Next, so only
        // the lookup for 40000 fails and SendMoney3 can still be reached.
        String backend = backendDown();
        type(two, R.id.amountEditText, "40000");
        drain();
        Prefs.setCaCarserWsUrl(two, backend);
        click(two, R.id.btnNext);
        SendMoney3Activity three = next(SendMoney3Activity.class);
        // The charges from the 50000 lookup, 10.00 and 2.00, reach SendMoney3 unchanged.
        assertEquals("10.00", three.getIntent().getStringExtra("serviceCharge"));
        assertEquals("2.00", three.getIntent().getStringExtra("adminCharge"));
    }

    @Test
    public void amountsAndRatesReadBackOnADecimalCommaPhone() throws Exception {
        Locale phone = Locale.getDefault();
        // The Indonesian locale formats numbers with a decimal comma; the asserts inside
        // sendMoney3 still expect the same texts as on any other phone.
        Locale.setDefault(new Locale("in", "ID"));
        try {
            // the rate, charges and amounts as on any phone (asserted on the way)
            sendMoney3(BeneficiaryTest.remittanceMenu());
        } finally {
            // Restored in finally, so later tests run in the phone's locale even when an assert
            // fails.
            Locale.setDefault(phone);
        }
    }

    /** SendMoney3 → FPX → first bank → the payment page's screen. */
    static WebViewActivity fpxPage() throws Exception {
        SendMoney3Activity three = sendMoney3(BeneficiaryTest.remittanceMenu());
        // Choosing FPX makes Confirm open the bank list instead of sending by card.
        click(three, R.id.radioFPX);
        click(three, R.id.btnConfirm);
        FPXBankListActivity banks = next(FPXBankListActivity.class);
        ListView list = banks.findViewById(R.id.fpxBankListView);
        idleUntil(() -> list.getAdapter() != null);
        assertEquals("Maybank2u", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.fpxBankTextView)).getText().toString());
        // Position 0 is Maybank2u, as checked just above.
        list.performItemClick(null, 0, 0);
        // a second tap while the remittance is being sent sends nothing more
        list.performItemClick(null, 0, 0);
        WebViewActivity page = next(WebViewActivity.class);
        // drain runs the pending work of both taps; the null check then shows that no screen was
        // started after the WebView.
        drain();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return page;
    }

    @Test
    public void sendByFpxIsStoredOncePaidOnItsPage() throws Exception {
        WebViewActivity page = fpxPage();
        // The page's html extra is a URL on the test server; requesting it answers 200 and pays
        // the order.
        HttpURLConnection pay = (HttpURLConnection) new URL(page.getIntent().getStringExtra("html")).openConnection();
        assertEquals(200, pay.getResponseCode());
        pay.disconnect();

        // Back from the paid page shows the success toast and starts the main menu.
        page.onBackPressed();
        idleUntil(() -> page.getString(R.string.sendMoneySuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(MainMenuActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The stored transaction is found by the order number the page was opened with. The card
        // balance stays at 5000.00 because FPX paid instead of the card.
        Map<String, String> sent = server.store.find("SendTransaction", "fpx_sellerOrderNo", page.getIntent().getStringExtra("orderNo"));
        assertEquals("500.00", sent.get("remit_amount"));
        assertEquals("Maybank2u", sent.get("fpx_buyerBankName"));
        assertEquals("5000.00", card().get("balance"));
    }

    @Test
    public void anUnpaidFpxPaymentFails() throws Exception {
        WebViewActivity page = fpxPage();
        // Going back without the page having been requested fails, and SendTransaction stays at 4
        // rows.
        page.onBackPressed();
        idleUntil(() -> page.getString(R.string.sendMoneyFail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, server.store.rows("SendTransaction").size());
    }

    @Test
    public void backLeavesThePaymentPageWhenNoCompanyIsSignedIn() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("action", "Remittance")
            .putExtra("html", server.baseUrl());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        String company = Prefs.getCaUid(page);
        // The company uid is cleared only around onBackPressed and put back afterwards, so Prefs
        // keep their value for later code.
        Prefs.setCaUid(page, "");
        page.onBackPressed();
        Prefs.setCaUid(page, company);
        // With no company uid set, back finishes the page.
        assertTrue(page.isFinishing());
    }
}
