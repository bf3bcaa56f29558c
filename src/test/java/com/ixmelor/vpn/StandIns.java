package com.ixmelor.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

/** Starts the account API stand-in (stubs/api-server) once per run and points the app's API client at it. */
public final class StandIns {
    public static final File VPN_DIR = new File("target/vpn-server").getAbsoluteFile();
    private static Process api;

    public static synchronized void startApi() throws Exception {
        if (api != null) return;
        String java = System.getProperty("java.home") + "/bin/java";
        api = new ProcessBuilder(java, "stubs/api-server/ApiServer.java", "0", VPN_DIR.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(api::destroy));
        String line = new BufferedReader(new InputStreamReader(api.getInputStream())).readLine();
        System.setProperty("ixmelor.api.url", "http://" + line.substring(line.lastIndexOf(' ') + 1));
    }

    /** POSTs a call to the account API stand-in, as the app's client would; gives the status. */
    public static int post(String call, String form) throws Exception {
        return connect(call, form).getResponseCode();
    }

    /** The stand-in's answer to a call, as text. */
    public static String answer(String call, String form) throws Exception {
        return new String(connect(call, form).getInputStream().readAllBytes(), "UTF-8");
    }

    private static java.net.HttpURLConnection connect(String call, String form) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                System.getProperty("ixmelor.api.url") + "/api/v0/" + call).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return c;
    }

    /** The next service start that is not a bind (Robolectric records binds among the starts). */
    public static android.content.Intent nextServiceStart(android.app.Application app) throws Exception {
        while (true) {
            if (!idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 10000)) return null;
            android.content.Intent started = shadowOf(app).getNextStartedService();
            if (!com.ixmelor.vpn.core.OpenVpnService.START_SERVICE.equals(started.getAction())) return started;
        }
    }

    /** Lets Main's 15 s usage poll run until the stand-in counts the VPN's bytes; false at the deadline. */
    public static boolean pollUsageUntilBytes(android.app.Activity main) throws Exception {
        android.widget.TextView used = main.findViewById(R.id.usage_display);
        long end = System.currentTimeMillis() + 30000;
        while (used.getText().toString().matches("0?") && System.currentTimeMillis() < end) {
            Thread.sleep(1000); // the server rewrites its status file every second
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
            idleUntil(() -> false, 500);
        }
        return !used.getText().toString().matches("0?");
    }

    /** Runs the main looper until the condition holds; false when the deadline passes first. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }
}
