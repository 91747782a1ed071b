/*
 * Read-only holder of one team's module; a key absent from the JSON leaves its field null, while
 * an empty object such as "schedule": {} gives a Schedule whose fields are all unset.
 */
package com.elrovan.qiumiwu.bean;

import java.util.List;

/**
 * What the widgets show of a team: its news, the team itself and its next or current match.
 */
public class ModuleData {
    private List<News> news;
    private Team team;
    private Schedule schedule;

    public List<News> getNews() {
        return news;
    }

    public Team getTeam() {
        return team;
    }

    public Schedule getSchedule() {
        return schedule;
    }
}
