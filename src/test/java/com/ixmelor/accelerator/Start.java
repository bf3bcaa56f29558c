/*
 * Drives the app end to end under Robolectric and reports what each screen shows. start runs the
 * Cordova MainActivity against a local SDK server, stops it, and then calls connectVpn and vpnApp
 * in that order. connectVpn brings the VPN core up and down directly. vpnApp walks the VPN app
 * from splash through login, connect, the screens Main opens, and quit. Three helpers do the
 * shared work: run pumps the main looper for a span of real time, open builds and shows a screen
 * from an intent, and show prints the visible texts and writes a 720 by 1280 PNG.
 */
package com.ixmelor.accelerator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Switch;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixmelor.vpn.AcceleratorSelectActivity;
import com.ixmelor.vpn.IxmelorMainActivity;
import com.ixmelor.vpn.IxmelorSettingActivity;
import com.ixmelor.vpn.LoginActivity;
import com.ixmelor.vpn.R;
import com.ixmelor.vpn.SplashActivity;
import com.ixmelor.vpn.StandIns;
import com.ixmelor.vpn.TravelerSelectorActivity;
import com.ixmelor.vpn.VpnProfile;
import com.ixmelor.vpn.lib.api.Connection;
import com.ixmelor.vpn.core.OpenVpnService;
import com.ixmelor.vpn.core.VPNLaunchHelper;
import com.ixmelor.vpn.core.VpnServerStub;
import com.ixmelor.vpn.core.VpnStatus;
import com.ixmelor.stubs.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the app's programs the way Android would (Robolectric stands in for Android): creates each
 * launcher activity, runs the main looper for a few seconds, prints the activity on screen with its
 * visible texts and saves a PNG of the screen under target/screens/. Run by the README's start
 * command, not by the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The server starts and its URL is published as a system property before MainActivity is
        // built, so the URL is already set when the activity starts up.
        SdkServer sdkServer = SdkServer.start();
        System.setProperty("ixmelor.sdk.url", sdkServer.url());
        System.out.println("SDK server stand-in: " + sdkServer.url());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Pumps the looper for three seconds of real time, giving asynchronous startup work posted
        // to the main thread time to land before the screen is captured.
        run(3000);
        show(main.get());
        WebView webView = (WebView) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("  WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        // Takes the activity through pause, stop and destroy in lifecycle order, and only then
        // stops the server it was talking to.
        main.pause().stop().destroy();
        sdkServer.stop();
        connectVpn();
        vpnApp();
    }

    /** The VPN app against the account API and VPN server stand-ins: Splash, Login (registers), Main, VPN on, Quit. */
    static void vpnApp() throws Exception {
        // Keeps any value already passed on the command line and falls back to the default binary
        // path only when the property is unset.
        System.setProperty("ixmelor.openvpn", System.getProperty("ixmelor.openvpn", "/usr/sbin/openvpn"));
        StandIns.startApi();
        VpnServerStub.clientProfile();
        Application app = RuntimeEnvironment.getApplication();
        // Gives each run its own ANDROID_ID, derived from the current time, so separate runs never
        // present the same device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "start-" + System.currentTimeMillis());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash);
        // Advances the looper clock by two seconds so that work the splash screen posted with a
        // delay runs; the intent it started is used to build LoginActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        show(login);
        // Waits up to 20 seconds for LoginActivity to finish itself; that is taken as the end of
        // login, and its last started intent leads to the main screen.
        StandIns.idleUntil(login::isFinishing, 20000);
        Intent toMain = shadowOf(login).getNextStartedActivity();
        System.out.println("  registered and logged in: " + Connection.getInstance().getAccount().username + " -> " + toMain);
        // Android binds the VPN service for Main and hands it the start command the launch sends.
        ServiceController<OpenVpnService> service = Robolectric.buildService(OpenVpnService.class).create();
        // Registers the binder from this service instance's onBind, so when Main binds
        // OpenVpnService, Robolectric returns this binder instead of leaving the bind unanswered.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class),
                service.get().onBind(new Intent(OpenVpnService.START_SERVICE)));
        ActivityController<IxmelorMainActivity> mainController = Robolectric.buildActivity(IxmelorMainActivity.class, toMain).setup();
        IxmelorMainActivity main = mainController.get();
        run(2000);
        show(main);
        ((Switch) main.findViewById(R.id.connection_toggler)).setChecked(true);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Robolectric only records service starts, so the start intent the app queued is fetched
        // and delivered to the service by hand.
        service.withIntent(StandIns.nextServiceStart(app)).startCommand(0, 1);
        // Waits up to 30 seconds for the usage display to become visible, which is taken here as
        // the sign that the connection is up.
        StandIns.idleUntil(() -> main.findViewById(R.id.accelerator_usage_display).getVisibility() == View.VISIBLE, 30000);
        StandIns.pollUsageUntilBytes(main);
        show(main);
        // The traveler screen is opened for result, so its intent comes from
        // getNextStartedActivityForResult; the other two screens use plain starts.
        main.findViewById(R.id.traveler_button).performClick(); // the screens Main opens
        open(TravelerSelectorActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        main.findViewById(R.id.accelerator_selector_button).performClick();
        open(AcceleratorSelectActivity.class, shadowOf(main).getNextStartedActivity());
        shadowOf(main).clickMenuItem(R.id.action_setting);
        open(IxmelorSettingActivity.class, shadowOf(main).getNextStartedActivity());
        // Quit from the menu should bring the service down; the wait below allows 30 seconds for
        // LEVEL_NOTCONNECTED.
        shadowOf(main).clickMenuItem(R.id.action_quit);
        StandIns.idleUntil(() -> service.get().getStatus() == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED, 30000);
        System.out.println("  Quit: VPN " + service.get().getStatus() + ", Main finishing: " + main.isFinishing());
        mainController.pause().stop().destroy();
    }

    /** The VPN client core against the VPN server stand-in (as root): connect, show the state, stop. */
    static void connectVpn() throws Exception {
        System.setProperty("ixmelor.openvpn", System.getProperty("ixmelor.openvpn", "/usr/sbin/openvpn"));
        VpnProfile profile = VpnServerStub.profile("start", "start");
        // A thread-safe list, because the listener may run on a thread other than the one polling
        // the list below.
        List<String> states = new CopyOnWriteArrayList<>();
        VpnStatus.StateListener listener = (state, message, resId, level) -> states.add(state + " (" + level + ")");
        VpnStatus.addStateListener(listener);
        // Robolectric records the service start this call requests without running it; the next
        // statement builds the service from that recorded intent and runs onCreate and
        // onStartCommand.
        VPNLaunchHelper.startOpenVpn(profile, RuntimeEnvironment.getApplication());
        OpenVpnService service = Robolectric.buildService(OpenVpnService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
        // Polls every 100 ms for at most 100 rounds, about ten seconds; on timeout it just prints
        // whatever status was reached, without failing.
        for (int i = 0; i < 100 && service.getStatus() != VpnStatus.ConnectionStatus.LEVEL_CONNECTED; i++) Thread.sleep(100);
        // The presence of tun0 under /sys/class/net shows whether a real interface was created on
        // the host.
        System.out.println("VPN: " + service.getStatus() + ", tun0 present: " + new File("/sys/class/net/tun0").exists());
        service.getManagement().stopVPN();
        // Waits about ten seconds at most for the last recorded state to begin with NOPROCESS,
        // after which the listener is removed.
        for (int i = 0; i < 100 && !states.get(states.size() - 1).startsWith("NOPROCESS"); i++) Thread.sleep(100);
        VpnStatus.removeStateListener(listener);
        System.out.println("  states: " + states);
    }

    /**
     * Idles the main looper, then sleeps 50 ms, until the deadline passes, so callbacks posted
     * from background threads get run; run(2000) makes about 40 passes.
     */
    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Creates the screen from the intent, runs it for two seconds and shows it. */
    static void open(Class<? extends Activity> screen, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        run(2000);
        show(activity);
    }

    /**
     * Measures and lays out the decor view at exactly 720 by 1280, draws it into a bitmap of the
     * same size, and writes it as a PNG named after the activity's simple name, so showing a
     * screen twice overwrites its file.
     */
    static void show(Activity activity) throws Exception {
        System.out.println("On screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        // Creates target/screens on first use; on later calls the folder exists and nothing
        // changes.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screen saved: " + file.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first; a view that is not VISIBLE is skipped with its whole
     * subtree, and any TextView subclass, such as a button or switch, prints its non-empty text.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
