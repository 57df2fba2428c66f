package com.selrovik.nassdk.rest.response;

import java.util.List;

/**
 * Answer of the user lookup: the details of the user asked for.
 */
public class User {
    /**
     * Null, not an empty list, when the answer has no "data" key.
     */
    private List<Detail> data;

    public List<Detail> getData() {
        return data;
    }
}
