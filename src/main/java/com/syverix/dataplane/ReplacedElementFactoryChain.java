package com.syverix.dataplane;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xhtmlrenderer.extend.ReplacedElement;
import org.xhtmlrenderer.extend.ReplacedElementFactory;
import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.layout.LayoutContext;
import org.xhtmlrenderer.render.BlockBox;
import org.xhtmlrenderer.simple.extend.FormSubmissionListener;

/**
 * Chains several replaced element factories for the PDF export.
 *
 * Each box is offered to the factories in the order they were added; the first
 * replaced element created is used.
 */
public class ReplacedElementFactoryChain implements ReplacedElementFactory {

    private List<ReplacedElementFactory> factories = new ArrayList<ReplacedElementFactory>();

    /**
     * Adds a factory at the end of the chain.
     *
     * @param factory the factory to add
     */
    public void addFactory(ReplacedElementFactory factory) {
        factories.add(factory);
    }

    @Override
    public ReplacedElement createReplacedElement(LayoutContext context, BlockBox box, UserAgentCallback uac,
            int cssWidth, int cssHeight) {
        for (ReplacedElementFactory factory : factories) {
            ReplacedElement element = factory.createReplacedElement(context, box, uac, cssWidth, cssHeight);
            if (element != null) {
                return element;
            }
        }
        return null;
    }

    @Override
    public void reset() {
        for (ReplacedElementFactory factory : factories) {
            factory.reset();
        }
    }

    @Override
    public void remove(Element element) {
        for (ReplacedElementFactory factory : factories) {
            factory.remove(element);
        }
    }

    @Override
    public void setFormSubmissionListener(FormSubmissionListener listener) {
        for (ReplacedElementFactory factory : factories) {
            factory.setFormSubmissionListener(listener);
        }
    }
}
