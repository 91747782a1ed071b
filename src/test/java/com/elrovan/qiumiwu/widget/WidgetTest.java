/*
 * Base of the widget tests: before each test it starts SportsApiServer on a free loopback port
 * over a temporary data folder, points api.host at it and writes every team's module; after each
 * test it stops the server and clears Glide. Subclasses store a team, create widgets, then poll
 * with awaitWidget, which idles the main looper until the drawn view matches; tap and opened read
 * the route from the MainActivity intent a click started.
 */
package com.elrovan.qiumiwu.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elrovan.qiumiwu.MainActivity;
import com.elrovan.qiumiwu.R;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import sportsapi.SportsApiServer;

/**
 * What the widget tests share: the sports API stand-in on a free loopback port serving their own
 * data (api.host points the app at it), the team the Flutter side stores, a wait for the widget
 * that a background thread draws, and a tap that opens the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetTest.AppWidgetHost.class, WidgetTest.ListAdapterHost.class})
public abstract class WidgetTest {

    /** Robolectric's AppWidgetManager lacks the update by provider, which Android applies to each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class AppWidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Applies the same views to every widget id of that provider, so a provider-wide
            // update reaches each view that getViewFor reads.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        /** Android enables each provider at its first widget; Robolectric only the first provider of a test. */
        @Override
        public int[] createWidgets(Class<? extends AppWidgetProvider> provider, int layoutId, int howManyToCreate) {
            ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), provider);
            // The flag is false only while this provider has no widget yet, so super treats the
            // new widget as the provider's first and enables that provider, once for each
            // provider.
            ReflectionHelpers.setStaticField(ShadowAppWidgetManager.class, "isWidgetsEnabled", getAppWidgetIds(component).length > 0);
            return super.createWidgets(provider, layoutId, howManyToCreate);
        }
    }

    /** Robolectric binds no list widget's service: this keeps the intent that Android binds it with. */
    @Implements(RemoteViews.class)
    public static class ListAdapterHost {
        /**
         * Holds the intent of the last call, from whichever widget made it.
         */
        static Intent adapterIntent;

        @Implementation
        protected void setRemoteAdapter(int viewId, Intent intent) {
            // The real method doesn't run, so the views keep no adapter; only the intent is kept.
            adapterIntent = intent;
        }
    }

    /** Team 1 is the home side of an upcoming match, team 2 the away side of it in progress, team 3 has no match. */
    protected static final String[] MODULES = {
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

    // widgets is the manager whose shadow is AppWidgetHost.
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private HttpServer api;
    private Path data;
    private String base;

    @Before
    public void serveApi() throws Exception {
        data = folder.getRoot().toPath();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        api = SportsApiServer.start(0, data);
        base = "http://127.0.0.1:" + api.getAddress().getPort();
        // From here on HttpRequest sends every request to this server instead of the host in the
        // app's URLs.
        System.setProperty("api.host", base);
        for (String image : new String[] {"logo.png", "cover.png"}) {
            // The images come from a path relative to the working directory, so the tests must run
            // from the folder that holds stubs/sportsapi/data.
            Files.copy(Paths.get("stubs/sportsapi/data", image), data.resolve(image));
        }
        // The module folder must exist before serve writes into it.
        Files.createDirectories(data.resolve("module"));
        // MODULES alternates team id and JSON, hence the step of 2.
        for (int i = 0; i < MODULES.length; i += 2) {
            serve(MODULES[i], MODULES[i + 1]);
        }
    }

    /** Has the API answer this module data (BASE standing for the server's address) for the team. */
    protected void serve(String teamId, String module) throws IOException {
        // Overwrites the file, so a later call changes what the next request for that team
        // returns.
        Files.write(data.resolve("module/" + teamId + ".json"), module.replace("BASE", base).getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopApi() {
        // Tears down Glide's singleton so the next test doesn't reuse its loaders and caches.
        Glide.tearDown();
        // Stops at once, with no delay for open exchanges.
        api.stop(0);
        System.clearProperty("api.host");
    }

    /** Stores the team the way the Flutter side does. */
    protected void storeTeam(String teamId) {
        // Uses the file and the flutter.-prefixed keys of Flutter's shared_preferences plugin;
        // commit writes synchronously, so the team is stored before any widget is created.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.teamId", teamId)
            .putString("flutter.Authorization", "dXNlcjpzZWNyZXQ=")
            .commit();
    }

    /** Adds a news, a team-info and a list widget, as a user does on the home screen. */
    protected int[] createAll() {
        ShadowAppWidgetManager host = shadowOf(widgets);
        // awaitTeam and awaitPlaceholders read the ids in this order: news, team-info, list.
        return new int[] {
            host.createWidget(NewsWidgetProvider.class, R.layout.news_layout_widget),
            host.createWidget(TeamInfoWidgetProvider.class, R.layout.team_info_widget),
            host.createWidget(ListWidgetProvider.class, R.layout.team_info_list_layout_widget),
        };
    }

    /** Waits until the widgets of createAll show the team of that name. */
    protected void awaitTeam(int[] ids, String name) throws InterruptedException {
        // Every news title in these modules starts with its team's name, and the away_name pair
        // does too.
        awaitWidget(ids[0], v -> shown(v, R.id.news_title) && text(v, R.id.news_title).startsWith(name));
        awaitWidget(ids[1], v -> shown(v, R.id.away_info_layout) && text(v, R.id.away_name).startsWith(name + "vs"));
        awaitWidget(ids[2], v -> shown(v, R.id.team_info_home_layout) && text(v, R.id.team_info_home_name).equals(name));
    }

    /** Waits until the widgets of createAll ask the user to choose a team. */
    protected View[] awaitPlaceholders(int[] ids) throws InterruptedException {
        return new View[] {
            awaitWidget(ids[0], v -> shown(v, R.id.news_title_layout_default) && !shown(v, R.id.news_title)),
            awaitWidget(ids[1], v -> text(v, R.id.match_status).equals("点击小组件即可选择主队")),
            awaitWidget(ids[2], v -> shown(v, R.id.team_info_tip) && !shown(v, R.id.news_listview)),
        };
    }

    protected View awaitWidget(int widgetId, Predicate<View> drawn) throws InterruptedException {
        // Polls every 50 ms for up to 20 s; each round first idles the main looper, so updates
        // posted from background threads are applied before the check.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            // getViewFor gives the view last applied for that id, so each round sees the newest
            // drawing.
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

    protected static Bitmap bitmap(View widget, int id) {
        // Throws ClassCastException unless the image shows a BitmapDrawable, so tests expecting no
        // bitmap check the type instead.
        return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
    }

    protected static boolean shown(View widget, int id) {
        return widget.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a view of the widget and answers the route of the app that it opened. */
    protected String tap(View widget, int id) {
        // The click fires the view's pending intent; opened then collects the activity it started.
        widget.findViewById(id).performClick();
        return opened();
    }

    /** The route of the MainActivity that the last tap opened. */
    protected String opened() {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes and removes the next started activity; if none was started it is null and the next
        // line throws.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("url");
    }
}
