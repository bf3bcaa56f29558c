/*
 * Parses OpenVPN configuration text in two steps. parseConfig turns lines into options, each a
 * list of words; an inline block becomes its name and its text. convertProfile copies remote,
 * port, proto and the inline ca into a VpnProfile and keeps every other option as read. The
 * options list belongs to the parser and grows with each parseConfig call.
 */
package com.ixmelor.vpn.core;

import com.ixmelor.vpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an OpenVPN profile: one option a line, "#" and ";" comments, quoted arguments and inline
 * blocks such as &lt;ca&gt;...&lt;/ca&gt;. convertProfile turns what was read into a VpnProfile.
 */
public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final List<List<String>> mOptions = new ArrayList<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            String trimmed = line.trim();
            // A line such as "<ca>" opens a block. A closing tag is not treated as an opener, so
            // it falls through to splitLine as a plain word.
            if (trimmed.startsWith("<") && trimmed.endsWith(">") && !trimmed.startsWith("</")) {
                String name = trimmed.substring(1, trimmed.length() - 1);
                StringBuilder block = new StringBuilder();
                while (true) {
                    String inner = in.readLine();
                    if (inner == null)
                        throw new ConfigParseError("Inline block <" + name + "> is never closed");
                    // The closing tag is matched after trimming. Inner lines keep their spacing
                    // and each gets a '\n', so a non-empty block always holds a newline, which
                    // marks it as a block later.
                    if (inner.trim().equals("</" + name + ">"))
                        break;
                    block.append(inner).append('\n');
                }
                List<String> option = new ArrayList<>();
                option.add(name);
                option.add(block.toString());
                mOptions.add(option);
                continue;
            }
            List<String> words = splitLine(trimmed);
            if (!words.isEmpty())
                mOptions.add(words);
        }
    }

    private static List<String> splitLine(String line) throws ConfigParseError {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // word stays null between words, so runs of spaces add nothing, while a quoted ""
            // still yields one empty word.
            if (quote == 0 && Character.isWhitespace(c)) {
                if (word != null)
                    words.add(word.toString());
                word = null;
            } else if (quote == 0 && word == null && (c == '#' || c == ';')) {
                break;
            } else if (quote == 0 && (c == '"' || c == '\'')) {
                quote = c;
                if (word == null)
                    word = new StringBuilder();
            } else if (quote != 0 && c == quote) {
                quote = 0;
            } else if (quote != '\'' && c == '\\' && i + 1 < line.length()) {
                if (word == null)
                    word = new StringBuilder();
                word.append(line.charAt(++i));
            } else {
                if (word == null)
                    word = new StringBuilder();
                word.append(c);
            }
        }
        if (quote != 0)
            throw new ConfigParseError("Unclosed quote in: " + line);
        if (word != null)
            words.add(word.toString());
        return words;
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        VpnProfile profile = new VpnProfile();
        for (List<String> option : mOptions) {
            String name = option.get(0);
            if (name.equals("remote")) {
                // Only the first remote is used; later ones are skipped and not kept with the
                // other options.
                if (profile.mServerName != null)
                    continue;
                profile.mServerName = arg(option, 1);
                if (option.size() > 2)
                    profile.mServerPort = port(option.get(2));
                if (option.size() > 3)
                    profile.mProto = option.get(3);
            } else if (name.equals("port")) {
                profile.mServerPort = port(arg(option, 1));
            } else if (name.equals("proto")) {
                profile.mProto = arg(option, 1);
            } else if (name.equals("ca")) {
                // A file form such as "ca ca.crt" has no newline and is refused; an inline block
                // always has one unless it was empty.
                if (!arg(option, 1).contains("\n"))
                    throw new ConfigParseError("The CA must be an inline <ca> block");
                profile.mCaCert = option.get(1);
            } else {
                profile.mOptions.add(option);
            }
        }
        return profile;
    }

    private static String arg(List<String> option, int index) throws ConfigParseError {
        if (option.size() <= index)
            throw new ConfigParseError("Option " + option.get(0) + " needs an argument");
        return option.get(index);
    }

    private static String port(String value) throws ConfigParseError {
        try {
            // Accepts 1 to 65535, e.g. "1194". "0", "70000" and "abc" all reach the error below.
            int port = Integer.parseInt(value);
            if (port > 0 && port < 65536)
                return value;
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new ConfigParseError("Not a port number: " + value);
    }
}
