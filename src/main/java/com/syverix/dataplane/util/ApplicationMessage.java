package com.syverix.dataplane.util;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A message shown to the user: a title, an optional body, whether title and body hold HTML markup, and whether it is
 * an error or a warning. It travels in the REST transports and the web actions' error and warning lists.
 */
@XmlRootElement
public class ApplicationMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        ERROR,
        WARNING
    }

    public static final Type ERROR = Type.ERROR;
    public static final Type WARNING = Type.WARNING;

    @XmlElement
    private String title;
    @XmlElement
    private String body;
    @XmlElement
    private boolean html;
    @XmlElement
    private Type type;

    public ApplicationMessage() {
        this(null, null, false, ERROR);
    }

    public ApplicationMessage(String title) {
        this(title, null, false, ERROR);
    }

    public ApplicationMessage(String title, String body) {
        this(title, body, false, ERROR);
    }

    public ApplicationMessage(String title, Type type) {
        this(title, null, false, type);
    }

    public ApplicationMessage(String title, String body, Type type) {
        this(title, body, false, type);
    }

    public ApplicationMessage(String title, String body, boolean html, Type type) {
        this.title = title;
        this.body = body;
        this.html = html;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public boolean isHtml() {
        return html;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + ": " + title + (body != null ? " - " + body : "");
    }
}
