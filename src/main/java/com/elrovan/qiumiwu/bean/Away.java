/*
 * Read-only holder filled by field name from the API's JSON; a missing key leaves its field null.
 */
package com.elrovan.qiumiwu.bean;

/**
 * One side of a match; the home side has the same shape.
 */
public class Away {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
