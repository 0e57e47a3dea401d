package com.syverix.dataplane.util.dashboard;

import com.syverix.dataplane.util.ApplicationMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base for one item in a dashboard column: it keeps its owning column, its errors, and the two
 * HTML strings produced when its Soy template is rendered.
 */
public abstract class DashboardElement {
    public static final String DASHBOARD_WEBRESOURCE_MODULE = "com.syverix.dataplane:builtInReportsCommonPdfDashboard";

    /**
     * Passed to getSoyTemplateData to choose which of the two data sets to return.
     */
    public enum TemplateData { INLINE, POST };

    private DashboardColumn parentColumn;
    private List<ApplicationMessage> errors;
    private String renderedHtml;
    private String renderedPostHtml;


    public DashboardElement(DashboardColumn parentColumn) {
        this.parentColumn = parentColumn;
        // Starts with an empty error list, so getErrors returns null only if setErrors was given
        // null.
        this.errors = new ArrayList<>();
    }

    public DashboardColumn getParentColumn() {
        return this.parentColumn;
    }

    public List<ApplicationMessage> getErrors() {
        return errors;
    }

    public void setErrors(List<ApplicationMessage> errors) {
        // Keeps the caller's list reference itself, so later changes to that list show up here.
        this.errors = errors;
    }

    public void setRenderedHtml(String html) {
        this.renderedHtml = html;
    }

    public String getRenderedHtml() {
        return this.renderedHtml;
    }

    public void setRenderedPostHtml(String postHtml) {
        this.renderedPostHtml = postHtml;
    }

    public String getRenderedPostHtml() {
        return this.renderedPostHtml;
    }


    // *** TO BE OVERRIDDEN BY SOY TEMPLATE SUBCLASSES ***

    /**
     * Return the fully-qualified module name of the javascript and CSS
     * resources required by the element.
     *
     * @return Resource module for the template
     */
    public abstract String getSoyTemplateModule();

    /**
     * Return the fully-qualified path to the Soy template used to render
     * the element.
     *
     * @return Path to a Soy template
     */
    public abstract String getSoyTemplatePath();

    /**
     * Return the data used to render the element's Soy template.
     *
     * @return Template data
     */
    public abstract Map<String, ?> getSoyTemplateData(TemplateData templateData);
}
