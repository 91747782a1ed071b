/*
 * Drives HwMessageService directly: it checks that the manifest routes the messaging action to
 * that service, collects the TOKEN broadcasts the service sends for new tokens, and looks for a
 * received message's title in the log.
 */
package com.elrovan.qiumiwu.push.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.huawei.hms.push.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 8: HMS hands the push service new tokens, which it broadcasts, and messages, which it logs.
 */
@RunWith(RobolectricTestRunner.class)
public class HwMessageServiceTest {

    @Test
    public void newTokensAreBroadcastAndMessagesLogged() {
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.huawei.push.action.MESSAGING_EVENT").setPackage(app.getPackageName());
        // resolveService finds a match only if the manifest declares this service with that action
        // in this package; with no match it returns null and the test fails here.
        assertEquals(HwMessageService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        HwMessageService service = Robolectric.buildService(HwMessageService.class, event).create().get();

        List<String> tokens = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokens.add(intent.getStringExtra("token"));
            }
        }, new IntentFilter("com.elrovan.qiumiwu.TOKEN"));
        // The empty token comes last and must not produce a broadcast, so the expected list holds
        // only the first two.
        for (String token : new String[] {"token-1", "token-2", ""}) {
            service.onNewToken(token);
            // Idling the main looper after each call delivers that token's broadcast before the
            // next one, keeping the received order equal to the sent order.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("token-1", "token-2"), tokens);
        // Only this app receives the token.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().allMatch(intent -> app.getPackageName().equals(intent.getPackage())));

        service.onMessageReceived(new RemoteMessage("{\"title\":\"Kick-off\"}"));
        assertTrue(ShadowLog.getLogsForTag("pushdemo:").stream().anyMatch(log -> log.msg.contains("Kick-off")));
    }
}
