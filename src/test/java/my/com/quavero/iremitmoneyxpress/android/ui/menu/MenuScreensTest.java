/*
 * Covers the main menu and the screens around it: tile and options-menu navigation, settings and
 * logout, the about screen, the notification list, location permission and updates, and push
 * messages handled by GcmIntentService. Robolectric shadows of the geocoder, connectivity,
 * location, power and notification managers steer the platform's answers and record what the app
 * asked of them. login goes through the login and device screens, while other tests call loggedIn
 * and open a screen directly with open. Started activities and services are consumed one at a time
 * from the application shadow, so each check sees the next one started.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import my.com.quavero.iremitmoneyxpress.android.AppTest;
import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.device.DeviceActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.common.device.GcmIntentService;
import my.com.quavero.iremitmoneyxpress.android.ui.invitefriend.InviteFriends1Activity;
import my.com.quavero.iremitmoneyxpress.android.ui.login.LoginActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.notification.NotificationListActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.profile.ProfileMenuActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.profile.SetPayModeActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.remittance.ExchangeRateActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.remittance.SendMoneyIntroActivity;

public class MenuScreensTest extends AppTest {

    /** The geocoding service: Malaysia for any position. */
    @Implements(Geocoder.class)
    public static class MalaysiaGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setCountryName("Malaysia");
            return Collections.singletonList(address);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Ali logs in on the login screen; the device registers and the main menu opens. */
    private static MainMenuActivity login() throws Exception {
        LoginActivity login = start();
        type(login, R.id.phoneEditText, "0123456789");
        type(login, R.id.passwordEditText, "secret123");
        click(login, R.id.btnLogin);
        next(DeviceActivity.class);
        return next(MainMenuActivity.class);
    }

    private static <T extends Activity> T open(Class<T> type) {
        // Starts the screen directly with an explicit intent, without navigating to it from
        // another screen.
        return Robolectric.buildActivity(type, new Intent(app(), type)).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    @Config(shadows = MalaysiaGeocoder.class)
    public void mainMenuTilesAndOptionsMenuOpenTheirScreens() throws Exception {
        Prefs.setUserLatitude(app(), "3.1390");
        Prefs.setUserLongitude(app(), "101.6869");
        MainMenuActivity menu = login();
        assertTrue(text(menu, R.id.licenseByTextView).endsWith("I'm in : Malaysia"));

        // Tiles come in image and label pairs for six entries, so tiles[i] opens screens[i / 2].
        // For example, index 7 (menu21TextView) opens ExchangeRateActivity, and only the labels,
        // at odd indexes, are checked for text.
        int[] tiles = {R.id.menu11ImageView, R.id.menu11TextView, R.id.menu12ImageView, R.id.menu12TextView,
            R.id.menu13ImageView, R.id.menu13TextView, R.id.menu21ImageView, R.id.menu21TextView,
            R.id.menu22ImageView, R.id.menu22TextView, R.id.menu23ImageView, R.id.menu23TextView};
        Class<?>[] screens = {SendMoneyIntroActivity.class, ProfileMenuActivity.class, InviteFriends1Activity.class,
            ExchangeRateActivity.class, SetPayModeActivity.class, NotificationListActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            if (i % 2 == 1) {
                assertTrue("tile without a label", text(menu, tiles[i]).length() > 0);
            }
            click(menu, tiles[i]);
            Intent[] started = new Intent[1];
            // The one-element array carries the intent out of the lambda, which may only capture
            // effectively final locals. Taking the intent also consumes it, so the next tile's
            // check sees its own screen.
            idleUntil(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
            assertEquals(screens[i / 2].getName(), started[0].getComponent().getClassName());
        }

        shadowOf(menu).clickMenuItem(R.id.settingsMenu);
        next(SettingsActivity.class);
        shadowOf(menu).clickMenuItem(R.id.notificationMenu);
        next(NotificationListActivity.class);
        shadowOf(menu).clickMenuItem(R.id.aboutMenu);
        next(AboutActivity.class);
    }

    @Test
    public void settingsShowsThePhoneAndLogoutReturnsToTheStart() throws Exception {
        loggedIn("U0000001", "secret123");
        final SettingsActivity settings = open(SettingsActivity.class);
        // The settings screen puts 60 before the stored 10-digit phone: "0123456789" shows as
        // "600123456789". It fills in after opening, hence the wait.
        idleUntil(() -> "600123456789".equals(text(settings, R.id.phoneTextView)));
        assertEquals("MXCOMPANY", text(settings, R.id.companyIdTextView));
        assertEquals("AGENT", text(settings, R.id.userTypeTextView));

        click(settings, R.id.btnLogout);
        // Logout empties the stored user id and password, then starts the main menu and after it
        // the login screen, in that order.
        assertEquals("", Prefs.getUserUid(app()));
        assertEquals("", Prefs.getUserPwd(app()));
        next(MainMenuActivity.class);
        next(LoginActivity.class);
    }

    @Test
    public void aboutShowsItsTextsAndOpensThePrivacyPage() throws Exception {
        AboutActivity about = open(AboutActivity.class);
        assertEquals(about.getString(R.string.app_name), text(about, R.id.appNameTextView));
        assertEquals("1.0", text(about, R.id.appVersionTextView));
        assertEquals(about.getString(R.string.companyName), text(about, R.id.companyTextView));

        click(about, R.id.privacyTextView);
        // The privacy link leaves the app through an ACTION_VIEW intent carrying the privacyUrl
        // string.
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(about.getString(R.string.privacyUrl), view.getDataString());
    }

    @Test
    public void notificationsListTheDeviceMessagesOnceRegistered() throws Exception {
        loggedIn("U0000001", "secret123");
        // An empty registration id makes the list start DeviceActivity first, and the wait below
        // lets registration store a new id.
        Prefs.setGcmRegId(app(), "");
        // Two pending messages: after the list loads, the count is reset to 0 and rows 0 and 1 are
        // drawn highlighted.
        Prefs.setNotiPendCount(app(), 2);
        // Not registered yet: the list sends the device to register.
        open(NotificationListActivity.class);
        next(DeviceActivity.class);
        idleUntil(() -> !Prefs.getGcmRegId(app()).isEmpty());

        NotificationListActivity list = open(NotificationListActivity.class);
        final ListView listView = (ListView) list.findViewById(R.id.notificationListView);
        idleUntil(() -> listView.getAdapter() != null);
        assertEquals(3, listView.getAdapter().getCount());
        TextView row = (TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.messageTextView);
        assertEquals("Scheduled maintenance on Sunday 02:00-04:00.", row.getText().toString());
        TextView date = (TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.inDateTimeTextView);
        assertEquals("01-03-2024 18:45:00", date.getText().toString());
        assertEquals(0, Prefs.getNotiPendCount(app()));
        // the two messages that were pending stay highlighted however often their rows are drawn
        int highlight = list.getResources().getColor(R.color.colorPrimaryDark);
        // Drawing rows 0 and 1 again shows the highlight depends on position and does not wear off
        // once a row has been drawn. Row 2 is never highlighted.
        for (int position : new int[] {0, 1, 0, 1, 2}) {
            View drawn = listView.getAdapter().getView(position, null, listView).findViewById(R.id.notificationViewGroup);
            Drawable background = drawn.getBackground();
            boolean highlighted = background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == highlight;
            assertEquals("row " + position, position < 2, highlighted);
        }
    }

    @Test
    public void notificationsWithoutConnectionShowTheMessage() throws Exception {
        loggedIn("U0000001", "secret123");
        // A null active network is how no connection is simulated. The list then shows the toast
        // and sets no adapter.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NotificationListActivity list = open(NotificationListActivity.class);
        assertEquals(list.getString(R.string.notificationSearchNoConnection), ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) list.findViewById(R.id.notificationListView)).getAdapter());
    }

    @Test
    public void locationIsAskedForOnceAndItsUpdatesEndWithTheMenu() throws Exception {
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With location permission granted by default, setup registers one update listener, and
        // destroying the menu removes it.
        ActivityController<MainMenuActivity> granted = Robolectric.buildActivity(MainMenuActivity.class).setup();
        assertEquals(1, shadowOf(location).getLocationUpdateListeners().size());
        granted.destroy();
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());

        // The user says no: the menu does not ask again.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        MainMenuActivity denied = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(denied).getLastRequestedPermission();
        // The menu is answered with denials. The last recorded request staying the same object
        // shows the menu did not ask again, and no listener was registered.
        denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertSame(asked, shadowOf(denied).getLastRequestedPermission());
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
    }

    /** A push intent as the push service delivers it to the app's receiver. */
    private static Intent push(String acctUid, String message) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("acctUid", acctUid).putExtra("message", message);
    }

    @Test
    public void pushMessageForThisAccountIsNotifiedAndOtherAccountsDropped() throws Exception {
        start();
        Prefs.setNotiPendCount(app(), 0);
        // The service is created once and fed each started intent by hand through onStartCommand.
        GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class).create().get();
        // The other account's message goes first; the service handles intents in order, and lets the
        // phone sleep again after each.
        for (Intent push : new Intent[] {push("OTHERCO", "Not for you"), push("MXCOMPANY", "Your transfer is paid")}) {
            // Idling the main looper delivers the broadcast, and the receiver then starts the
            // service and takes a wake lock that is held until the service finishes that intent.
            app().sendBroadcast(push);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent started = shadowOf(app()).getNextStartedService();
            assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
            PowerManager.WakeLock awake = ShadowPowerManager.getLatestWakeLock();
            assertTrue(awake.isHeld());
            service.onStartCommand(started, 0, 1);
            // onStartCommand hands the intent to the service's worker, so the release of the wake
            // lock marks the end of handling.
            idleUntil(() -> !awake.isHeld());
        }
        final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only one notification results: the OTHERCO message is dropped, and only the MXCOMPANY
        // one raises the pending count from 0 to 1.
        idleUntil(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Your transfer is paid", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, Prefs.getNotiPendCount(app()));
    }
}
