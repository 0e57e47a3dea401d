/*
 * One selectable option with an id, display text, a disabled flag and child options of the same
 * type, so options can form a tree. The two-argument constructor creates an enabled option with an
 * empty mutable child list. The four-argument form keeps the given children list by reference.
 */
package com.syverix.dataplane.rest.transport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings("unused")
@XmlRootElement
public class ServerSideSelect2OptionTransport {
	@XmlElement
	private String id;
	@XmlElement
	private String text;
	@XmlElement
	private Boolean disabled;
	@XmlElement
	private List<ServerSideSelect2OptionTransport> children;

	public ServerSideSelect2OptionTransport(String id, String text) {
		this(id, text, new ArrayList<>(), false);
	}
	public ServerSideSelect2OptionTransport(String id, String text, 	// @formatter:off
			List<ServerSideSelect2OptionTransport> children, boolean disabled) { // @formatter:on
		this.id = id;
		this.text = text;
		this.children = children;
		// The boolean parameter is boxed into the Boolean field, so disabled is never null for
		// objects built with these constructors.
		this.disabled = disabled;
	}

	public String getId()   { 							 return id; 	 }
	public String getText()  { 							 return text; 	}
	public Boolean getDisabled()  {               return disabled;}
	public List<ServerSideSelect2OptionTransport> getChildren()  { return children; }
}
