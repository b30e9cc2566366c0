/*
 * Checks transaction history search, reached from the remittance menu's tile, with a typed date
 * range. search logs in, fills six date fields and taps Next, returning the search screen. Each
 * test then either takes the started TrxHistoryActivity and reads its list rows through the
 * adapter, or checks that no screen was started.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import my.com.quavero.iremitmoneyxpress.android.AppTest;
import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.ui.remittance.RemittanceMenuActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.remittance.SendMoneyIntroTest;

public class TrxHistoryTest extends AppTest {

    /**
     * Dates are given as "year/month/day" and split on "/". So "2024/3/1" types year 2024, month
     * 3, day 1, and padded forms such as "2024/03/01" are typed exactly as given.
     */
    static SearchTrxHistoryActivity search(String from, String to) throws Exception {
        SendMoneyIntroTest.loggedInAs("U0000001");
        click(Robolectric.buildActivity(RemittanceMenuActivity.class).setup().get(), R.id.menu21TextView);
        SearchTrxHistoryActivity search = next(SearchTrxHistoryActivity.class);
        String[] f = from.split("/"), t = to.split("/");
        type(search, R.id.dateFromYearEditText, f[0]);
        type(search, R.id.dateFromMonthEditText, f[1]);
        type(search, R.id.dateFromDayEditText, f[2]);
        type(search, R.id.dateToYearEditText, t[0]);
        type(search, R.id.dateToMonthEditText, t[1]);
        type(search, R.id.dateToDayEditText, t[2]);
        // Does not wait for a result: callers use next for the history screen, or nextScreen to
        // see that nothing started.
        click(search, R.id.btnNext);
        return search;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheUsersTransactionsOfTheRangeNewestFirst() throws Exception {
        search("2024/3/1", "2024/3/5");
        TrxHistoryActivity history = next(TrxHistoryActivity.class);
        ListView list = history.findViewById(R.id.trxHistoryListView);
        idleUntil(() -> list.getAdapter() != null);

        // Two transactions fall in 1 to 5 March. Row 0 is the later one (05-03-2024), which shows
        // the newest-first order.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("0000001002", text(row, R.id.receiptNoTextView));
        // Upper-casing makes the check independent of the case the formatter uses for the AM/PM
        // marker.
        assertEquals("05-03-2024 02:40PM", text(row, R.id.trxDateTextView).toUpperCase());
        assertEquals("Rahim Uddin", text(row, R.id.receiverNameTextView));
        assertEquals("290.00", text(row, R.id.remitAmountTextView));
        assertEquals("300.00", text(row, R.id.tlAmountTextView));
        assertEquals("SUCCESSFUL", text(row, R.id.trxStatusTextView));
        // A transaction without an FPX order shows "-", while the older one shows its order number
        // ORD1001.
        assertEquals("-", text(row, R.id.fpxOrderNoTextView));
        View older = list.getAdapter().getView(1, null, list);
        assertEquals("0000001001", text(older, R.id.receiptNoTextView));
        assertEquals("ORD1001", text(older, R.id.fpxOrderNoTextView));
    }

    @Test
    public void anEmptyRangeShowsNoRecordAndAReversedRangeIsRefused() throws Exception {
        search("2023/12/01", "2023/12/31");
        TrxHistoryActivity history = next(TrxHistoryActivity.class);
        TextView none = history.findViewById(R.id.noRecordFoundTextView);
        idleUntil(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(history.getString(R.string.noRecordFound), none.getText().toString());
        // An empty result shows the message and never sets an adapter on the list.
        assertNull(((ListView) history.findViewById(R.id.trxHistoryListView)).getAdapter());

        search("2024/03/05", "2024/03/01");
        // A range whose start is after its end starts no history screen.
        assertNull(SendMoneyIntroTest.nextScreen());
    }
}
