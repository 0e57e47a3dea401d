package com.syverix.dataplane;

/**
 * Match criteria for a status: a non-null id, or the name compared ignoring case.
 */
public class StatusFilter {
    private String name;
    private Integer id;

    public StatusFilter(String name, Integer id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return (this.name);
    }

    public Integer getId() {
        return (this.id);
    }
}
