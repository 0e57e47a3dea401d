// Stand-in for the host's API (Jira): a plain link of a web section (value holder).
package com.atlassian.jira.plugin.webfragment.model;

/**
 * Jira's SimpleLinkImpl also takes a parameter map; this stub holds only these seven strings.
 */
public class SimpleLinkImpl implements SimpleLink {
    private final String id;
    private final String label;
    private final String title;
    private final String iconUrl;
    private final String style;
    private final String url;
    private final String accessKey;

    public SimpleLinkImpl(String id, String label, String title, String iconUrl, String style, String url,
            String accessKey) {
        this.id = id;
        this.label = label;
        this.title = title;
        this.iconUrl = iconUrl;
        this.style = style;
        this.url = url;
        this.accessKey = accessKey;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getStyle() {
        return style;
    }

    public String getUrl() {
        return url;
    }

    public String getAccessKey() {
        return accessKey;
    }

    @Override
    public String toString() {
        return "SimpleLinkImpl[id=" + id + ", label=" + label + ", url=" + url + "]";
    }
}
