package com.ixmelor.vpn.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.ixmelor.vpn.StandIns;
import com.ixmelor.vpn.lib.usage.AcceleratedUsage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IxmelorTest {

    @Test
    public void readsAcceleratedUsageAndGivesNullsForAnUnknownUser() throws Exception {
        StandIns.startApi();
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "lib-user");
        Ixmelor.getInstance().dispose();
        Ixmelor ixmelor = Ixmelor.getInstance();
        ixmelor.init(context, result -> { });
        List<String> events = new ArrayList<>();
        ixmelor.setRequestListener(new Ixmelor.OnRequestListener() {
            public void onSuccess(int protocol, int code, JSONObject obj) { events.add("ok " + protocol); }
            public void onFailure(int protocol, int code, JSONObject obj) { events.add("fail " + code); }
            public void onRetry(int protocol) { }
        });
        ixmelor.registerUser();
        assertTrue(StandIns.idleUntil(() -> !events.isEmpty(), 10000));

        List<List<AcceleratedUsage.AcceleratedUsageResponse>> lists = new ArrayList<>();
        ixmelor.getUserAcceleratedUsage((code, list) -> lists.add(list));
        assertTrue(StandIns.idleUntil(() -> !lists.isEmpty(), 10000));
        AcceleratedUsage.AcceleratedUsageResponse first = lists.get(0).get(0);
        assertEquals("www.example.com 820 410 50", first.getName() + " " + first.getOriginalResponse() + " "
                + first.getAcceleratedResponse() + " " + first.getFaster());

        ixmelor.unregisterUser();
        assertTrue(StandIns.idleUntil(() -> events.size() == 2, 10000));
        List<String> failures = new ArrayList<>();
        ixmelor.getUserTrafficUsage((code, uid, remain, used, up, down) -> failures.add(code + " " + uid + " " + used));
        ixmelor.getUserAcceleratedUsage((code, list) -> failures.add(code + " " + list));
        assertTrue(StandIns.idleUntil(() -> failures.size() == 2, 10000));
        assertTrue(failures.toString(), failures.contains("404 null null") && failures.contains("404 null"));
    }
}
