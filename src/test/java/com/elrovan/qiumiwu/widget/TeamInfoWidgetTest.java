/*
 * Creates a team-info widget and checks the match it shows: for team 2, the away side of a match
 * in progress, and for team 3, which has no match. Each test changes the module before a tap, so
 * the awaited redraw shows that the tap also refreshed.
 */
package com.elrovan.qiumiwu.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.elrovan.qiumiwu.R;

import java.util.TimeZone;

import org.junit.Test;

/**
 * Job 2: the team-info widget shows the team's logo and its next or current match.
 */
public class TeamInfoWidgetTest extends WidgetTest {

    @Test
    public void awayTeamInAMatchInProgressSeesTheHomeSideAndOpensTheGame() throws Exception {
        // UTC makes the expected match time independent of the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        storeTeam("2");
        int id = shadowOf(widgets).createWidget(TeamInfoWidgetProvider.class, R.layout.team_info_widget);

        View widget = awaitWidget(id, v -> shown(v, R.id.away_info_layout));
        // The pair starts with the widget's own team, Foxes, though the Hawks are the home side.
        assertEquals("FoxesvsHawks", text(widget, R.id.away_name));
        assertEquals("季后赛", text(widget, R.id.type_name));
        assertEquals("12-16 09:00", text(widget, R.id.match_time));
        assertEquals("(主)", text(widget, R.id.match_home_tip));
        // Status 1 shows the in-progress view and hides the status text.
        assertFalse(shown(widget, R.id.match_status));
        assertTrue(shown(widget, R.id.match_status_in));
        assertNotNull(bitmap(widget, R.id.home_logo));

        // Only this module's status key is 1, so the replace turns the match into one not yet
        // started.
        serve("2", MODULES[3].replace("\"status\": 1", "\"status\": 0"));
        assertEquals("/game/502", tap(widget, R.id.team_layout));
        awaitWidget(id, v -> shown(v, R.id.match_status) && text(v, R.id.match_status).equals("下一场比赛"));
    }

    @Test
    public void withoutAMatchItSaysSoAndOpensTheTeamNews() throws Exception {
        storeTeam("3");
        int id = shadowOf(widgets).createWidget(TeamInfoWidgetProvider.class, R.layout.team_info_widget);

        View widget = awaitWidget(id, v -> shown(v, R.id.away_info_layout));
        assertEquals("近期无赛事", text(widget, R.id.match_status));
        // The empty schedule leaves no team names to pair.
        assertEquals("", text(widget, R.id.away_name));

        // Team 3 is then served team 1's module, so the redraw shows that module's match.
        serve("3", MODULES[1]);
        assertEquals("/team/3/news", tap(widget, R.id.team_layout));
        awaitWidget(id, v -> text(v, R.id.away_name).equals("HawksvsFoxes"));
    }
}
