// Stand-in for the host (Jira): an issue link type.
package host;

import com.atlassian.jira.issue.link.IssueLinkType;

/** A row of {@code issuelinktype}; its style ({@code pstyle}) "jira_subtask" marks the sub-task links. */
public class HostIssueLinkType implements IssueLinkType {
    static final String SUBTASK_STYLE = "jira_subtask";
    /** The style prefix of the host's own (system) link types. */
    static final String SYSTEM_STYLE_PREFIX = "jira_";
    private final Long id;
    private final String name;
    private final String inward;
    private final String outward;
    private final String style;

    public HostIssueLinkType(Long id, String name, String inward, String outward, String style) {
        this.id = id;
        this.name = name;
        this.inward = inward;
        this.outward = outward;
        this.style = style;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getInward() {
        return inward;
    }

    @Override
    public String getOutward() {
        return outward;
    }

    public String getStyle() {
        return style;
    }

    @Override
    public boolean isSubTaskLinkType() {
        return SUBTASK_STYLE.equals(style);
    }

    public boolean isSystemLinkType() {
        return style != null && style.startsWith(SYSTEM_STYLE_PREFIX);
    }

    @Override
    public String toString() {
        return name;
    }
}
