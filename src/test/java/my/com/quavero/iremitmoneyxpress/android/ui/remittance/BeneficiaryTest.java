/*
 * Robolectric tests of the remittance beneficiary screens. They cover the list, adding a
 * beneficiary through two form pages, viewing and then editing a saved one, stopping an edit whose
 * catalogues have not loaded, and refusing an add past the beneficiary limit. remittanceMenu walks
 * from the main menu to the remittance menu for U0000001, and beneficiaryList opens a list from a
 * tile and waits for its adapter. select and waitForItems drive spinners whose items load later.
 * Outcomes are checked both on screen and in the server store's Beneficiary rows.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.remittance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import my.com.quavero.iremitmoneyxpress.android.AppTest;
import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.airtime.AirtimeTopupTest;
import my.com.quavero.iremitmoneyxpress.android.ui.menu.MainMenuActivity;

public class BeneficiaryTest extends AppTest {

    /** The remittance menu of U0000001 (KYC stored), reached from the main menu as after a login. */
    static RemittanceMenuActivity remittanceMenu() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        start();
        // The user id and type are written straight into preferences instead of going through the
        // login screen.
        Prefs.setUserUid(c, "U0000001");
        Prefs.setUserType(c, "AGENT");
        // The "proceed" extra matches the launch the main menu gets after a login, as described
        // above.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class,
            new Intent(c, MainMenuActivity.class).putExtra("proceed", "proceed")).setup().get();
        click(menu, R.id.menu11TextView);
        SendMoneyIntroActivity intro = next(SendMoneyIntroActivity.class);
        // Next is clicked only after the intro has hidden its terms block, which shows its lookup
        // has finished.
        idleUntil(() -> intro.findViewById(R.id.termConditionViewGroup).getVisibility() == View.GONE);
        click(intro, R.id.btnNext);
        return next(RemittanceMenuActivity.class);
    }

    /** The beneficiary list opened by a tile of the remittance menu, once loaded. */
    static BeneficiaryListActivity beneficiaryList(int tile) throws Exception {
        click(remittanceMenu(), tile);
        BeneficiaryListActivity list = next(BeneficiaryListActivity.class);
        ListView rows = list.findViewById(R.id.beneficiaryListView);
        // The list's adapter is set only after the beneficiaries load, so a null adapter means the
        // rows are not there yet.
        idleUntil(() -> rows.getAdapter() != null);
        return list;
    }

    static void tapRow(BeneficiaryListActivity list, int position) throws Exception {
        ListView rows = list.findViewById(R.id.beneficiaryListView);
        // The tap waits until the progress bar is hidden, so it is not made while the list is
        // still busy.
        idleUntil(() -> list.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        // A null view and an id of 0 are enough to fire the list's item-click listener for the
        // given position.
        rows.performItemClick(null, position, 0);
    }

    /** Selects a spinner's item by its text and lets its listener run. */
    static void select(android.app.Activity a, int id, String text) throws Exception {
        Spinner spinner = a.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                // The condition is already true, so the call serves only to let pending work such
                // as the selection listener run before returning.
                idleUntil(() -> true);
                return;
            }
        }
        // A missing item fails the test with its text, rather than leaving the spinner on whatever
        // it held.
        throw new AssertionError(text + " not in the spinner");
    }

    /**
     * Items are matched by toString. The wait ends as soon as any position holds the text, which
     * suits catalogues that fill in after the screen opens.
     */
    static void waitForItems(Spinner spinner, String item) throws Exception {
        idleUntil(() -> {
            for (int i = 0; i < spinner.getCount(); i++) {
                if (item.equals(spinner.getItemAtPosition(i).toString())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void addedBeneficiaryIsListed() throws Exception {
        BeneficiaryListActivity list = beneficiaryList(R.id.menu13TextView);
        // U0000001 starts with two stored beneficiaries.
        assertEquals(2, ((ListView) list.findViewById(R.id.beneficiaryListView)).getAdapter().getCount());
        idleUntil(() -> list.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        click(list, R.id.btnAdd);

        Beneficiary1Activity b1 = next(Beneficiary1Activity.class);
        type(b1, R.id.firstNameEditText, "Sita");
        type(b1, R.id.lastNameEditText, "Sharma");
        type(b1, R.id.addressEditText, "Thamel, Kathmandu");
        type(b1, R.id.phoneEditText, "9779812345678");
        // Both catalogues must have loaded before select can find their items.
        waitForItems(b1.findViewById(R.id.relationshipSpinner), "Parent");
        waitForItems(b1.findViewById(R.id.countrySpinner), "NEPAL");
        select(b1, R.id.countrySpinner, "NEPAL");
        select(b1, R.id.relationshipSpinner, "Parent");
        click(b1, R.id.btnNext);

        Beneficiary2Activity b2 = next(Beneficiary2Activity.class);
        // Choosing the payment mode fills the agent spinner for that mode, so the test waits for
        // the agent to appear before picking it.
        select(b2, R.id.paymentModeSpinner, "Cash Pickup");
        waitForItems(b2.findViewById(R.id.agentSpinner), "Kathmandu Remit");
        select(b2, R.id.agentSpinner, "Kathmandu Remit");
        select(b2, R.id.idTypeSpinner, "PASSPORT");
        type(b2, R.id.idNoEditText, "NP778899");
        click(b2, R.id.btnSave);

        BeneficiaryListActivity again = next(BeneficiaryListActivity.class);
        ListView rows = again.findViewById(R.id.beneficiaryListView);
        idleUntil(() -> rows.getAdapter() != null);
        // The new beneficiary is added as the third row, at position 2. getView with a null
        // convertView builds that row so its text can be read.
        assertEquals(3, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(2, null, rows);
        assertEquals("Sita Sharma", ((TextView) row.findViewById(R.id.fullNameTextView)).getText().toString());
        assertEquals("NEPAL", ((TextView) row.findViewById(R.id.countryTextView)).getText().toString());
        Map<String, String> saved = server.store.where("Beneficiary", "beneficiary_fullname", "Sita Sharma").get(0);
        // The serial number carries on from the two existing rows to 3. The payout agent id is
        // taken from the agent picked by name.
        assertEquals("3", saved.get("beneficiary_sno"));
        assertEquals("AG-NP-01", saved.get("payout_agent_id"));
        assertEquals("NP778899", saved.get("beneficiary_ic_no"));
    }

    @Test
    public void viewShowsTheSavedPayoutAndEditSavesAChange() throws Exception {
        BeneficiaryListActivity list = beneficiaryList(R.id.menu13TextView);
        tapRow(list, 0);
        Beneficiary1Activity view = next(Beneficiary1Activity.class);
        assertEquals("Budi", ((TextView) view.findViewById(R.id.firstNameEditText)).getText().toString());
        click(view, R.id.btnNext);

        Beneficiary2Activity viewPayout = next(Beneficiary2Activity.class);
        Spinner agents = viewPayout.findViewById(R.id.agentSpinner);
        // The saved agent is selected only after the agent list loads, which moves the selection
        // off position 0.
        idleUntil(() -> agents.getSelectedItemPosition() > 0);
        assertEquals("Bank Mandiri - Bandung Merdeka", agents.getSelectedItem().toString());
        assertEquals("Bank Transfer", ((Spinner) viewPayout.findViewById(R.id.paymentModeSpinner)).getSelectedItem().toString());
        // In view mode, page two hides the save button.
        assertEquals(View.GONE, viewPayout.findViewById(R.id.btnSave).getVisibility());

        // The first page is still alive behind page two. Clicking its edit button makes the form
        // editable, and Next then opens an editable second page.
        click(view, R.id.btnEdit);
        type(view, R.id.phoneEditText, "6281111111111");
        click(view, R.id.btnNext);
        Beneficiary2Activity edit = next(Beneficiary2Activity.class);
        Spinner editAgents = edit.findViewById(R.id.agentSpinner);
        idleUntil(() -> editAgents.getSelectedItemPosition() > 0);
        select(edit, R.id.agentSpinner, "Bank BCA - Jakarta Thamrin");
        // An empty bank account number blocks the save with an error on the field.
        type(edit, R.id.bankAcctNoEditText, "");
        click(edit, R.id.btnSave);
        assertEquals(edit.getString(R.string.bankAcctNoEmpty), ((TextView) edit.findViewById(R.id.bankAcctNoEditText)).getError().toString());

        type(edit, R.id.bankAcctNoEditText, "5550001111");
        click(edit, R.id.btnSave);
        next(BeneficiaryListActivity.class);
        Map<String, String> saved = server.store.where("Beneficiary", "dbcode", "U0000001").get(0);
        assertEquals("6281111111111", saved.get("beneficiary_phone"));
        assertEquals("Bank BCA", saved.get("beneficiary_bank_name"));
        // The bank name and branch id are both taken from the newly chosen agent.
        assertEquals("BCA-JKT01", saved.get("beneficiary_bank_branch_id"));
        assertEquals("5550001111", saved.get("bank_acct_no"));
        // The count stays at two, so the edit changed the existing row instead of adding a new
        // one.
        assertEquals(2, server.store.where("Beneficiary", "dbcode", "U0000001").size());
    }

    @Test
    public void editBeforeTheCataloguesLoadAsksForTheCountry() throws Exception {
        BeneficiaryListActivity list = beneficiaryList(R.id.menu13TextView);
        tapRow(list, 0);
        // Once tasks are held the catalogues never load. Next in edit mode then reports the
        // missing country in a snackbar and starts no screen.
        holdTasks();
        Beneficiary1Activity view = next(Beneficiary1Activity.class);
        click(view, R.id.btnEdit);
        click(view, R.id.btnNext);
        assertEquals(view.getString(R.string.remitCountryEmpty), AirtimeTopupTest.snackbar(view));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void addBeyondTheBeneficiaryLimitIsRefused() throws Exception {
        // Setting the limit to 2, the number of beneficiaries the user already has, makes the next
        // add be refused with a toast and no new screen.
        server.store.rows("TransferLimit").get(0).put("beneficiary_limit", "2");
        BeneficiaryListActivity list = beneficiaryList(R.id.menu13TextView);
        idleUntil(() -> list.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        click(list, R.id.btnAdd);

        idleUntil(() -> list.getString(R.string.exceedBeneficiaryLimit).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
