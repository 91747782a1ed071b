/*
 * Checks each refresh path against the three widgets of createAll: the team broadcast, the
 * repeating alarms the providers set and cancel, and an options change, which redraws only when
 * the night qualifier changes. A last test makes every request fail and checks that the error is
 * logged once per widget without reaching RxJava's global handler, while the widgets keep what
 * they showed.
 */
package com.elrovan.qiumiwu.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.elrovan.qiumiwu.R;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/**
 * Jobs 5 to 7: the team broadcast, the 10-minute alarm and a theme change redraw the widgets.
 */
public class RefreshTriggersTest extends WidgetTest {

    /**
     * Same order as createAll; used to disable each provider in turn.
     */
    private static final Class<?>[] PROVIDERS = {NewsWidgetProvider.class, TeamInfoWidgetProvider.class, ListWidgetProvider.class};

    @Test
    public void teamBroadcastRedrawsEveryWidget() throws Exception {
        storeTeam("1");
        int[] ids = createAll();
        awaitTeam(ids, "Hawks");

        storeTeam("2");
        app.sendBroadcast(new Intent("com.elrovan.qiumiwu.get.team").putExtra("teamId", "2"));
        awaitTeam(ids, "Foxes");

        // Team 2 stays stored, yet teamId "0" in the broadcast must still bring the placeholders.
        app.sendBroadcast(new Intent("com.elrovan.qiumiwu.get.team").putExtra("teamId", "0"));
        awaitPlaceholders(ids);
    }

    @Test
    public void alarmIsSetFiresARedrawAndIsCancelledWithTheLastWidget() throws Exception {
        storeTeam("1");
        int[] ids = createAll();
        awaitTeam(ids, "Hawks");
        List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        Set<String> actions = new HashSet<>();
        for (ScheduledAlarm alarm : alarms) {
            assertEquals(AlarmManager.RTC, alarm.getType());
            // Ten minutes is 600000 ms; RTC alarms don't wake a sleeping device.
            assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertEquals(Set.of("com.elrovan.qiumiwu.news.ALARM", "com.elrovan.qiumiwu.team.ALARM", "com.elrovan.qiumiwu.list.ALARM"), actions);
        assertEquals(3, alarms.size());

        serve("1", MODULES[1].replace("Hawks", "Ravens"));
        for (ScheduledAlarm alarm : alarms) {
            // Fires each alarm's PendingIntent by hand, as AlarmManager would.
            alarm.operation.send();
        }
        awaitTeam(ids, "Ravens");

        for (Class<?> provider : PROVIDERS) {
            // Android sends DISABLED to a provider when its last widget goes; each provider must
            // then cancel its own alarm.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, provider)));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void optionsChangeRedrawsOnlyWhenTheThemeChanged() throws Exception {
        storeTeam("1");
        int[] ids = createAll();
        awaitTeam(ids, "Hawks");

        serve("1", MODULES[1].replace("Hawks", "Ravens"));
        for (int id : ids) {
            widgets.updateAppWidgetOptions(id, new Bundle());
        }
        // Gives a refresh that was wrongly triggered time to land, so the check after it would see
        // Ravens.
        Thread.sleep(1000);
        awaitTeam(ids, "Hawks");

        // Night mode changes the configuration, so the same empty options must now cause a redraw.
        RuntimeEnvironment.setQualifiers("+night");
        for (int id : ids) {
            widgets.updateAppWidgetOptions(id, new Bundle());
        }
        awaitTeam(ids, "Ravens");
    }

    @Test
    public void aFailedRefreshKeepsTheWidgetsAndTheApp() throws Exception {
        storeTeam("1");
        int[] ids = createAll();
        awaitTeam(ids, "Hawks");

        // An error that no subscriber handles reaches RxJava's global handler, which ends the app on Android.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Collects such errors instead, so an unhandled one fails the assertion below rather than
        // going unseen.
        RxJavaPlugins.setErrorHandler(crashes::add);
        // Nothing is expected to listen on loopback port 1, so every request fails with an
        // IOException.
        System.setProperty("api.host", "http://127.0.0.1:1");
        app.sendBroadcast(new Intent("com.elrovan.qiumiwu.get.team").putExtra("teamId", "1"));
        // Waits up to 20 s for a crash or three logged failures, idling the main looper so posted
        // work runs.
        for (long end = System.currentTimeMillis() + 20_000; crashes.isEmpty() && failuresLogged() < 3 && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Resets the handler before asserting, so a failed assertion doesn't leave it in place.
        RxJavaPlugins.reset();
        assertEquals(List.of(), crashes);
        assertEquals(3, failuresLogged());
        awaitTeam(ids, "Hawks");
    }

    private static long failuresLogged() {
        // Counts log entries of any tag that carry an IOException.
        return ShadowLog.getLogs().stream().filter(log -> log.throwable instanceof IOException).count();
    }
}
