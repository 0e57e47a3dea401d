// Stand-in for outside code (jsoup's examples package, left out of the jsoup jar): HTML to plain text.
package org.jsoup.examples;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

import java.util.Arrays;
import java.util.List;

/**
 * Turns an HTML document (such as a report e-mail) into readable plain text: block elements and line breaks start
 * new lines, list items are bulleted, and a link's URL follows its text. The jsoup jar leaves out its examples
 * package, so the app brings this class under the name it uses.
 */
public class HtmlToPlainText {

    private static final List<String> BLOCK_ELEMENTS = Arrays.asList("p", "div", "h1", "h2", "h3", "h4", "h5", "h6",
            "tr", "table", "ul", "ol", "dl", "dt", "dd", "blockquote", "pre", "header", "footer", "section");

    /**
     * @return The plain text of the element and its descendants.
     */
    public String getPlainText(Element element) {
        TextCollector collector = new TextCollector();
        NodeTraversor.traverse(collector, element);
        return collector.toString();
    }

    private static class TextCollector implements NodeVisitor {
        private final StringBuilder text = new StringBuilder();

        @Override
        public void head(Node node, int depth) {
            String name = node.nodeName();
            if (node instanceof TextNode) {
                append(((TextNode) node).text());
            } else if (name.equals("li")) {
                newLine();
                append("* ");
            } else if (name.equals("br")) {
                text.append('\n');
            } else if (name.equals("td") || name.equals("th")) {
                append(" ");
            } else if (BLOCK_ELEMENTS.contains(name)) {
                newLine();
            }
        }

        @Override
        public void tail(Node node, int depth) {
            String name = node.nodeName();
            if (name.equals("a")) {
                String url = node.absUrl("href");
                if (url.isEmpty()) {
                    url = node.attr("href");
                }
                if (!url.isEmpty()) {
                    append(" <" + url + ">");
                }
            } else if (BLOCK_ELEMENTS.contains(name) || name.equals("li")) {
                newLine();
            }
        }

        private void append(String s) {
            // Collapse the blanks where one piece of text meets the next
            if (s.startsWith(" ") && (text.length() == 0 || Character.isWhitespace(text.charAt(text.length() - 1)))) {
                s = s.trim();
            }
            text.append(s);
        }

        private void newLine() {
            if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                text.append('\n');
            }
        }

        @Override
        public String toString() {
            return text.toString().trim();
        }
    }
}
