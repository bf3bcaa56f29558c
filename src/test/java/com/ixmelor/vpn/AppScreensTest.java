/*
 * Drives the screens reached from Main under Robolectric. It covers the traveler picker handing a
 * key back that Main turns into a new profile, the accelerator rows, and settings whose choices
 * survive recreation and make a new Main connect by itself. It also covers the help page and the
 * code request and confirm screens. Each test starts the account API server (only once per run),
 * sets up the VPN server profile and disposes the Ixmelor singleton so no login state carries
 * over. Robolectric does not launch activities that Main starts, so each test takes the recorded
 * intent and builds the next screen from it.
 */
package com.ixmelor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmelor.vpn.core.ProfileManager;
import com.ixmelor.vpn.core.VpnServerStub;
import com.ixmelor.vpn.lib.Ixmelor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens that Main opens (traveler list, accelerator list, settings), help and the code screens. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    /**
     * Robolectric's application, shared by ProfileManager, the login helpers and the shadows
     * below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can shut Main down; it stays null in the help and code-screen tests, which
     * never open Main, and tearDown then skips it.
     */
    private ActivityController<IxmelorMainActivity> controller;
    private IxmelorMainActivity main;

    @Before
    public void setUp() throws Exception {
        // Only the first call starts the server process; later calls return at once, so accounts
        // made by earlier tests still exist.
        StandIns.startApi();
        VpnServerStub.clientProfile();
        // Disposing the singleton makes each test log in from scratch instead of reusing the
        // previous test's session.
        Ixmelor.getInstance().dispose();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Logs the user in and opens Main; waits until its profile for the traveler is kept. */
    private void openMain(String user, String traveler) throws Exception {
        // The binding must be registered before setup, because Main binds OpenVpnService while it
        // is being created.
        IxmelorMainActivityTest.bindVpnService(app);
        controller = Robolectric.buildActivity(IxmelorMainActivity.class,
                IxmelorMainActivityTest.loginAs(app, user, traveler)).setup();
        main = controller.get();
        // Later steps look the profile up by the traveler's key, so this waits up to 10 s for it
        // and fails the test otherwise.
        assertTrue(StandIns.idleUntil(() -> ProfileManager.getInstance(app).getProfileByName(traveler) != null, 10000));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds the adapter's view for the position with no recycled view and reads one child's text;
     * position 0 is the header, so callers pass i + 1.
     */
    private static String row(ListView lv, int position, int id) {
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
    }

    @Test
    public void travelerPickReturnsItsKeyAndMainSwitchesToIt() throws Exception {
        String user = "screens-traveler@accel-service.example";
        openMain(user, "us-east");
        main.findViewById(R.id.traveler_button).performClick();
        // Consumes the recorded for-result request; its intent is handed back to receiveResult
        // below so Main matches the reply to it.
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Main is paused while the picker is in front, as on a device, and resumed only after it
        // gets the result.
        controller.pause();
        TravelerSelectorActivity selector = Robolectric.buildActivity(TravelerSelectorActivity.class, request.intent).setup().get();
        ListView lv = selector.findViewById(android.R.id.list);
        // The list fills asynchronously; 7 rows are one header plus six locations.
        assertTrue(StandIns.idleUntil(() -> lv.getAdapter().getCount() == 7, 10000)); // header + 6 locations
        String[] names = {"Auto (Default)", "Germany", "Japan", "Singapore", "United States (East)", "United States (West)"};
        for (int i = 0; i < names.length; i++) {
            // Location i sits at row i + 1; only the current traveler us-east, shown as "United
            // States (East)", may be checked.
            CheckedTextView ctv = (CheckedTextView) lv.getAdapter().getView(i + 1, null, lv);
            assertEquals(names[i], ctv.getText().toString());
            assertEquals(names[i].equals("United States (East)"), ctv.isChecked());
        }

        // Row 4 is header plus three, so it is names[3], "Singapore", whose key "sg" must come
        // back as the result.
        lv.performItemClick(null, 4, 0);
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        Intent result = shadowOf(selector).getResultIntent();
        assertEquals("sg", result.getStringExtra("traveler"));

        // Delivers the picker's reply to Main as its activity result for the original request.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        controller.resume();
        // Main then keeps a profile under the new key and shows the location's display name.
        assertTrue(StandIns.idleUntil(() -> ProfileManager.getInstance(app).getProfileByName("sg") != null, 10000));
        assertTrue(StandIns.idleUntil(() -> text(main, R.id.current_traveler_display).equals("Singapore"), 10000));
        // Reading the user record back from the server shows Main also saved the new traveler
        // there.
        assertTrue(StandIns.answer("GetUserInfo", "UserID=" + user).contains("\"Traveler\":\"sg\""));
    }

    @Test
    public void acceleratorRowsShowTheSitesWithTheirPercent() throws Exception {
        openMain("screens-accel@accel-service.example", "jp");
        // The accelerator list is opened with a plain start, not for a result, so
        // getNextStartedActivity holds it.
        main.findViewById(R.id.accelerator_selector_button).performClick();
        Activity list = Robolectric.buildActivity(AcceleratorSelectActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView lv = list.findViewById(android.R.id.list);
        // Four rows are one header plus three sites, filled asynchronously.
        assertTrue(StandIns.idleUntil(() -> lv.getAdapter().getCount() == 4, 10000)); // header + 3 sites
        // Each row is name, original, accelerated and percent faster; the figures fit (original −
        // accelerated) / original rounded, e.g. 410/820 = 50%, 350/1250 = 28%, 900/2400 = 37.5%
        // shown as 38%.
        String[] rows = {"www.example.com 820 410 50%", "news.example.org 1250 900 28%", "video.example.net 2400 1500 38%"};
        for (int i = 0; i < rows.length; i++)
            assertEquals(rows[i], row(lv, i + 1, R.id.item_name) + " " + row(lv, i + 1, R.id.item_original) + " "
                    + row(lv, i + 1, R.id.item_accelerated) + " " + row(lv, i + 1, R.id.item_faster));
    }

    /** Taps the open picker's entry at the position. */
    private static void pick(int position) throws Exception {
        // The wait's result is ignored, so a dialog that never appears shows up as a
        // NullPointerException on the next line.
        StandIns.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 1000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, position, 0);
        StandIns.idleUntil(() -> !dialog.isShowing(), 1000);
        // Clearing the recorded dialog keeps a later pick from tapping this one again.
        ShadowAlertDialog.reset();
    }

    @Test
    public void settingsShowCreditSaveChoicesAndMainConnectsByItselfInMode1() throws Exception {
        String user = "screens-setting@accel-service.example";
        openMain(user, "us-west");
        // loginAs stored Credit=1, so seeing 100 proves Main's own update reached the server; a
        // failed HTTP call counts as not yet.
        assertTrue(StandIns.idleUntil(() -> {
            try {
                return StandIns.answer("GetUserInfo", "UserID=" + user).contains("\"Credit\":100"); // Main's SetUserInfo
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        shadowOf(main).clickMenuItem(R.id.action_setting);
        ActivityController<IxmelorSettingActivity> screen = Robolectric.buildActivity(IxmelorSettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        Activity setting = screen.get();
        assertEquals(user, text(setting, R.id.account_display));
        assertTrue(StandIns.idleUntil(() -> text(setting, R.id.credit_display).equals("100"), 10000));
        // A new user starts with English and manual connection.
        assertEquals("English Manual", text(setting, R.id.language_display) + " " + text(setting, R.id.connection_display));

        setting.findViewById(R.id.language_row).performClick();
        // Entry 2 of the language picker is the one the later assertions expect to read "Chinese".
        pick(2);
        setting.findViewById(R.id.connection_row).performClick();
        // Clearing the recorded dialog here makes pick(1) find the picker rebuilt by recreate, not
        // the one opened before it.
        ShadowAlertDialog.reset();
        Activity rotated = screen.recreate().get(); // the open picker is re-created with the screen
        // Entry 1 of the connection picker is the one shown as "Connect automatically".
        pick(1);
        assertEquals("Chinese Connect automatically", text(rotated, R.id.language_display) + " "
                + text(rotated, R.id.connection_display));
        // A fresh settings screen with no intent shows the same choices, so both were stored and
        // not just held by the activity.
        Activity reopened = Robolectric.buildActivity(IxmelorSettingActivity.class).setup().get();
        assertEquals("Chinese Connect automatically", text(reopened, R.id.language_display) + " "
                + text(reopened, R.id.connection_display));

        // A new Main in mode 1 launches the VPN once its profile is in: it asks for the VPN permission.
        controller.pause().stop().destroy();
        // Logs the same user in again; the repeated registration's status is ignored by loginAs.
        openMain(user, "us-west");
        // peek waits without consuming the request, so the next line can still read it.
        assertTrue(StandIns.idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 10000));
        assertEquals(70, shadowOf(main).getNextStartedActivityForResult().requestCode); // START_VPN_PROFILE
    }

    @Test
    public void helpLoadsTheHelpPageAndUpClosesIt() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Compares the URL the help screen's WebView was last told to load.
        assertEquals("https://help.example/hc/en-us", shadowOf((android.webkit.WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
        // The home (up) item must finish the help screen.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    @Test
    public void codeScreensLeadToMain() {
        Activity request = Robolectric.buildActivity(CodeRequestActivity.class).setup().get();
        // Proceed on the request screen must lead to the confirm screen, which is then built from
        // that intent.
        request.findViewById(R.id.proceed_button).performClick();
        Intent toConfirm = shadowOf(request).getNextStartedActivity();
        assertEquals(CodeConfirmActivity.class.getName(), toConfirm.getComponent().getClassName());
        Activity confirm = Robolectric.buildActivity(CodeConfirmActivity.class, toConfirm).setup().get();
        confirm.findViewById(R.id.proceed_button).performClick();
        assertEquals(IxmelorMainActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
    }
}
