package com.ixmelor.vpn;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One OpenVPN server profile: the account's credentials and what ConfigParser keeps of the
 * server's options. getConfigFile gives the configuration the openvpn process runs with.
 */
public class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String mUuid = UUID.randomUUID().toString();
    public String mName;
    public String mUsername;
    public String mPassword;

    public String mServerName;
    public String mServerPort = "1194";
    public String mProto = "udp";
    /** The CA certificate, PEM text from the inline block. */
    public String mCaCert;
    /** Every other option, each a list of its words; an inline block is its name and its text. */
    public List<List<String>> mOptions = new ArrayList<>();

    public int checkProfile(Context context) {
        if (mServerName == null || mServerName.isEmpty())
            return R.string.remote_no_server_selected;
        if (mCaCert == null || mCaCert.isEmpty())
            return R.string.no_certificate;
        return R.string.no_error_found;
    }

    public String getConfigFile() {
        StringBuilder cfg = new StringBuilder();
        for (List<String> option : mOptions) {
            if (option.size() == 2 && option.get(1).contains("\n")) {
                String name = option.get(0);
                cfg.append('<').append(name).append(">\n").append(option.get(1).trim())
                        .append("\n</").append(name).append(">\n");
                continue;
            }
            for (String word : option)
                cfg.append(quote(word)).append(' ');
            cfg.setLength(cfg.length() - 1);
            cfg.append('\n');
        }
        cfg.append("remote ").append(quote(mServerName)).append(' ').append(mServerPort)
                .append(' ').append(mProto).append('\n');
        cfg.append("<ca>\n").append(mCaCert.trim()).append("\n</ca>\n");
        return cfg.toString();
    }

    private static String quote(String word) {
        if (!word.isEmpty() && word.matches("[^\\s\"'\\\\#;]+"))
            return word;
        return '"' + word.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
