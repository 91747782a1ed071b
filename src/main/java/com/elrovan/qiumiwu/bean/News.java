/*
 * One news item: its id, headline and list of cover image URLs, which may be empty.
 */
package com.elrovan.qiumiwu.bean;

import java.util.List;

public class News {
    private String id;
    private String title;
    private List<String> cover;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getCover() {
        return cover;
    }
}
