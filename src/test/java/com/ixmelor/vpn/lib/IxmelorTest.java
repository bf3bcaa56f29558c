package com.ixmelor.vpn.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.ixmelor.vpn.StandIns;
import com.ixmelor.vpn.lib.api.IxmelorApi;
import com.ixmelor.vpn.lib.net.AsyncRequest;
import com.ixmelor.vpn.lib.usage.AcceleratedUsage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IxmelorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private Ixmelor ixmelor;

    @Before
    public void setUp() throws Exception {
        StandIns.startApi();
        Ixmelor.getInstance().dispose();
        ixmelor = Ixmelor.getInstance();
        ixmelor.init(context, result -> { });
        ixmelor.setRequesListener(new Ixmelor.OnRequestListener() {
            public void onSuccess(int protocol, int code, JSONObject obj) { events.add("ok " + protocol + " " + code); }
            public void onFailure(int protocol, int code, JSONObject obj) { events.add("fail " + protocol + " " + code + " " + obj); }
            public void onRetry(int protocol) { }
        });
    }

    private void register(String androidId) throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        ixmelor.registerUser();
        assertTrue(StandIns.idleUntil(() -> !events.isEmpty(), 10000));
    }

    @Test
    public void registersThenReadsTrafficAndAcceleratedUsage() throws Exception {
        register("lib-user-1");
        assertEquals("ok " + IxmelorApi.ApiProtocol.REGISTER_USER + " 200", events.get(0));
        assertEquals("lib-user-1@accel-service.example", ixmelor.getUserId(context));

        ixmelor.setUserInfo(1, "auto", 100);
        StandIns.idleUntil(() -> events.size() == 2, 10000);
        String[] traffic = new String[5];
        ixmelor.getUserTrafficUsage((code, uid, remain, used, up, down) -> {
            traffic[0] = uid; traffic[1] = remain; traffic[2] = used; traffic[3] = up; traffic[4] = down;
        });
        assertTrue(StandIns.idleUntil(() -> traffic[0] != null, 10000));
        assertEquals("lib-user-1@accel-service.example", traffic[0]);
        assertEquals(String.valueOf(100L * 1024 * 1024), traffic[1]);
        assertEquals("0", traffic[2]);

        List<List<AcceleratedUsage.AcceleratedUsageResponse>> lists = new ArrayList<>();
        ixmelor.getUserAcceleratedUsage((code, list) -> lists.add(list));
        assertTrue(StandIns.idleUntil(() -> !lists.isEmpty(), 10000));
        AcceleratedUsage.AcceleratedUsageResponse first = lists.get(0).get(0);
        assertEquals("www.example.com 820 410 50", first.getName() + " " + first.getOriginalResponse() + " "
                + first.getAcceleratedResponse() + " " + first.getFaster());
    }

    @Test
    public void unknownUserGivesNullUsageAndNoAndroidIdFailsRegistration() throws Exception {
        register("lib-user-2");
        ixmelor.unregisterUser();
        StandIns.idleUntil(() -> events.size() == 2, 10000);

        int[] codes = {-1, -1};
        ixmelor.getUserTrafficUsage((code, uid, remain, used, up, down) -> codes[0] = uid == null ? code : -2);
        ixmelor.getUserAcceleratedUsage((code, list) -> codes[1] = list == null ? code : -2);
        assertTrue(StandIns.idleUntil(() -> codes[0] != -1 && codes[1] != -1, 10000));
        assertEquals(404, codes[0]);
        assertEquals(404, codes[1]);

        events.clear();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        ixmelor.registerUser();
        assertTrue(StandIns.idleUntil(() -> !events.isEmpty(), 10000));
        assertTrue(events.get(0), events.get(0).startsWith("fail " + IxmelorApi.ApiProtocol.REGISTER_USER + " 2005"));
    }

    @Test
    public void parsingFailsToNulls() {
        com.ixmelor.vpn.lib.usage.TrafficUsage traffic = new com.ixmelor.vpn.lib.usage.TrafficUsage();
        traffic.setTrafficUsage("{\"UserID\":\"u\",\"Used\":3}");
        assertEquals("3", traffic.getUsedBytes());
        traffic.setTrafficUsage("<html>");
        assertNull(traffic.getUserId());
        assertNull(traffic.getUsedBytes());

        AcceleratedUsage usage = new AcceleratedUsage();
        usage.setAcceleratedUsage("{\"UserID\":\"u\"}");
        assertNull(usage.getAcceleratedUsage());
    }
}
