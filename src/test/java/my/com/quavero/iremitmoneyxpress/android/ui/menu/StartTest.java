/*
 * Checks that launching the app with start() ends on the login screen, by which point the app has
 * stored web-service URLs that point at the test server.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import my.com.quavero.iremitmoneyxpress.android.AppTest;
import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.login.LoginActivity;

public class StartTest extends AppTest {

    @Test
    public void launcherSignsInTheCompanyAndOpensLogin() throws Exception {
        LoginActivity login = start();

        assertNotNull(login.findViewById(R.id.btnLogin));
        String url = Prefs.getCaCarserWsUrl(RuntimeEnvironment.getApplication());
        // The carser URL must equal the test server's base URL with the service path appended. The
        // GCM URL is checked only for its prefix.
        assertEquals(server.baseUrl() + "/CarserWs1_0/Service.asmx", url);
        assertTrue(Prefs.getCaGcmWsUrl(RuntimeEnvironment.getApplication()).startsWith(server.baseUrl()));
    }
}
