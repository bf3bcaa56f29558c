package com.ixmelor.vpn.core;

import static org.junit.Assert.assertEquals;

import com.ixmelor.vpn.R;
import com.ixmelor.vpn.core.VpnStatus.ConnectionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VpnStatusTest {

    @Test
    public void newListenerHearsCurrentStateAndSelfRemovalLeavesOthersTold() {
        List<String> heard = new ArrayList<>();
        VpnStatus.updateStateString("AUTH", "", R.string.state_auth, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        VpnStatus.StateListener first = (s, m, r, l) -> heard.add("first " + s + " " + l);
        VpnStatus.StateListener oneShot = new VpnStatus.StateListener() {
            int calls;

            @Override
            public void updateState(String s, String m, int r, ConnectionStatus l) {
                heard.add("oneShot " + s);
                if (++calls == 2)
                    VpnStatus.removeStateListener(this);
            }
        };
        VpnStatus.StateListener last = (s, m, r, l) -> heard.add("last " + s);
        VpnStatus.addStateListener(first);
        VpnStatus.addStateListener(oneShot);
        VpnStatus.addStateListener(last);
        VpnStatus.updateStateString("WAIT", "", R.string.state_wait, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        VpnStatus.updateStateString("CONNECTED", "", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
        VpnStatus.removeStateListener(first);
        VpnStatus.removeStateListener(last);
        assertEquals(List.of("first AUTH LEVEL_CONNECTING_SERVER_REPLIED", "oneShot AUTH", "last AUTH",
                "first WAIT LEVEL_CONNECTING_NO_SERVER_REPLY_YET", "oneShot WAIT", "last WAIT",
                "first CONNECTED LEVEL_CONNECTED", "last CONNECTED"), heard);
    }

    @Test
    public void openVpnStatesMapToLevelsAndStrings() {
        assertEquals(ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, VpnStatus.getLevel("RESOLVE"));
        assertEquals(ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, VpnStatus.getLevel("GET_CONFIG"));
        assertEquals(ConnectionStatus.UNKNOWN_LEVEL, VpnStatus.getLevel("SOMETHING_NEW"));
        assertEquals(R.string.state_assign_ip, VpnStatus.getLocalizedState("ASSIGN_IP"));
        assertEquals(R.string.unknown_state, VpnStatus.getLocalizedState("SOMETHING_NEW"));
    }
}
