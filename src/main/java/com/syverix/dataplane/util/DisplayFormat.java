/*
 * Lists the targets a value can be rendered for, each flagged as HTML or not.
 */
package com.syverix.dataplane.util;

public enum DisplayFormat {

    PLAIN_TEXT(false), HTML_MAIN_TABLE(true), HTML_LEGEND_AND_CHROME(true);

    private boolean isHtml;

    private DisplayFormat(boolean isHtml) {
        this.isHtml = isHtml;
    }

    public boolean isHtml() {
        return isHtml;
    }
}
