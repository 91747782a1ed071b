/*
 * Creates a news widget for team 1 and checks its first news item, its images and its tap, then
 * how it falls back when the first item has no cover or the team has no news.
 */
package com.elrovan.qiumiwu.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.elrovan.qiumiwu.R;

import org.junit.Test;

/**
 * Job 1: the news widget shows the stored team's first news item, and a tap opens it and redraws.
 */
public class NewsWidgetTest extends WidgetTest {

    @Test
    public void showsTheFirstNewsItemAndOpensIt() throws Exception {
        storeTeam("1");
        int id = shadowOf(widgets).createWidget(NewsWidgetProvider.class, R.layout.news_layout_widget);

        View widget = awaitWidget(id, v -> shown(v, R.id.news_title));
        assertEquals("Hawks sign a guard", text(widget, R.id.news_title));
        assertFalse(shown(widget, R.id.news_title_default));
        assertNotNull(bitmap(widget, R.id.news_bg));
        assertNotNull(bitmap(widget, R.id.news_home_logo));
        // The title changes on the server before the tap, so the awaited new title proves the tap
        // also redraws.
        serve("1", MODULES[1].replace("Hawks sign a guard", "Hawks win at home"));
        assertEquals("/news/7", tap(widget, R.id.news_layout));
        awaitWidget(id, v -> text(v, R.id.news_title).equals("Hawks win at home"));
    }

    @Test
    public void aFirstItemWithoutCoverOrNoNewsStillShowTheTeam() throws Exception {
        storeTeam("1");
        serve("1", MODULES[1].replace("\"cover\": [\"BASE/cover.png\"]},", "\"cover\": []},"));
        int id = shadowOf(widgets).createWidget(NewsWidgetProvider.class, R.layout.news_layout_widget);

        View widget = awaitWidget(id, v -> shown(v, R.id.news_title));
        assertEquals("Hawks sign a guard", text(widget, R.id.news_title));
        // With an empty cover list no cover bitmap is drawn; checking the drawable's type avoids
        // bitmap, whose cast would throw.
        assertFalse(((ImageView) widget.findViewById(R.id.news_bg)).getDrawable() instanceof BitmapDrawable);

        // Cuts the module just before its "news" key and closes it with an empty list, keeping
        // team and schedule.
        serve("1", MODULES[1].substring(0, MODULES[1].indexOf("\"news\"")) + "\"news\": []}");
        // The news alarm's action, sent straight to the provider, makes it redraw without waiting
        // for the alarm.
        app.sendBroadcast(new Intent(app, NewsWidgetProvider.class).setAction("com.elrovan.qiumiwu.news.ALARM"));
        widget = awaitWidget(id, v -> text(v, R.id.news_title).equals(app.getString(R.string.no_news)));
        // The team's logo is still drawn when there is no news.
        assertNotNull(bitmap(widget, R.id.news_home_logo));
    }
}
