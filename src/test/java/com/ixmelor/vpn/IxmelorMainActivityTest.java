/*
 * Runs Main end to end against the account API server and OpenVpnService: connecting, showing and
 * resetting usage, stopping and quitting, the menu's screens, and profiles that fail their check
 * or their parse. Each test follows one order: register and log in through LoginActivity, bind the
 * service, then set up Main. loginAs and bindVpnService are static so AppScreensTest can open Main
 * the same way. Switching on first needs the permission result and only then the service's start
 * command. Robolectric does not run started services, so switchOn feeds the recorded start intent
 * to the service by hand.
 */
package com.ixmelor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.ixmelor.vpn.core.OpenVpnService;
import com.ixmelor.vpn.core.ProfileManager;
import com.ixmelor.vpn.core.VpnServerStub;
import com.ixmelor.vpn.core.VpnStatus.ConnectionStatus;
import com.ixmelor.vpn.lib.Ixmelor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class IxmelorMainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so switchOn can deliver start commands to the bound instance and the quit test can read
     * its status.
     */
    private ServiceController<OpenVpnService> service;
    private ActivityController<IxmelorMainActivity> controller;
    private IxmelorMainActivity main;

    @Before
    public void setUp() throws Exception {
        StandIns.startApi();
        VpnServerStub.clientProfile();
        System.setProperty("ixmelor.openvpn", "/usr/sbin/openvpn");
        Ixmelor.getInstance().dispose();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy(); // stops listening to the VPN state
    }

    /** Logs a registered user with the given traveler in; gives the login's intent for Main. */
    static Intent loginAs(Application app, String user, String traveler) throws Exception {
        // post returns the status unchecked, so registering a user who already exists (510 in
        // LoginActivityTest) does not stop the helper.
        StandIns.post("RegisterUser", "UserID=" + user + "&Password=p");
        // Stored before login so the login reads this traveler back; Credit=1 and Accelerator=0
        // are the user's starting values.
        StandIns.post("SetUserInfo", "UserID=" + user + "&Traveler=" + traveler + "&Credit=1&Accelerator=0");
        // With a stored user id the login uses that account instead of registering the device.
        LoginActivityTest.storeUserId(app, user);
        // Null when the login shows its retry dialog instead of finishing.
        return LoginActivityTest.login(app);
    }

    /** Android binds the VPN service for Main and hands the later start command to that service. */
    static ServiceController<OpenVpnService> bindVpnService(Application app) {
        // The service is created but not started; its binder for the START_SERVICE action is
        // registered so Main's bind to OpenVpnService reaches this instance.
        ServiceController<OpenVpnService> service = Robolectric.buildService(OpenVpnService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class),
                service.get().onBind(new Intent(OpenVpnService.START_SERVICE)));
        return service;
    }

    /** Opens Main from the login's intent, with the VPN service bound. */
    private void openMain(String user, String traveler) throws Exception {
        // Logging in comes before binding and building Main, the order every test here keeps.
        Intent intent = loginAs(app, user, traveler);
        service = bindVpnService(app);
        controller = Robolectric.buildActivity(IxmelorMainActivity.class, intent).setup();
        main = controller.get();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Switches the VPN on, grants the permission and runs the service with the launch's intent. */
    private void switchOn() throws Exception {
        ((Switch) main.findViewById(R.id.connection_toggler)).setChecked(true);
        // -1 is Activity.RESULT_OK; the consumed request is the VPN permission prompt Main started
        // when the switch turned on.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, -1, null);
        // nextServiceStart skips the START_SERVICE binds Robolectric records among starts;
        // startCommand passes flags 0 and start id 1.
        service.withIntent(StandIns.nextServiceStart(app)).startCommand(0, 1);
    }

    @Test
    public void connectsShowsUsageAndStops() throws Exception {
        openMain("main-vpn@accel-service.example", "jp");
        assertTrue(StandIns.idleUntil(() -> text(R.id.current_traveler_display).equals("Japan"), 10000));
        assertTrue(text(R.id.connection_name_display).startsWith("Network : "));
        // Switching on needs the stored profile, so the test waits for it first.
        assertTrue(StandIns.idleUntil(() -> ProfileManager.getInstance(app).getProfileByName("jp") != null, 10000));

        switchOn();
        View usage = main.findViewById(R.id.accelerator_usage_display);
        // Reaching the connected state can take long, hence 30 s.
        assertTrue(StandIns.idleUntil(() -> usage.getVisibility() == View.VISIBLE, 30000));
        assertEquals(main.getString(R.string.state_connected), text(R.id.accelerator_message_display));
        assertTrue(StandIns.pollUsageUntilBytes(main));
        // The total shown must equal download plus upload, e.g. 300 down and 200 up shows 500.
        assertEquals(Long.parseLong(text(R.id.usage_display)),
                Long.parseLong(text(R.id.download_display)) + Long.parseLong(text(R.id.upload_display)));

        ((Switch) main.findViewById(R.id.connection_toggler)).setChecked(false);
        assertTrue(StandIns.idleUntil(() -> text(R.id.accelerator_message_display)
                .equals(main.getString(R.string.state_noprocess)), 30000));
        // Stopping hides the usage panel again.
        assertTrue(usage.getVisibility() == View.GONE);

        // A second switchOn shows the connection can be started again after a stop.
        switchOn();
        assertTrue(StandIns.idleUntil(() -> usage.getVisibility() == View.VISIBLE, 30000));
        shadowOf(main).clickMenuItem(R.id.action_quit);
        assertTrue(main.isFinishing());
        // Quitting finishes Main and must also take the service down to not connected.
        assertTrue(StandIns.idleUntil(() -> service.get().getStatus() == ConnectionStatus.LEVEL_NOTCONNECTED, 30000));
    }

    @Test
    public void menuOpensItsScreensAndAboutShowsTheVersion() throws Exception {
        openMain("main-menu@accel-service.example", "auto");
        // The auto traveler shows "AUTO" here, unlike "Auto (Default)" in the picker.
        assertTrue(StandIns.idleUntil(() -> text(R.id.current_traveler_display).equals("AUTO"), 10000));
        // screens and items are parallel: menu item i must open screens[i].
        Class<?>[] screens = {IxmelorSettingActivity.class, HelpActivity.class, AboutActivity.class};
        int[] items = {R.id.action_setting, R.id.action_help, R.id.action_about};
        // Left holding the last intent, About's, which the test builds below.
        Intent opened = null;
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            opened = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, opened).setup().get();
        assertEquals("Version 1.3.13", ((TextView) about.findViewById(R.id.version)).getText().toString());
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void profileFailingItsCheckShowsTheError() throws Exception {
        // A bare profile with only a name has no remote, so its check fails.
        VpnProfile broken = new VpnProfile();
        broken.mName = "de";
        ProfileManager.getInstance(app).addProfile(broken); // kept under the traveler's key: no remote
        openMain("main-broken@accel-service.example", "de");
        assertTrue(StandIns.idleUntil(() -> text(R.id.current_traveler_display).equals("Germany")
                && !text(R.id.accelerator_message_display).isEmpty(), 10000)); // and the profile's reply, with a state
        ((Switch) main.findViewById(R.id.connection_toggler)).setChecked(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(main.getString(R.string.remote_no_server_selected), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void travelerWhoseProfileFailsToParseLaunchesNothing() throws Exception {
        // The intent's traveler extra is replaced, so Main fetches the profile "first" instead of
        // jp.
        Intent intent = loginAs(app, "main-unparsable@accel-service.example", "jp").putExtra("traveler", "first");
        service = bindVpnService(app);
        controller = Robolectric.buildActivity(IxmelorMainActivity.class, intent).setup();
        main = controller.get();
        assertTrue(StandIns.idleUntil(() -> ProfileManager.getInstance(app).getProfileByName("first") != null, 10000));
        // The file VpnServerStub.clientProfile returns is overwritten with an unclosed block while
        // "second" is fetched, then restored in finally so later tests find it intact.
        File ovpn = VpnServerStub.clientProfile();
        byte[] good = Files.readAllBytes(ovpn.toPath());
        try {
            Files.write(ovpn.toPath(), "<ca>\n".getBytes()); // a block never closed
            main.findViewById(R.id.traveler_button).performClick();
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().putExtra("traveler", "second"));
            // The condition never holds, so this only runs the looper for 3 s.
            StandIns.idleUntil(() -> false, 3000); // the new profile's reply is handled
        } finally {
            Files.write(ovpn.toPath(), good);
        }
        // The unparsable reply leaves no profile under the new key.
        assertNull(ProfileManager.getInstance(app).getProfileByName("second"));
        // Drains every pending for-result request; none may carry 70, the VPN launch's request
        // code.
        for (IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; )
            assertNotEquals(70, r.requestCode); // no VPN launch
    }
}
