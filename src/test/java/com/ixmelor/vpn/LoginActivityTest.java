/*
 * Covers the way from Splash through LoginActivity to Main. It checks the two-second splash delay,
 * first-run registration from the device's ANDROID_ID, login with a stored user id, and the retry
 * dialog when login cannot succeed. login, retryDialog and storeUserId are static so the Main
 * tests can log users in the same way. Accounts live in the API server process, which outlives
 * each test, so every test uses its own user id.
 */
package com.ixmelor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.ixmelor.vpn.lib.Ixmelor;
import com.ixmelor.vpn.lib.api.Connection;
import com.ixmelor.vpn.lib.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIns.startApi();
        Ixmelor.getInstance().dispose(); // a fresh app process
    }

    /** Opens the login screen the way Splash does; gives the intent it started, or null. */
    static Intent login(Application app) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Waits up to 20 s for either outcome; the result is ignored, and in the dialog case no
        // activity was started, so null is returned.
        StandIns.idleUntil(() -> login.isFinishing() || retryDialog(login) != null, 20000);
        return shadowOf(login).getNextStartedActivity();
    }

    static AlertDialog retryDialog(LoginActivity login) {
        // Looked up through the fragment manager by tag, which also finds the fragment rebuilt
        // after a rotation; null while no dialog is shown.
        DialogFragment df = (DialogFragment) login.getFragmentManager().findFragmentByTag("retry_dialog");
        return df == null ? null : (AlertDialog) df.getDialog();
    }

    static void storeUserId(Application app, String userId) {
        // These preference keys hold the user id that the login then uses instead of registering.
        Utils.setSharedData(app, "Ixmelor_PREFERENCES", "Ixmelor_PREFERENCES_UUID", userId);
    }

    @Test
    public void splashOpensLoginAfterTwoSeconds() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // After 1.9 s of main-looper time nothing may have started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // 0.2 s more, 2.1 s in all, passes the two-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstRunRegistersAndOpensMain() throws Exception {
        // The user id is built from this ANDROID_ID, as the expected "login-first@" id below
        // shows.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "login-first");
        Intent main = login(app);
        String userId = "login-first@accel-service.example";
        assertEquals(IxmelorMainActivity.class.getName(), main.getComponent().getClassName());
        // A newly registered user starts with traveler auto, credit 0 and accelerator 0.
        assertEquals("auto 0 0", main.getStringExtra("traveler") + " " + main.getStringExtra("credit") + " "
                + main.getStringExtra("accelerator"));
        assertEquals(userId, Connection.getInstance().getAccount().username);
        // A second registration of the same id gives 510, so the server kept the account.
        assertEquals(510, StandIns.post("RegisterUser", "UserID=" + userId + "&Password=x")); // the stand-in holds it
        String password = Utils.getSharedData(app, "Ixmelor_PREFERENCES", "Ixmelor_PREFERENCES_PW");
        assertTrue(password.length() > 20 && !password.contains("login-first")); // a random secret, not the id
    }

    @Test
    public void storedUnknownUserOffersRetryAndYesLogsIn() throws Exception {
        storeUserId(app, "later@accel-service.example");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The stored user does not exist yet, so login fails and offers a retry.
        assertTrue(StandIns.idleUntil(() -> retryDialog(login) != null, 20000));
        assertEquals("Retry?", shadowOf(retryDialog(login)).getMessage().toString());

        // No ANDROID_ID here: a registration would fail, so only the stored id's login can open Main.
        StandIns.post("RegisterUser", "UserID=later@accel-service.example&Password=p");
        StandIns.post("SetUserInfo", "UserID=later@accel-service.example&Traveler=jp&Credit=5&Accelerator=1");
        // Yes retries the login with the stored id, which now succeeds.
        retryDialog(login).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(StandIns.idleUntil(login::isFinishing, 20000));
        Intent main = shadowOf(login).getNextStartedActivity();
        // The extras mirror what SetUserInfo stored: jp, 5 and 1.
        assertEquals("jp 5 1", main.getStringExtra("traveler") + " " + main.getStringExtra("credit") + " "
                + main.getStringExtra("accelerator"));
    }

    @Test
    public void noAndroidIdOffersRetryAndNoCloses() throws Exception {
        // With neither a stored id nor an ANDROID_ID, login cannot succeed and the retry dialog
        // must appear.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(StandIns.idleUntil(() -> retryDialog(controller.get()) != null, 20000));
        // recreate destroys and rebuilds the activity; the dialog must come back on the new
        // instance.
        LoginActivity login = controller.recreate().get(); // rotated: the open dialog is re-created
        assertTrue(StandIns.idleUntil(() -> retryDialog(login) != null, 20000));
        retryDialog(login).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the No button posted, after which the screen must be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
        // Closing after No starts nothing.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
