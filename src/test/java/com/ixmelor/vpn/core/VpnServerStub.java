package com.ixmelor.vpn.core;

import com.ixmelor.vpn.VpnProfile;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

/** Runs stubs/vpn-server once per test JVM and stops it when the JVM ends. */
public final class VpnServerStub {
    private static File dir;

    /** The stand-in's client profile (client.ovpn), starting the stand-in on first use. */
    public static synchronized File clientProfile() throws Exception {
        if (dir == null) {
            File folder = new File("target/vpn-server").getAbsoluteFile();
            int port, mport;
            try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
                 ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                port = udp.getLocalPort();
                mport = tcp.getLocalPort();
            }
            run("start", folder.getPath(), String.valueOf(port), String.valueOf(mport));
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    run("stop", folder.getPath());
                } catch (Exception ignored) {
                    // the JVM is ending
                }
            }));
            dir = folder;
        }
        return new File(dir, "client.ovpn");
    }

    /** The stand-in's client profile through ConfigParser, with the given credentials. */
    public static VpnProfile profile(String username, String password) throws Exception {
        ConfigParser cp = new ConfigParser();
        try (FileReader in = new FileReader(clientProfile())) {
            cp.parseConfig(in);
        }
        VpnProfile profile = cp.convertProfile();
        profile.mUsername = username;
        profile.mPassword = password;
        return profile;
    }

    private static void run(String... args) throws IOException, InterruptedException {
        String[] cmd = new String[args.length + 1];
        cmd[0] = new File("stubs/vpn-server/vpn-server.sh").getAbsolutePath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0)
            throw new IOException("vpn-server.sh " + args[0] + " failed");
    }
}
