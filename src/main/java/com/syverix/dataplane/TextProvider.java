package com.syverix.dataplane;

import com.syverix.dataplane.util.I18nKey;

import java.io.Serializable;

/**
 * Provides i18n related methods. This interface should be implemented by JIRA, and be provided to the component that uses it.
 */
public interface TextProvider {
    /**
     * Returns i18n text for key text.
     * @param key I18n key
     * @param values Values to substitute in the I18n text.
     * @return i18n text
     */
    String getText(I18nKey key, Serializable... values);

    /**
     * Returns i18n text for user-generated key text.
     * @param key User-generated I18n key
     * @param values Values to substitute in the I18n text.
     * @return i18n text
     */
    String getText(String key, Serializable... values);
}
