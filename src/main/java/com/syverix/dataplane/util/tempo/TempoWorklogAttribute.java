/*
 * Base type for a worklog attribute: each subclass supplies its own query grouping, and the shared
 * part is a Type whose constants map to the string stored for that kind in the database.
 */
package com.syverix.dataplane.util.tempo;

import com.syverix.dataplane.query.views.QueryGrouping;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TempoWorklogAttribute
{
    private static final Logger log = LoggerFactory.getLogger(TempoWorklogAttribute.class);

    public enum Type
    {
        ACCOUNT("ACCOUNT"), NUMERIC("INPUT_NUMERIC"), DROPDOWN("DYNAMIC_DROPDOWN"), TEXT(
                "INPUT_FIELD"), CHECKBOX("CHECKBOX"), SCRIPT("SCRIPT"), STATIC_LIST("STATIC_LIST");

        /**
         * The stored string can differ from the constant name; NUMERIC, for example, is stored as
         * INPUT_NUMERIC.
         */
        private String databaseType;

        private Type(String databaseType)
        {
            this.databaseType = databaseType;
        }

        /**
         * Matches by exact, case-sensitive equality with each constant's stored string; an unknown
         * string yields null, and a null argument throws NullPointerException because equals is
         * called on it.
         */
        public static Type fromString(String databaseType)
        {
            if (databaseType.equals(ACCOUNT.databaseType))
            {
                return ACCOUNT;
            }
            if (databaseType.equals(NUMERIC.databaseType))
            {
                return NUMERIC;
            }
            if (databaseType.equals(DROPDOWN.databaseType))
            {
                return DROPDOWN;
            }
            if (databaseType.equals(CHECKBOX.databaseType))
            {
                return CHECKBOX;
            }
            if (databaseType.equals(TEXT.databaseType))
            {
                return TEXT;
            }
            if (databaseType.equals(SCRIPT.databaseType))
            {
                return SCRIPT;
            }
            if (databaseType.equals(STATIC_LIST.databaseType))
            {
                return STATIC_LIST;
            }
            return null;
        }
    }

    private Type type;

    public Type getType()
    {
        return type;
    }

    public abstract QueryGrouping getQueryGrouping();
}
