/*
 * Application message that always passes true as the third constructor argument; the one- and
 * two-argument forms default the type to ERROR, and the title-only form leaves the body null.
 */
package com.syverix.dataplane.util;

/**
 * An application message whose title and body contain <strong>HTML markup</strong>.
 */
public class HtmlApplicationMessage extends ApplicationMessage {

    public HtmlApplicationMessage(String title) {
        super(title, null, true, ApplicationMessage.ERROR);
    }

    public HtmlApplicationMessage(String title, String body) {
        super(title, body, true, ApplicationMessage.ERROR);
    }

    public HtmlApplicationMessage(String title, String body, ApplicationMessage.Type type) {
        super(title, body, true, type);
    }
}
