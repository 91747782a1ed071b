/*
 * Checks the placeholder every kind of widget shows when it has no team: first with nothing
 * stored, where each tap must open "/setTeam", then with a stored team for which no module file is
 * written.
 */
package com.elrovan.qiumiwu.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.elrovan.qiumiwu.R;

import org.junit.Test;

/**
 * Job 4: with no team to show, every widget asks the user to choose one, and a tap opens "/setTeam".
 */
public class PlaceholderTest extends WidgetTest {

    @Test
    public void noStoredTeamShowsTheChooseTeamPlaceholder() throws Exception {
        View[] placeholders = awaitPlaceholders(createAll());
        // The array follows the order of createAll: news, team-info, list.
        assertEquals("/setTeam", tap(placeholders[0], R.id.news_layout));
        assertEquals("/setTeam", tap(placeholders[1], R.id.team_layout));
        assertEquals("/setTeam", tap(placeholders[2], R.id.team_info_layout));
    }

    @Test
    public void apiErrorForTheTeamShowsThePlaceholder() throws Exception {
        storeTeam("404");
        awaitPlaceholders(createAll());
    }
}
