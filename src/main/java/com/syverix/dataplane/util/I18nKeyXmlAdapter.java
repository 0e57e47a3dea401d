package com.syverix.dataplane.util;

import com.atlassian.sal.api.message.I18nResolver;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Converts an I18nKey to its translated text when binding to XML. Unmarshalling is not supported.
 */
public final class I18nKeyXmlAdapter extends XmlAdapter<String, I18nKey> {

    /**
     * Looked up from the container on every call rather than cached.
     */
    public static I18nResolver getI18nResolver() {
        return ArsenalePluginContainerManager.getInstance().getComponent("i18nResolver", I18nResolver.class);
    }

    @Override
    public String marshal(I18nKey key) {
        // A null key marshals to an empty string.
        if (key == null) {
            return "";
        }
        return key.toText(getI18nResolver());
    }

    @Override
    public I18nKey unmarshal(String key) {
        // One-way: the XML holds translated text, which cannot be turned back into its key.
        throw new UnsupportedOperationException("trying to unmarshall a String -> I18nKey");
    }
}
