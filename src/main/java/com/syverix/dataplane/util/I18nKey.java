package com.syverix.dataplane.util;

import com.atlassian.sal.api.message.I18nResolver;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A key to an i18n string. This is used for values destined for display to the user in their locale
 * with translation.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
@XmlJavaTypeAdapter(I18nKeyXmlAdapter.class)
public class I18nKey {

    private String key;

    /**
     * The key is not checked. A null key makes isEmpty, hashCode and equals throw
     * NullPointerException.
     */
    public I18nKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Translates on each call with the resolver given, so the result follows that resolver's
     * locale.
     */
    public String toText(I18nResolver i18nResolver) {
        return i18nResolver.getText(key);
    }

    public boolean isEmpty() {
        return key.isEmpty();
    }

    @Override
    public String toString() {
        return key;
    }

    /**
     * Equality and hash use only the key, so two instances with the same key are interchangeable
     * as map keys.
     */
    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof I18nKey)) {
            return false;
        }
        return key.equals(((I18nKey) o).key);
    }
}
