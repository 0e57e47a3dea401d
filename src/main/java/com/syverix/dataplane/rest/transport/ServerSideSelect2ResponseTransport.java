package com.syverix.dataplane.rest.transport;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServerSideSelect2ResponseTransport extends ResponseTransport {
    // the elements of data to be loaded
    @XmlElement
    private List<ServerSideSelect2OptionTransport> options;

    // whether the server has additional data or not
    @XmlElement
    private boolean more;

    // the value to be passed to the server
    // for getting the next round of units
    @XmlElement
    private int offset;

    /**
     * Always marked successful via super(true). The options list is stored as given, and offset is
     * what the client sends back for the next page.
     */
    public ServerSideSelect2ResponseTransport(List<ServerSideSelect2OptionTransport> options, boolean more, int offset) {
        super(true);
        this.options = options;
        this.more = more;
        this.offset = offset;
    }

    public List<ServerSideSelect2OptionTransport> getOptions() { return options; }
}
