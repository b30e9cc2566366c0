/*
 * Covers setting a card PIN with a PIN reference number. request() makes a PIN request through
 * ArmasterBLL and reads the generated reference number straight from the server's store. setPin()
 * then opens SetPinActivity with that request's sequence number and the card. One test sets a new
 * PIN and checks the stored one. The other checks field validation and a wrong reference number,
 * which leave the stored PIN as it was.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import my.com.quavero.iremitmoneyxpress.android.AppTest;
import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;

public class CardPinTest extends AppTest {

    private static final String CARD = "4000123412341234";

    /**
     * SetPinActivity as SetPayModeActivity's PIN request would start it: the request's sequence number and the card.
     * Answers the PIN reference number the cardholder then gets by SMS and e-mail.
     */
    private static String[] request() throws Exception {
        loggedIn("U0000001", "secret123");
        String reply = new ArmasterBLL(RuntimeEnvironment.getApplication()).transactionPinRequest("U0000001", CARD);
        assertTrue(reply, reply.startsWith("Sequence No.:"));
        // The reply is "Sequence No.:" followed by the number, for example "Sequence No.:42" gives
        // "42". That number keys the request's record, which holds the reference number.
        String sequenceNo = reply.replace("Sequence No.:", "");
        return new String[] {sequenceNo, server.store.find("FinexusPinRequest", "sequence_no", sequenceNo).get("prn")};
    }

    private static SetPinActivity setPin(String sequenceNo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetPinActivity.class)
            .putExtra("sequenceNo", sequenceNo).putExtra("cardNo", CARD);
        return Robolectric.buildActivity(SetPinActivity.class, intent).setup().get();
    }

    @Test
    public void newPinWithTheReferenceNumberIsSet() throws Exception {
        String[] request = request();
        SetPinActivity a = setPin(request[0]);
        type(a, R.id.prnEditText, request[1]);
        type(a, R.id.newPinEditText, "778899");
        click(a, R.id.btnConfirm);
        // A successful set closes the activity, so once isFinishing is true the server has
        // answered.
        idleUntil(a::isFinishing);
        assertEquals(a.getString(R.string.setPinSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals("778899", server.store.find("Card", "card_no", CARD).get("pin"));
    }

    @Test
    public void wrongReferenceNumberOrShortInputIsRefused() throws Exception {
        String[] request = request();
        SetPinActivity a = setPin(request[0]);
        // Seven digits fail the eight-digit reference check, and below, five digits fail the
        // six-digit PIN check.
        type(a, R.id.prnEditText, "1234567");
        click(a, R.id.btnConfirm);
        assertEquals(a.getString(R.string.prn8Digits), ((EditText) a.findViewById(R.id.prnEditText)).getError());
        type(a, R.id.prnEditText, request[1]);
        type(a, R.id.newPinEditText, "12345");
        click(a, R.id.btnConfirm);
        assertEquals(a.getString(R.string.newPin6Digits), ((EditText) a.findViewById(R.id.newPinEditText)).getError());

        // Any eight-digit number other than the real one counts as wrong. If the real one happens
        // to be 00000000, then 11111111 is used instead.
        type(a, R.id.prnEditText, request[1].equals("00000000") ? "11111111" : "00000000");
        type(a, R.id.newPinEditText, "778899");
        click(a, R.id.btnConfirm);
        FinexusAppTest.snackbar(a, "Fail: Invalid PIN Reference Number");
        assertFalse(a.isFinishing());
        // 112233 is the card's PIN in the test data, and the refused attempt leaves it unchanged.
        assertEquals("112233", server.store.find("Card", "card_no", CARD).get("pin"));
    }
}
