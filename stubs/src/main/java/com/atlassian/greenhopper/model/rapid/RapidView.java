// Stand-in for the host's API (Jira): a Jira Software board, whose issues are those of its saved filter.
package com.atlassian.greenhopper.model.rapid;

public class RapidView {
    private final Long id;
    private final String name;
    private final Long savedFilterId;

    public RapidView(Long id, String name, Long savedFilterId) {
        this.id = id;
        this.name = name;
        this.savedFilterId = savedFilterId;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getSavedFilterId() {
        return savedFilterId;
    }

    @Override
    public String toString() {
        return "board " + id + " " + name;
    }
}
