/*
 * Tests ConfigParser turning config text into a VpnProfile and the profile's own check. The
 * server's profile passes the check, a missing remote or certificate gives a named error, comments
 * are dropped while quoted and inline parts survive, and malformed text throws ConfigParseError.
 * convert is the one parse-then-convert path every case uses.
 */
package com.ixmelor.vpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ixmelor.vpn.R;
import com.ixmelor.vpn.VpnProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {

    private static VpnProfile convert(String config) throws Exception {
        ConfigParser cp = new ConfigParser();
        // parseConfig must run before convertProfile, which builds the profile from what was
        // parsed.
        cp.parseConfig(new StringReader(config));
        return cp.convertProfile();
    }

    @Test
    public void standInProfileParsesConvertsAndChecks() throws Exception {
        VpnProfile profile = VpnServerStub.profile("alice", "secret");
        // checkProfile returns a string resource id; no_error_found means the profile passed.
        assertEquals(R.string.no_error_found, profile.checkProfile(RuntimeEnvironment.getApplication()));
        assertEquals("127.0.0.1", profile.mServerName);
    }

    @Test
    public void checkNamesWhatIsMissing() throws Exception {
        String ca = "<ca>\n-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----\n</ca>\n";
        // Both checks run with a null context: a CA with no remote gives
        // remote_no_server_selected, a remote with no CA gives no_certificate.
        assertEquals(R.string.remote_no_server_selected, convert("client\n" + ca).checkProfile(null));
        assertEquals(R.string.no_certificate, convert("remote 127.0.0.1 1194\n").checkProfile(null));
    }

    @Test
    public void commentsQuotesAndInlineBlocksSurviveTheConfigFile() throws Exception {
        VpnProfile profile = convert("# comment\n; other\nremote \"my host\" 1195 tcp-client\n"
                + "verb 3 # trailing\nsetenv NAME \"a \\\"b\\\" c\"\n<tls-auth>\nKEY\n</tls-auth>\n"
                + "<ca>\nPEM\n</ca>\n");
        assertEquals("my host", profile.mServerName);
        // Comments, including the one after verb, are dropped and the escaped quotes kept; the
        // remote and CA lines come after the other options, which keep their input order.
        assertEquals("verb 3\nsetenv NAME \"a \\\"b\\\" c\"\n<tls-auth>\nKEY\n</tls-auth>\n"
                + "remote \"my host\" 1195 tcp-client\n<ca>\nPEM\n</ca>\n", profile.getConfigFile());
    }

    @Test
    public void unreadableProfilesThrow() {
        // An unclosed block, a port that is not a number and an unclosed quote must each throw.
        assertThrows(ConfigParser.ConfigParseError.class, () -> convert("remote x 1194\n<ca>\nPEM\n"));
        assertThrows(ConfigParser.ConfigParseError.class, () -> convert("remote x notaport\n"));
        assertThrows(ConfigParser.ConfigParseError.class, () -> convert("setenv A \"unclosed\n"));
    }
}
