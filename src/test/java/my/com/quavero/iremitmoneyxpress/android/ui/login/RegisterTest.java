/*
 * Covers registration through InviteFriends1Activity, opened either from the login screen's
 * Register Now or from the main menu's invite tile. fill types the name, phone and email and taps
 * Confirm, and a successful registration is seen by the screen finishing itself. The created
 * Armaster row is then checked by phone: its sponsor is empty when registered from the login
 * screen and holds the inviting user's dbcode when registered from the menu. An already registered
 * phone is refused with a field error and adds no row.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.login;

import static my.com.quavero.iremitmoneyxpress.android.ui.login.LoginTest.error;
import static my.com.quavero.iremitmoneyxpress.android.ui.login.LoginTest.login;
import static my.com.quavero.iremitmoneyxpress.android.ui.login.LoginTest.user;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;

import java.util.Map;

import my.com.quavero.iremitmoneyxpress.android.AppTest;
import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.ui.common.device.DeviceActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.invitefriend.InviteFriends1Activity;
import my.com.quavero.iremitmoneyxpress.android.ui.menu.MainMenuActivity;

public class RegisterTest extends AppTest {

    private static void fill(InviteFriends1Activity invite, String name, String phone, String email) {
        type(invite, R.id.fullNameEditText, name);
        type(invite, R.id.phoneEditText, phone);
        type(invite, R.id.emailEditText, email);
        click(invite, R.id.btnConfirm);
    }

    private static Map<String, String> armasterByPhone(String phone) {
        return server.store.find("Armaster", "phone", phone);
    }

    @Test
    public void registerNowFromLoginThenTheNewUserLogsIn() throws Exception {
        LoginActivity login = start();
        click(login, R.id.btnRegisterNow);

        final InviteFriends1Activity invite = next(InviteFriends1Activity.class);
        fill(invite, "Nur Aisyah", "0112223333", "aisyah@example.com");
        // The invite screen finishes itself only after the registration succeeds, so the store is
        // read after this wait.
        idleUntil(invite::isFinishing);
        Map<String, String> registered = armasterByPhone("0112223333");
        assertEquals("", registered.get("sponsor"));

        // with the password issued to the new user: first-time login, showing what was registered
        login(login, "0112223333", user(registered.get("dbcode")).get("user_pwd"));
        next(DeviceActivity.class);
        final FirstTimeLogin1Activity first1 = next(FirstTimeLogin1Activity.class);
        idleUntil(() -> ((EditText) first1.findViewById(R.id.fullNameEditText)).length() > 0);
        assertEquals("Nur Aisyah", ((EditText) first1.findViewById(R.id.fullNameEditText)).getText().toString());
        assertEquals("aisyah@example.com", ((EditText) first1.findViewById(R.id.emailEditText)).getText().toString());
    }

    @Test
    public void inviteFromTheMenuRefusesARegisteredPhone() throws Exception {
        login(start(), "0123456789", "secret123");
        next(DeviceActivity.class);
        MainMenuActivity menu = next(MainMenuActivity.class);
        click(menu, R.id.menu13TextView);

        final InviteFriends1Activity invite = next(InviteFriends1Activity.class);
        // The row count is taken before the refused attempt to show it adds no Armaster row.
        int users = server.store.rows("Armaster").size();
        fill(invite, "Siti Again", "0198765432", "siti2@example.com");
        // The phone error is set only after the server answers, hence the wait.
        idleUntil(() -> error(invite, R.id.phoneEditText) != null);
        assertEquals(invite.getString(R.string.phoneAlreadyRegistered), error(invite, R.id.phoneEditText));
        assertEquals(users, server.store.rows("Armaster").size());

        fill(invite, "Lim Wei", "0113334444", "wei@example.com");
        idleUntil(invite::isFinishing);
        // Registered from the menu, the new row's sponsor is the logged-in user U0000001.
        assertEquals("U0000001", armasterByPhone("0113334444").get("sponsor"));
    }
}
