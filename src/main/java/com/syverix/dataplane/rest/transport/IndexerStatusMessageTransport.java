/*
 * One indexer status message with an error flag. The flag is a Boolean, so isError can return
 * null, and unboxing it in a condition would then throw.
 */
package com.syverix.dataplane.rest.transport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class IndexerStatusMessageTransport {
    @XmlElement
    private Boolean isError;
    @XmlElement
    private String message;

    public IndexerStatusMessageTransport(Boolean isError, String message) {
        this.isError = isError;
        this.message = message;
    }

    public Boolean isError() {
        return isError;
    }

    public String getMessage() {
        return message;
    }
}
