/*
 * Read-only holder of a match; home and away share the Away type. With an empty schedule object
 * every string is null and status is 0, so status alone cannot tell an empty schedule from a match
 * not yet started.
 */
package com.elrovan.qiumiwu.bean;

/**
 * A team's next or current match. startedAt is a numeric string of milliseconds; status 0 means
 * not yet started.
 */
public class Schedule {
    private String matchId;
    private String typeName;
    private String startedAt;
    private int status;
    private Away home;
    private Away away;

    public String getMatchId() {
        return matchId;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getStartedAt() {
        return startedAt;
    }

    public int getStatus() {
        return status;
    }

    public Away getHome() {
        return home;
    }

    public Away getAway() {
        return away;
    }
}
