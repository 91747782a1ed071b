/*
 * Creates a list widget for team 1 and checks what it draws and what its taps open. The second
 * test reaches the news rows as Android does, binding NewsListViewService with the adapter intent
 * that ListAdapterHost captured and asking its factory for rows off the main thread.
 */
package com.elrovan.qiumiwu.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.android.internal.widget.IRemoteViewsFactory;
import com.elrovan.qiumiwu.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Job 3: the list widget shows the team, its match and its news, each opening its own page.
 */
public class ListWidgetTest extends WidgetTest {

    @Test
    public void showsTheTeamAndItsMatchAndOpensThem() throws Exception {
        storeTeam("1");
        int id = shadowOf(widgets).createWidget(ListWidgetProvider.class, R.layout.team_info_list_layout_widget);

        View widget = awaitWidget(id, v -> shown(v, R.id.team_info_home_layout));
        assertEquals("Hawks", text(widget, R.id.team_info_home_name));
        // Combines the team's conference, rank, wins and losses from the module: East, 3, 10 and
        // 5.
        assertEquals("East第3(10胜5负)", text(widget, R.id.team_info_home_rank));
        assertEquals("HawksvsFoxes", text(widget, R.id.team_info_away_name));
        assertEquals("(客)", text(widget, R.id.team_info_home_tip));
        // team_info_tip is what awaitPlaceholders expects shown when there is no team, so here it
        // must be hidden.
        assertFalse(shown(widget, R.id.team_info_tip));

        // The module changes before the tap, so the redraw awaited afterwards, showing rank 2,
        // proves the tap itself triggered a refresh; the second tap repeats this with rank 1.
        serve("1", MODULES[1].replace("\"rank\": 3", "\"rank\": 2"));
        assertEquals("/game/501", tap(widget, R.id.match_info_layout));
        awaitWidget(id, v -> text(v, R.id.team_info_home_rank).equals("East第2(10胜5负)"));
        serve("1", MODULES[1].replace("\"rank\": 3", "\"rank\": 1"));
        assertEquals("/team/1/news", tap(widget, R.id.team_info_layout));
        awaitWidget(id, v -> text(v, R.id.team_info_home_rank).equals("East第1(10胜5负)"));
    }

    @Test
    public void newsRowsShowEachItemAndOpenIt() throws Exception {
        storeTeam("1");
        // Only the first item's cover is swapped: the replaced text ends in a comma, which follows
        // the first item alone, so the second keeps its working cover.
        serve("1", MODULES[1].replace("\"cover\": [\"BASE/cover.png\"]},", "\"cover\": [\"BASE/missing.png\"]},"));
        int id = shadowOf(widgets).createWidget(ListWidgetProvider.class, R.layout.team_info_list_layout_widget);
        View widget = awaitWidget(id, v -> shown(v, R.id.news_listview));

        // Android binds the service with the widget's intent and asks its factory through the binder.
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(Robolectric
            .buildService(NewsListViewService.class, ListAdapterHost.adapterIntent).create().get().onBind(ListAdapterHost.adapterIntent));
        // Two rows, one for each news item of team 1.
        assertEquals(2, factory.getCount());
        // Android asks for rows off the main thread, where Glide may block.
        ExecutorService binderThread = Executors.newSingleThreadExecutor();
        RemoteViews second = binderThread.submit(() -> factory.getViewAt(1)).get();
        ListView list = widget.findViewById(R.id.news_listview);
        // A row whose cover doesn't load still shows its title.
        assertEquals("Hawks sign a guard", text(binderThread.submit(() -> factory.getViewAt(0)).get().apply(app, list), R.id.news_item_title));
        View row = second.apply(app, list);
        assertEquals("Hawks host the Foxes", text(row, R.id.news_item_title));
        // The row's logo bitmap must be 55 dp wide in this device's pixels.
        assertEquals(new DensityConverter().toPx(app, 55), bitmap(row, R.id.news_item_logo).getWidth());

        // On Android the list holds the rows it got from the factory; a tapped row fills in its id.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return 1; }
            public Object getItem(int position) { return row; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) { return row; }
        });
        // Gives the list a fixed size and layout of 400 x 400 pixels before the click.
        list.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        // Changing the rank before the click lets the awaited redraw prove that the click also
        // refreshed the widget.
        serve("1", MODULES[1].replace("\"rank\": 3", "\"rank\": 2"));
        // Position 0 is clicked yet "/news/8", the second item's id, is expected, so the route
        // must come from the row itself, not from the position.
        list.performItemClick(row, 0, 0);
        assertEquals("/news/8", opened());
        awaitWidget(id, v -> text(v, R.id.team_info_home_rank).equals("East第2(10胜5负)"));
    }
}
