/*
 * JAXB adapter that writes an AppWebResource as the absolute static URL of its plugin resource
 * when marshalling; unmarshalling is not supported and throws UnsupportedOperationException.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.AppWebResource;
import com.syverix.dataplane.util.ArsenalePluginContainerManager;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public final class WebResourceUrlAdapter extends XmlAdapter {
	public static WebResourceUrlProvider getWebResourceUrlProvider() {
		// Looked up from the plugin container on every call rather than cached.
		return ArsenalePluginContainerManager.getInstance().getComponent("webResourceUrlProvider", WebResourceUrlProvider.class);
	}
	
	public String toAbsoluteUrl(AppWebResource resource) {
		// A null resource marshals to an empty string instead of a URL.
		return resource == null ? "" : getWebResourceUrlProvider().getStaticPluginResourceUrl(resource.getModuleKey(), resource.getResourceName(), UrlMode.ABSOLUTE);
	}
	
	public AppWebResource toWebResource(String url) {
		throw new UnsupportedOperationException("trying to unmarshall a String -> AppWebResource");
	}

	@Override
	public Object marshal(Object resource) {
		return toAbsoluteUrl((AppWebResource) resource);
	}

	@Override
	public Object unmarshal(Object url) {
		return toWebResource((String) url);
	}
}
