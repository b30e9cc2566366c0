package my.com.quavero.iremitmoneyxpress.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.login.LoginActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.menu.MainMenuActivity;
import standin.StandInServer;

/**
 * Runs the app's screens as a phone would, against the stand-in servers (stubs/) on a free loopback
 * port; the servers go back to their seed data before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StandInServer server;

    @Before
    public void startStandIn() throws Exception {
        if (server == null) {
            server = StandInServer.start(0);
            System.setProperty("clientacct.wsurl", server.clientAcctUrl());
        }
        server.reset();
        ShadowBuild.setTags("release-keys");
        // The phone's user has granted the location permission the main menu asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION);
        // A spinner selection is reported once, as on a phone.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** Lets background tasks and the main looper run until the condition holds (20 s at most). */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** Lets every background task started so far finish, and hands the screens their results. */
    protected static void drain() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        idleUntil(done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, created and resumed as the phone would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Class<T> type) throws Exception {
        final Intent[] intent = new Intent[1];
        idleUntil(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (!type.getName().equals(intent[0].getComponent().getClassName())) {
            throw new AssertionError("started " + intent[0].getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    /** Starts the app from its launcher: the company sign-in runs and the login screen opens. */
    protected static LoginActivity start() throws Exception {
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        return next(LoginActivity.class);
    }

    /** Starts the app and stores what LoginActivity stores after the user's login. */
    protected static void loggedIn(String userId, String password) throws Exception {
        start();
        Context c = RuntimeEnvironment.getApplication();
        Prefs.setUserUid(c, userId);
        Prefs.setUserPwd(c, password);
        Prefs.setUserType(c, "AGENT");
    }

    /**
     * The backend stops answering, as when the phone loses its connection: its address becomes a closed
     * loopback port. Gives back the address it had, to be set again with Prefs.setCaCarserWsUrl.
     */
    protected static String backendDown() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        String url = Prefs.getCaCarserWsUrl(c);
        try (ServerSocket closed = new ServerSocket(0)) {
            Prefs.setCaCarserWsUrl(c, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        return url;
    }

    /** Background tasks started from now on wait in the list given back, to be run by the test (or never). */
    protected static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }
}
