/*
 * Walks a user through the three-step card application. step1, step2 and step3 each fill one form
 * and tap Next. pick and select choose spinner entries whose lists load in the background, while
 * snackbar and shows wait for a snackbar's text anywhere in the window. step3 also drives the
 * signature capture screen and hands its result back to step 3 through receiveResult. The tests
 * cover a full application from the main-menu tile to a usable card, each step's validation
 * (including a failed country-list load), and the refusal of a card already held by another user.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import my.com.quavero.iremitmoneyxpress.android.AppTest;
import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.menu.MainMenuActivity;
import my.com.quavero.stad.androidv2.ui.signature.CaptureSignatureActivity;

public class FinexusAppTest extends AppTest {

    /** Picks the spinner's entry with that text, once the spinner lists it (its list is refilled in the background). */
    static void pick(Activity a, int id, String item) throws Exception {
        // idleUntil retries select until the entry is selected. The extra main-looper idle then
        // runs any callbacks that the selection posted.
        idleUntil(() -> select(a, id, item));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Selects the entry if the spinner lists it; true when it is the selected one. */
    private static boolean select(Activity a, int id, String item) {
        Spinner spinner = a.findViewById(id);
        try {
            // An entry that is already selected counts as done, so repeated polls don't select it
            // again.
            if (item.equals(spinner.getSelectedItem())) {
                return true;
            }
            // The adapter and count are read afresh on each turn, because the list can be replaced
            // while this loops.
            for (int i = 0; spinner.getAdapter() != null && i < spinner.getCount(); i++) {
                if (item.equals(spinner.getItemAtPosition(i))) {
                    spinner.setSelection(i);
                    return true;
                }
            }
        } catch (IndexOutOfBoundsException refilling) {
        }
        // An IndexOutOfBoundsException thrown while the list is being refilled counts as not found
        // yet, so the caller's poll tries again.
        return false;
    }

    /** Waits until the screen shows a snackbar with that text. */
    static void snackbar(Activity a, String text) throws Exception {
        idleUntil(() -> shows(a.getWindow().getDecorView(), text));
    }

    private static boolean shows(View v, String text) {
        // Searches depth-first from the given view. A view matches only if it has the snackbar
        // text id and exactly that text, so a snackbar showing other text doesn't count.
        if (v.getId() == R.id.snackbar_text && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Step 1 filled in with the card's number and expiry, up to Next. */
    private static void step1(FinexusAppCreation1Activity a, String cardNo, String month, String year) throws Exception {
        // Every field is filled on each call, so a test can rerun step1 on the same activity to
        // change only the card number or the expiry.
        pick(a, R.id.titleSpinner, "Mrs");
        type(a, R.id.fullNameEditText, "Tan Mei Ling");
        type(a, R.id.embossNameEditText, "TAN MEI LING");
        type(a, R.id.cardNoEditText, cardNo);
        type(a, R.id.expiryMonthEditText, month);
        type(a, R.id.expiryYearEditText, year);
        pick(a, R.id.idIndicatorSpinner, "New IC");
        type(a, R.id.idNoEditText, "900512105432");
        pick(a, R.id.genderSpinner, "Female");
        type(a, R.id.phoneEditText, "0162223333");
        type(a, R.id.emailEditText, "mei@example.com");
        click(a, R.id.btnNext);
    }

    /** Step 2 filled in (the nationality, no visa, four address lines, Selangor / Kajang), up to Next. */
    private static FinexusAppCreation2Activity step2(String nationality) throws Exception {
        FinexusAppCreation2Activity a = next(FinexusAppCreation2Activity.class);
        type(a, R.id.birthDateDayEditText, "12");
        type(a, R.id.birthDateMonthEditText, "5");
        type(a, R.id.birthDateYearEditText, "1990");
        type(a, R.id.birthPlaceEditText, "Kuala Lumpur");
        pick(a, R.id.nationalitySpinner, nationality);
        pick(a, R.id.prStatusSpinner, "No");
        type(a, R.id.mailAdd1EditText, "8 Jalan Bunga");
        type(a, R.id.mailAdd2EditText, "Taman Melati");
        type(a, R.id.mailAdd3EditText, "Seksyen 2");
        type(a, R.id.mailAdd4EditText, "Blok C");
        type(a, R.id.postcodeEditText, "43000");
        // Each choice reloads the next list in the background (a late reload sets it back to "Please select"), so the
        // three are picked until they stay picked.
        int[] stable = {0};
        // The three selections must hold for ten polls in a row. Any poll in which one of them
        // falls back resets the count to zero.
        idleUntil(() -> {
            boolean picked = select(a, R.id.mailCountrySpinner, "MALAYSIA") && select(a, R.id.mailStateSpinner, "Selangor")
                && select(a, R.id.mailTownSpinner, "Kajang");
            stable[0] = picked ? stable[0] + 1 : 0;
            return stable[0] == 10;
        });
        click(a, R.id.btnNext);
        return a;
    }

    /** Step 3: language, terms and a signature captured on the signature screen. */
    private static FinexusAppCreation3Activity step3() throws Exception {
        FinexusAppCreation3Activity a = next(FinexusAppCreation3Activity.class);
        pick(a, R.id.preferLanguageSpinner, "English");
        ((CheckBox) a.findViewById(R.id.termConditionCheck)).setChecked(true);
        // External storage is reported as mounted before capture starts. The capture saves the
        // signature to a file whose path comes back in the result intent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(a, R.id.btnSignature);
        CaptureSignatureActivity capture = next(CaptureSignatureActivity.class);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(capture, R.id.btnCaptureSignature);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // The preview of the saved file is left out: decoding a file here needs java.io opened to Robolectric.
        new File(shadowOf(capture).getResultIntent().getStringExtra("signatureImagePath")).delete();
        // Robolectric doesn't deliver the capture's result by itself, so its result intent is
        // handed to step 3 here.
        shadowOf(a).receiveResult(capture.getIntent(), Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        return a;
    }

    /** The main menu as LoginActivity opens it. */
    private static MainMenuActivity mainMenu() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainMenuActivity.class).putExtra("proceed", "proceed");
        // setup() takes the menu through resume, so its tiles can be clicked.
        return Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
    }

    @Test
    public void finexusTileTakesACardlessUserThroughTheApplicationToTheCard() throws Exception {
        // Siti has no card and no KYC record.
        loggedIn("U0000002", "siti1234");
        click(mainMenu(), R.id.menu22TextView);
        // The month is typed as "3"; the pay-mode check below expects it back as "03".
        step1(next(FinexusAppCreation1Activity.class), "4000777788889999", "3", "28");
        step2("MALAYSIA");
        FinexusAppCreation3Activity a = step3();
        click(a, R.id.btnConfirm);
        // a second tap while the application is being sent sends nothing more
        click(a, R.id.btnConfirm);
        // Success opens PayModeMenuActivity. drain then lets the remaining background work finish,
        // so a late "already exists" snackbar would show up in the check below.
        next(PayModeMenuActivity.class);
        drain();
        assertFalse(shows(a.getWindow().getDecorView(), "Finexus Visa Prepaid Card Already Exists"));
        assertEquals(a.getString(R.string.finexusAppCreationSuccess), ShadowToast.getTextOfLatestToast());

        Map<String, String> app = server.store.find("FinexusApp", "dbcode", "U0000002");
        assertEquals("Taman Melati|Seksyen 2|Blok C|Kajang", app.get("mail_add2") + "|" + app.get("mail_add3") + "|"
            + app.get("mail_add4") + "|" + app.get("mail_town"));
        SetPayModeActivity payMode = PayModeTest.setPayMode();
        // The pay-mode screen masks all but the last four digits of 4000777788889999.
        assertEquals("xxxxxxxxxxxx9999", PayModeTest.text(payMode, R.id.cardNoEditText));
        assertEquals("03", PayModeTest.text(payMode, R.id.expiryMonthEditText));
        click(payMode, R.id.btnCheckBalance);
        // The new card's balance reads 0.00 once the balance check answers.
        idleUntil(() -> "0.00".equals(PayModeTest.text(payMode, R.id.balanceEditText)));

        // With a card now held, the menu22 image opens SetPayModeActivity instead of the
        // application.
        click(mainMenu(), R.id.menu22ImageView);
        next(SetPayModeActivity.class);
    }

    @Test
    public void formsRefuseMissingOrInvalidEntries() throws Exception {
        loggedIn("U0000004", "Tmp12345");
        FinexusAppCreation1Activity a1 = Robolectric.buildActivity(FinexusAppCreation1Activity.class).setup().get();
        click(a1, R.id.btnNext);
        // An empty form stops at its first check, the title.
        snackbar(a1, a1.getString(R.string.titleEmpty));
        // Fifteen digits fail the 16-digit card-number check. Below, a month of 13 fails the
        // expiry check.
        step1(a1, "400077778888999", "3", "28");
        assertEquals(a1.getString(R.string.cardNo16Digits), ((EditText) a1.findViewById(R.id.cardNoEditText)).getError());
        step1(a1, "4000777788889999", "13", "28");
        assertEquals(a1.getString(R.string.expiryMonthInvalid), ((EditText) a1.findViewById(R.id.expiryMonthEditText)).getError());
        // Neither refusal started step 2.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A foreign applicant needs the visa's expiry date.
        step1(a1, "4000777788889999", "3", "28");
        FinexusAppCreation2Activity a2 = step2("INDONESIA");
        assertEquals(a2.getString(R.string.visaExpDateDayEmpty), ((EditText) a2.findViewById(R.id.visaExpDateDayEditText)).getError());

        // With no country list (its load failed) the nationality is asked for.
        String backend = backendDown();
        FinexusAppCreation2Activity noList = Robolectric.buildActivity(FinexusAppCreation2Activity.class).setup().get();
        // drain lets the failed country-list load finish, leaving the nationality spinner with
        // nothing to pick.
        drain();
        type(noList, R.id.birthDateDayEditText, "12");
        type(noList, R.id.birthDateMonthEditText, "5");
        type(noList, R.id.birthDateYearEditText, "1990");
        type(noList, R.id.birthPlaceEditText, "Kuala Lumpur");
        click(noList, R.id.btnNext);
        snackbar(noList, noList.getString(R.string.nationalityEmpty));
        Prefs.setCaCarserWsUrl(noList, backend);

        FinexusAppCreation3Activity a3 = Robolectric.buildActivity(FinexusAppCreation3Activity.class).setup().get();
        // Step 3 checks the language first, then the terms, then the signature. Each is filled
        // only after its error shows, so the next check can be reached.
        click(a3, R.id.btnConfirm);
        snackbar(a3, a3.getString(R.string.preferLanguageEmpty));
        pick(a3, R.id.preferLanguageSpinner, "English");
        click(a3, R.id.btnConfirm);
        snackbar(a3, a3.getString(R.string.finexusTermConditionEmpty));
        ((CheckBox) a3.findViewById(R.id.termConditionCheck)).setChecked(true);
        click(a3, R.id.btnConfirm);
        snackbar(a3, a3.getString(R.string.signatureEmpty));
    }

    @Test
    public void cardOfAnotherUserIsRefusedAndNoCardIsGiven() throws Exception {
        loggedIn("U0000004", "Tmp12345");
        // 4000123412341234 is the card that the pay-now and PIN tests use for U0000001, so
        // registering it for this user is refused.
        step1(Robolectric.buildActivity(FinexusAppCreation1Activity.class).setup().get(), "4000123412341234", "12", "30");
        step2("MALAYSIA");
        FinexusAppCreation3Activity a = step3();
        click(a, R.id.btnConfirm);
        snackbar(a, "Card No. Already Registered");
        // After the refusal, the user's wallet id is still empty.
        assertEquals("", server.store.find("Armaster", "dbcode", "U0000004").get("finexus_wallet_id"));
    }
}
