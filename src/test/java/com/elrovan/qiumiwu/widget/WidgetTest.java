package com.elrovan.qiumiwu.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elrovan.qiumiwu.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sportsapi.SportsApiServer;

/**
 * What the widget tests share: the sports API stand-in on a free loopback port serving their own
 * data (api.host points the app at it), the team the Flutter side stores, a wait for the widget
 * that a background thread draws, and a tap that opens the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetTest {

    /** Team 1 is the home side of an upcoming match, team 2 the away side of it in progress, team 3 has no match. */
    private static final String[] MODULES = {
        "1", """
            {"team": {"id": "1", "name": "Hawks", "logo": "BASE/logo.png", "conferenceName": "East", "rank": 3, "win": 10, "lose": 5},
             "schedule": {"matchId": "501", "typeName": "常规赛", "startedAt": "1797411600000", "status": 0,
                          "home": {"id": "1", "name": "Hawks"}, "away": {"id": "2", "name": "Foxes"}},
             "news": [{"id": "7", "title": "Hawks sign a guard", "cover": ["BASE/cover.png"]},
                      {"id": "8", "title": "Hawks host the Foxes", "cover": ["BASE/cover.png"]}]}
            """,
        "2", """
            {"team": {"id": "2", "name": "Foxes", "logo": "BASE/logo.png", "conferenceName": "West", "rank": 1, "win": 12, "lose": 2},
             "schedule": {"matchId": "502", "typeName": "季后赛", "startedAt": "1797411600000", "status": 1,
                          "home": {"id": "1", "name": "Hawks"}, "away": {"id": "2", "name": "Foxes"}},
             "news": [{"id": "9", "title": "Foxes lead at half time", "cover": ["BASE/cover.png"]}]}
            """,
        "3", """
            {"team": {"id": "3", "name": "Owls", "logo": "BASE/logo.png", "conferenceName": "East", "rank": 9, "win": 4, "lose": 11},
             "schedule": {},
             "news": [{"id": "10", "title": "Owls rest for a week", "cover": ["BASE/cover.png"]}]}
            """,
    };

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private HttpServer api;

    @Before
    public void serveApi() throws Exception {
        Path data = folder.getRoot().toPath();
        api = SportsApiServer.start(0, data);
        String base = "http://127.0.0.1:" + api.getAddress().getPort();
        System.setProperty("api.host", base);
        for (String image : new String[] {"logo.png", "cover.png"}) {
            Files.copy(Paths.get("stubs/sportsapi/data", image), data.resolve(image));
        }
        Files.createDirectories(data.resolve("module"));
        for (int i = 0; i < MODULES.length; i += 2) {
            Files.write(data.resolve("module/" + MODULES[i] + ".json"), MODULES[i + 1].replace("BASE", base).getBytes(StandardCharsets.UTF_8));
        }
    }

    @After
    public void stopApi() {
        Glide.tearDown();
        api.stop(0);
        System.clearProperty("api.host");
    }

    /** Stores the team the way the Flutter side does. */
    protected void storeTeam(String teamId) {
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.teamId", teamId)
            .putString("flutter.Authorization", "dXNlcjpzZWNyZXQ=")
            .commit();
    }

    protected View awaitWidget(int widgetId, Predicate<View> drawn) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            View view = shadowOf(widgets).getViewFor(widgetId);
            if (drawn.test(view)) {
                return view;
            }
        }
        throw new AssertionError("widget " + widgetId + " was not drawn as expected");
    }

    protected static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    protected static boolean shown(View widget, int id) {
        return widget.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a view of the widget and answers the route of the MainActivity that the tap opened. */
    protected String tap(View widget, int id) {
        widget.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("url");
    }
}
