/*
 * Tests moving value between users from the wallet transfer menu: airtime credit to an agent
 * picked from a searchable list, and card money to another card number, each confirmed with the
 * transaction PIN. The helpers open the menu, reach the transfer screen and call loaded, which
 * waits until the PIN has loaded. The tests then type an amount, confirm, and read the results
 * from the server store's ArmasterCredit and Card rows. U0000001 starts with 200.00 airtime and a
 * 5000.00 card balance, and U0000002 with 50.00 airtime; snackbar and started come from
 * AirtimeTopupTest.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.wallet;

import static my.com.quavero.iremitmoneyxpress.android.ui.airtime.AirtimeTopupTest.snackbar;
import static my.com.quavero.iremitmoneyxpress.android.ui.airtime.AirtimeTopupTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import my.com.quavero.iremitmoneyxpress.android.AppTest;
import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.ui.airtime.AgentListActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.airtime.TransferAirtimeActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.menu.MainMenuActivity;

public class WalletTransferTest extends AppTest {

    private static String airtime(String dbcode) {
        return server.store.find("ArmasterCredit", "dbcode", dbcode).get("airtime_onhand");
    }

    private static String balance(String cardNo) {
        return server.store.find("Card", "card_no", cardNo).get("balance");
    }

    /** Waits until the screen has loaded the user's PIN (its form is enabled again). */
    private static void loaded(Activity a) throws Exception {
        // Both checks are needed: the button is enabled and the bar hidden only once the screen's
        // load has answered.
        idleUntil(() -> a.findViewById(R.id.btnConfirm).isEnabled() && a.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
    }

    private static TransferAirtimeActivity transferAirtimeToSiti() throws Exception {
        click(Robolectric.buildActivity(WalletTransferMenuActivity.class).setup().get(), R.id.menu11TextView);
        AgentListActivity agents = next(AgentListActivity.class);
        ListView list = (ListView) agents.findViewById(R.id.agentListView);
        // Before any search, the list holds two agents.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        type(agents, R.id.searchEditText, "siti");
        click(agents, R.id.searchButton);
        // Searching for siti leaves a single row, the agent opened next.
        idleUntil(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TransferAirtimeActivity transfer = next(TransferAirtimeActivity.class);
        assertEquals("Siti Aminah", ((TextView) transfer.findViewById(R.id.fullNameTextView)).getText().toString());
        loaded(transfer);
        return transfer;
    }

    private static OtherWalletTransferActivity otherWallet() throws Exception {
        click(Robolectric.buildActivity(WalletTransferMenuActivity.class).setup().get(), R.id.menu12ImageView);
        OtherWalletTransferActivity transfer = next(OtherWalletTransferActivity.class);
        loaded(transfer);
        // This is the receiving card; each test types the amount itself.
        type(transfer, R.id.walletToEditText, "4000567856785678");
        type(transfer, R.id.trxPinEditText, "123456");
        return transfer;
    }

    @Test
    public void airtimeTransferToASponsoredAgentMovesTheCredit() throws Exception {
        loggedIn("U0000001", "secret123");
        TransferAirtimeActivity transfer = transferAirtimeToSiti();
        type(transfer, R.id.amountEditText, "30");
        type(transfer, R.id.trxPinEditText, "123456");
        click(transfer, R.id.btnConfirm);

        assertEquals(MainMenuActivity.class.getName(), started());
        // 30 moves from U0000001's 200.00 to U0000002's 50.00, giving 170.00 and 80.00.
        assertEquals("170.00", airtime("U0000001"));
        assertEquals("80.00", airtime("U0000002"));
    }

    @Test
    public void walletTransferToAnotherCardMovesTheMoney() throws Exception {
        loggedIn("U0000001", "secret123");
        OtherWalletTransferActivity transfer = otherWallet();
        type(transfer, R.id.amountEditText, "100");
        click(transfer, R.id.btnConfirm);

        assertEquals(MainMenuActivity.class.getName(), started());
        // Sending 100 leaves the sender with 4900.00, and the receiving card ends at 200.00.
        assertEquals("4900.00", balance("4000123412341234"));
        assertEquals("200.00", balance("4000567856785678"));
    }

    @Test
    public void transfersAboveWhatTheUserHasAreRefused() throws Exception {
        loggedIn("U0000001", "secret123");
        OtherWalletTransferActivity wallet = otherWallet();
        // One cent over the 5000.00 balance is refused, and the balance stays.
        type(wallet, R.id.amountEditText, "5000.01");
        click(wallet, R.id.btnConfirm);
        assertEquals(wallet.getString(R.string.insufficientBalance), snackbar(wallet));
        assertEquals("5000.00", balance("4000123412341234"));

        TransferAirtimeActivity airtime = transferAirtimeToSiti();
        // Likewise one cent over the 200.00 airtime is refused; neither user's credit changes.
        type(airtime, R.id.amountEditText, "200.01");
        type(airtime, R.id.trxPinEditText, "123456");
        click(airtime, R.id.btnConfirm);
        assertEquals(airtime.getString(R.string.airtimeInsuffient), snackbar(airtime));
        assertEquals("200.00", airtime("U0000001"));
        assertEquals("50.00", airtime("U0000002"));
    }

    @Test
    public void unreadableAmountsAreRefusedAndUnansweredTransfersCanBeTriedAgain() throws Exception {
        loggedIn("U0000001", "secret123");
        OtherWalletTransferActivity wallet = otherWallet();
        // A lone dot is refused on each screen with a field error.
        type(wallet, R.id.amountEditText, ".");
        click(wallet, R.id.btnConfirm);
        assertEquals(wallet.getString(R.string.amountEmpty), ((EditText) wallet.findViewById(R.id.amountEditText)).getError());
        TransferAirtimeActivity airtime = transferAirtimeToSiti();
        type(airtime, R.id.amountEditText, ".");
        type(airtime, R.id.trxPinEditText, "123456");
        click(airtime, R.id.btnConfirm);
        assertEquals(airtime.getString(R.string.amountEmpty), ((EditText) airtime.findViewById(R.id.amountEditText)).getError());

        // the backend doesn't answer: each form is usable again once the error shows
        backendDown();
        // Reset so that only the two failure toasts are counted.
        ShadowToast.reset();
        type(wallet, R.id.amountEditText, "100");
        click(wallet, R.id.btnConfirm);
        // loaded returns only when the form is enabled again after the failed request.
        loaded(wallet);
        type(airtime, R.id.amountEditText, "30");
        click(airtime, R.id.btnConfirm);
        loaded(airtime);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aSearchWithoutMatchesClearsTheEarlierAgents() throws Exception {
        loggedIn("U0000001", "secret123");
        click(Robolectric.buildActivity(WalletTransferMenuActivity.class).setup().get(), R.id.menu11TextView);
        AgentListActivity agents = next(AgentListActivity.class);
        ListView list = (ListView) agents.findViewById(R.id.agentListView);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        type(agents, R.id.searchEditText, "nobody");
        click(agents, R.id.searchButton);
        idleUntil(() -> agents.findViewById(R.id.noRecordFoundTextView).getVisibility() == View.VISIBLE);
        // A search with no match removes the adapter and shows the no-record text, instead of
        // keeping the two earlier agents.
        assertNull(list.getAdapter());
    }
}
