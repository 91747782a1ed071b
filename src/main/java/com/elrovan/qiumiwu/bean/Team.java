/*
 * Read-only holder of a team's standing; the list widget test expects conferenceName, rank, win
 * and lose drawn together, East, 3, 10 and 5 becoming "East第3(10胜5负)".
 */
package com.elrovan.qiumiwu.bean;

public class Team {
    private String id;
    private String name;
    private String logo;
    private String conferenceName;
    private int rank;
    private int win;
    private int lose;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getConferenceName() {
        return conferenceName;
    }

    public int getRank() {
        return rank;
    }

    public int getWin() {
        return win;
    }

    public int getLose() {
        return lose;
    }
}
