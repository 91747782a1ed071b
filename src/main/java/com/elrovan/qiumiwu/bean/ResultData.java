/*
 * Top-level answer of the API; an absent error key leaves error at 0, the same as success.
 */
package com.elrovan.qiumiwu.bean;

/**
 * The API's answer: an error code (0 for success, 1002 when no team is chosen) and its data.
 */
public class ResultData {
    private int error;
    private ModuleData data;

    public int getError() {
        return error;
    }

    public ModuleData getData() {
        return data;
    }
}
