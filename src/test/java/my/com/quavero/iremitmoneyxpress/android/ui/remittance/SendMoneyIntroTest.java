/*
 * Drives the app under Robolectric from a logged-in main menu to the send-money intro and to the
 * exchange-rate list, and checks what each screen shows against the test server's data. loggedInAs
 * starts the app and stores the user id and an AGENT user type in Prefs. menuAs builds the main
 * menu on top of that login, and intro taps the menu's send-money tile and waits for the intro to
 * finish loading. nextScreen reads the screens Robolectric recorded as started.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.remittance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import my.com.quavero.iremitmoneyxpress.android.AppTest;
import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.info.ExchangeRateInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.menu.MainMenuActivity;

public class SendMoneyIntroTest extends AppTest {

    /** The app started and the user logged in. */
    public static Context loggedInAs(String userId) throws Exception {
        start();
        Context c = RuntimeEnvironment.getApplication();
        Prefs.setUserUid(c, userId);
        Prefs.setUserType(c, "AGENT");
        return c;
    }

    /** The main menu as it shows after a login of the user. */
    static MainMenuActivity menuAs(String userId) throws Exception {
        Context c = loggedInAs(userId);
        Intent intent = new Intent(c, MainMenuActivity.class).putExtra("proceed", "proceed");
        // setup() runs the menu through create, start and resume before it is returned, so its
        // views can be clicked at once.
        return Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
    }

    /** The next screen the app started, if any (the system's permission requests left aside). */
    public static Intent nextScreen() {
        Intent i;
        do {
            // Started intents without a component, such as the system's permission requests, are
            // skipped; the loop ends with null once no intent is left.
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (i != null && i.getComponent() == null);
        return i;
    }

    static SendMoneyIntroActivity intro(String userId) throws Exception {
        click(menuAs(userId), R.id.menu11TextView);
        SendMoneyIntroActivity intro = next(SendMoneyIntroActivity.class);
        // Waiting for the progress bar to leave keeps the visibility checks below from reading the
        // screen before its load has answered.
        idleUntil(() -> intro.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return intro;
    }

    @Test
    public void withoutKycTheTermsMustBeAcceptedBeforeTheRemittanceMenu() throws Exception {
        SendMoneyIntroActivity intro = intro("U0000002");
        assertEquals(View.VISIBLE, intro.findViewById(R.id.termConditionViewGroup).getVisibility());

        // With the terms box not ticked, Next starts no screen at all.
        click(intro, R.id.btnNext);
        assertNull(nextScreen());

        ((CheckBox) intro.findViewById(R.id.termConditionCheck)).setChecked(true);
        click(intro, R.id.btnNext);
        next(RemittanceMenuActivity.class);
    }

    @Test
    public void aUserWithKycGoesStraightOn() throws Exception {
        SendMoneyIntroActivity intro = intro("U0000001");
        // U0000001 has no terms to accept, so the group is GONE and Next goes straight on.
        assertEquals(View.GONE, intro.findViewById(R.id.termConditionViewGroup).getVisibility());
        click(intro, R.id.btnNext);
        next(RemittanceMenuActivity.class);
    }

    @Test
    public void exchangeRateTileListsTheRatesOfEveryCountry() throws Exception {
        click(menuAs("U0000001"), R.id.menu21TextView);
        ExchangeRateActivity rates = next(ExchangeRateActivity.class);
        ListView list = rates.findViewById(R.id.exchangeRateListView);
        // The list gets its adapter only when the rates have loaded.
        idleUntil(() -> list.getAdapter() != null);

        // There are six rows; row 0 is INDONESIA in IDR, with its rate shown to four decimals
        // (3350.5000).
        assertEquals(6, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("INDONESIA", ((TextView) row.findViewById(R.id.countryTextView)).getText().toString());
        assertEquals("IDR", ((TextView) row.findViewById(R.id.currencyCodeTextView)).getText().toString());
        assertEquals("3350.5000", ((TextView) row.findViewById(R.id.exchangeRateTextView)).getText().toString());
        ExchangeRateInfo.ExchangeRate rate = (ExchangeRateInfo.ExchangeRate) list.getAdapter().getItem(0);
        // The photo file name is the prefix [t0ImageUri] followed by the test server's base URL,
        // so the expected value follows whichever address the server runs on.
        assertEquals("[t0ImageUri]" + server.baseUrl() + "/img/indonesia.png", rate.country_photo_filename);
        assertEquals(View.GONE, rates.findViewById(R.id.noRecordFoundTextView).getVisibility());
    }
}
