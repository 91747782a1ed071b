package com.elrovan.qiumiwu.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.elrovan.qiumiwu.R;

import org.junit.Test;

/**
 * Job 4: with no team to show, every widget asks the user to choose one, and a tap opens "/setTeam".
 */
public class PlaceholderTest extends WidgetTest {

    @Test
    public void noStoredTeamShowsTheChooseTeamPlaceholder() throws Exception {
        View news = awaitWidget(shadowOf(widgets).createWidget(NewsWidgetProvider.class, R.layout.news_layout_widget), v -> !shown(v, R.id.news_title));
        assertTrue(shown(news, R.id.news_title_default));
        assertEquals("/setTeam", tap(news, R.id.news_layout));

        View team = awaitWidget(shadowOf(widgets).createWidget(TeamInfoWidgetProvider.class, R.layout.team_info_widget), v -> shown(v, R.id.match_status));
        assertEquals("点击小组件即可选择主队", text(team, R.id.match_status));
        assertEquals("/setTeam", tap(team, R.id.team_layout));

        View list = awaitWidget(shadowOf(widgets).createWidget(ListWidgetProvider.class, R.layout.team_info_list_layout_widget), v -> shown(v, R.id.team_info_tip));
        assertTrue(shown(list, R.id.news_listview_default));
        assertEquals("/setTeam", tap(list, R.id.team_info_layout));
    }
}
