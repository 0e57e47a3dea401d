/*
 * Gives customizer scripts read and write access to a report's request parameters and lets them
 * look up column labels in its layout. Parameters and layout are supplied through the two setters
 * before use. Apart from getAllConfigOptions, which falls back to an empty map, the methods
 * dereference them without a null check.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.ReportLayout;
import com.syverix.dataplane.ReportParameters;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.report.InvalidReportRequestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@GroovySandboxAccessible
public class QueryCustomizer {
    private CustomizerContext customizerContext;
    private ReportParameters reportGeneratorParameters;
    private ReportLayout reportLayout;

    public QueryCustomizer(CustomizerContext customizerContext) {
        this.customizerContext = customizerContext;
    }

    public void setReportGeneratorParameters(ReportParameters reportGeneratorParameters) {
        this.reportGeneratorParameters = reportGeneratorParameters;
    }

    public void setReportGeneratorContext(ReportLayout reportLayout) {
        this.reportLayout = reportLayout;
    }

    public Map<String, List<String>> getAllConfigOptions() {
        if (reportGeneratorParameters != null) {
            return reportGeneratorParameters.getValueMap();
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Needs setReportGeneratorContext to have been called first.
     */
    public String getViewByName(String viewName) {
        return reportLayout.getColumnLabel(viewName);
    }

    /**
     * A call with exactly one String value binds to the single-value overload below instead,
     * because Java prefers a match without varargs.
     */
    public void setConfigOption(String optionKey, String... optionValues) throws CustomizerSyntaxException {
        setConfigOption(optionKey, Arrays.asList(optionValues));
    }

    public void setConfigOption(String optionKey, List<String> optionValues) throws CustomizerSyntaxException {
        List<String> localList = new ArrayList<String>();
        // Elements are read as Object because a caller such as a Groovy script can pass a list
        // holding non-Strings despite the declared type. Nulls are dropped, so ["a", null, "b"]
        // stores ["a", "b"].
        for (Object optionValue : optionValues) {
            if (optionValue != null) {
                if (!(optionValue instanceof String)) {
                    throw new CustomizerSyntaxException("Element in array passed to setConfigOption(\"" + optionKey + "\") must be a String but was of type " + (optionValue.getClass().toString()) + ": " + optionValue);
                }

                localList.add((String) optionValue);
            }

        }

        reportGeneratorParameters.setValues(optionKey, localList);
    }

    public void setConfigOption(String optionKey, String optionValue) {
        // Unlike the list form, a null value is kept here as a one-element list holding null.
        reportGeneratorParameters.setValues(optionKey, Collections.singletonList(optionValue));
    }

    public List<String> getConfigOption(String optionKey) {
        return reportGeneratorParameters.getValues(optionKey);
    }

    public String getSingleConfigOption(String optionKey) {
        // When getSingleValue throws InvalidReportRequestException, the option is returned as null
        // instead of failing the script.
        try {
            return reportGeneratorParameters.getSingleValue(optionKey);
        } catch (InvalidReportRequestException e) {
            return null;
        }
    }
}
