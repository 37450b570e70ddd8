package com.sydato.models;

import java.util.List;

/**
 * One page of a paged REST answer.
 */
public class PaginatedResponse<T> {
    private List<T> results;
    private String next;

    public List<T> getResults() {
        return results;
    }

    /**
     * @return the absolute URL of the next page, or null on the last page
     */
    public String getNext() {
        return next;
    }
}
