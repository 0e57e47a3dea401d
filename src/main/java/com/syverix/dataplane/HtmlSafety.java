package com.syverix.dataplane;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Whitelist;

/**
 * HTML Safety
 * <p>
 *     A simple set of whitelists to be used to selectively render HTML content.
 * </p>
 */
public class HtmlSafety {
    /**
     * jsoup's relaxed list plus class on div and span, image sizing attributes and link targets.
     * Relative links are kept as written rather than resolved against a base URI or dropped.
     */
    public static final Whitelist RELAXED_WHITELIST = Whitelist.relaxed()
                .addAttributes("div", "class")
                .addAttributes("span", "class")
                .addAttributes("img", "border", "alt", "src", "class", "width", "height")
                .addAttributes("a", "target", "href")
                .preserveRelativeLinks(true);

    /**
     * Allows no tags at all, so cleaning keeps only text.
     */
    public static final Whitelist NO_HTML_WHITELIST = Whitelist.none();
    /**
     * XML syntax with XHTML escaping, so serialized output is well-formed XML.
     */
    public static final Document.OutputSettings XML_OUTPUT_SETTINGS = new Document.OutputSettings().syntax(Document.OutputSettings.Syntax.xml).escapeMode(Entities.EscapeMode.xhtml);
}
