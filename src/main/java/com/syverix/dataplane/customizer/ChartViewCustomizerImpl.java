/*
 * Holds every chart customization a Groovy script declares for one view and later merges them per
 * element. Builder methods such as series, category, lineAnnotation and boxAnnotation create a
 * customizer, append it to the list for its kind and return a builder that fills it in. The build
 * methods are later called with a concrete series, category label, axis key or annotation key.
 * Each one starts from a fresh customizer and applies every matching registered customizer in
 * registration order, so later declarations are applied after earlier ones. Annotations must be
 * complete after merging, or building fails.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.ChartSeries;
import com.syverix.dataplane.chart.ChartAxisKey;
import com.syverix.dataplane.customizer.api.ChartAxisCustomizerBuilder;
import com.syverix.dataplane.customizer.api.ChartCategoryCustomizerBuilder;
import com.syverix.dataplane.customizer.api.ChartOrderCustomizerBuilder;
import com.syverix.dataplane.customizer.api.ChartSeriesCustomizerBuilder;
import com.syverix.dataplane.customizer.api.ChartShapeAnnotationCustomizerBuilder;
import com.syverix.dataplane.customizer.api.ChartViewCustomizer;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.query.result.QueryResultSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;

@GroovySandboxAccessible
public class ChartViewCustomizerImpl extends ViewCustomizer implements ChartViewCustomizer {

    /**
     * Kept alongside the copy passed to the superclass so getMatrix can reach the report's render
     * customizer.
     */
    private CustomizerContext context;
    /**
     * Each list stays in registration order and only grows; the build methods read the lists and
     * never remove entries.
     */
    private List<ChartSeriesCustomizer> seriesCustomizers;
    private List<ChartCategoryCustomizer> categoryCustomizers;
    private List<ChartAxisCustomizer> axisCustomizers;
    private List<ChartLineAnnotationCustomizer> lineAnnotationCustomizers;
    private List<ChartBoxAnnotationCustomizer> boxAnnotationCustomizers;
    /**
     * The next value handed out by getAndIncrementAutoOrder, starting at 0.
     */
    private int autoOrder;

    public ChartViewCustomizerImpl(CustomizerContext context, QueryResultSet queryResultSet) {
        super(context, queryResultSet);
        this.context = context;
        seriesCustomizers = new ArrayList<ChartSeriesCustomizer>();
        categoryCustomizers = new ArrayList<ChartCategoryCustomizer>();
        axisCustomizers = new ArrayList<ChartAxisCustomizer>();
        lineAnnotationCustomizers = new ArrayList<ChartLineAnnotationCustomizer>();
        boxAnnotationCustomizers = new ArrayList<ChartBoxAnnotationCustomizer>();
        autoOrder = 0;
    }

    /**
     * Matching is left to each registered customizer, by exact names or by regex depending on
     * which factory created it. The result is built from the series label even when nothing
     * matches.
     */
    public ChartSeriesCustomizer buildSeriesCustomizer(ChartSeries series) {
        ChartSeriesCustomizer c = new ChartSeriesCustomizer(series.getLabel());
        for (ChartSeriesCustomizer x : seriesCustomizers) {
            if (x.matches(series)) {
                c.override(x);
            }
        }
        return c;
    }

    public ChartCategoryCustomizer buildCategoryCustomizer(String categoryLabel) {
        ChartCategoryCustomizer c = new ChartCategoryCustomizer(categoryLabel);
        for (ChartCategoryCustomizer x : categoryCustomizers) {
            if (x.matches(categoryLabel)) {
                c.override(x);
            }
        }
        return c;
    }

    /**
     * Axis customizers match by exact key equality. A key with no registrations yields a fresh
     * customizer built from the key alone.
     */
    public ChartAxisCustomizer buildAxisCustomizer(String axisKey) {
        ChartAxisCustomizer c = new ChartAxisCustomizer(axisKey);
        for (ChartAxisCustomizer x : axisCustomizers) {
            if (x.getKey().equals(axisKey)) {
                c.override(x);
            }
        }
        return c;
    }

    public ChartAxisCustomizer buildDomainAxisCustomizer() {
        return buildAxisCustomizer(ChartAxisKey.DOMAIN.toString());
    }

    public ChartAxisCustomizer buildRangeAxisCustomizer() {
        return buildAxisCustomizer(ChartAxisKey.RANGE.toString());
    }

    /**
     * Several declarations can share one key, e.g. two lineAnnotation("max") calls, one setting
     * from and one setting to. They are merged here, and only the merged result is checked with
     * isComplete, so each declaration on its own may be partial.
     */
    private ChartLineAnnotationCustomizer buildLineAnnotationCustomizer(String key) throws CustomizerException {
        ChartLineAnnotationCustomizer c = new ChartLineAnnotationCustomizer(key);
        for (ChartLineAnnotationCustomizer x : lineAnnotationCustomizers) {
            if (x.getKey().equals(key)) {
                c.override(x);
            }
        }

        // An incomplete merged annotation aborts the whole build, not just this annotation.
        if (!c.isComplete()) {
            throw new CustomizerException("Line annotation '" + key + "' is incomplete");
        }
        return c;
    }

    /**
     * Same merge and completeness check as the line variant, run against the box list.
     */
    private ChartBoxAnnotationCustomizer buildBoxAnnotationCustomizer(String key) throws CustomizerException {
        ChartBoxAnnotationCustomizer c = new ChartBoxAnnotationCustomizer(key);
        for (ChartBoxAnnotationCustomizer x : boxAnnotationCustomizers) {
            if (x.getKey().equals(key)) {
                c.override(x);
            }
        }

        if (!c.isComplete()) {
            throw new CustomizerException("Box annotation '" + key + "' is incomplete");
        }
        return c;
    }

    /**
     * Collapses duplicate keys through a HashSet so each key is built only once. The result
     * follows the set's iteration order, not registration order. No registrations give an empty
     * list.
     */
    public List<ChartLineAnnotationCustomizer> buildLineAnnotationCustomizers() throws CustomizerException {
        List<ChartLineAnnotationCustomizer> cl = new ArrayList<ChartLineAnnotationCustomizer>();
        Set<String> cs = new HashSet<String>();

        for (ChartElementCustomizer x : this.lineAnnotationCustomizers) {
            cs.add(x.getKey());
        }
        for (String x : cs) {
            cl.add(buildLineAnnotationCustomizer(x));
        }
        return cl;
    }

    public List<ChartBoxAnnotationCustomizer> buildBoxAnnotationCustomizers() throws CustomizerException {
        List<ChartBoxAnnotationCustomizer> cl = new ArrayList<ChartBoxAnnotationCustomizer>();
        Set<String> cs = new HashSet<String>();

        for (ChartElementCustomizer x : this.boxAnnotationCustomizers) {
            cs.add(x.getKey());
        }
        for (String x : cs) {
            cl.add(buildBoxAnnotationCustomizer(x));
        }
        return cl;
    }

    /**
     * Line annotations come before box annotations. The first incomplete annotation throws, and no
     * partial list is returned.
     */
    public List<ChartShapeAnnotationCustomizer> buildAnnotationCustomizers() throws CustomizerException {
        List<ChartShapeAnnotationCustomizer> cl = new ArrayList<ChartShapeAnnotationCustomizer>();
        cl.addAll(buildLineAnnotationCustomizers());
        cl.addAll(buildBoxAnnotationCustomizers());
        return cl;
    }

    // ------------------------------------------------------------------------
    // -- methods used internally when creating new customizers
    // ------------------------------------------------------------------------

    private ChartSeriesCustomizer createSeriesRegexCustomizer(String[] keys) {
        // Each series or category declaration gets its own entry, even when the same keys repeat,
        // and both entries are applied during the build.
        ChartSeriesCustomizer c = new ChartSeriesByRegexArrayCustomizer(keys);
        seriesCustomizers.add(c);
        return c;
    }

    private ChartSeriesCustomizer createSeriesCustomizer(String[] keys) {
        ChartSeriesCustomizer c = new ChartSeriesByArrayCustomizer(keys);
        seriesCustomizers.add(c);
        return c;
    }

    private ChartCategoryCustomizer createCategoryCustomizer(String key) {
        ChartCategoryCustomizer c = new ChartCategoryCustomizer(key);
        categoryCustomizers.add(c);
        return c;
    }

    private ChartCategoryCustomizer createCategoryRegexCustomizer(String key) {
        ChartCategoryCustomizer c = new ChartCategoryByRegexCustomizer(key);
        categoryCustomizers.add(c);
        return c;
    }

    /**
     * SneakyThrows lets CustomizerSyntaxException leave the method without being declared. Null,
     * empty and whitespace-only keys are all rejected.
     */
    @SneakyThrows
    public ChartAxisCustomizer createAxisCustomizer(String key) {
        if (StringUtils.isBlank(key)) {
            throw new CustomizerSyntaxException("Missing or empty axis key");
        }
        ChartAxisCustomizer c = new ChartAxisCustomizer(key);
        axisCustomizers.add(c);
        return c;
    }

    /**
     * Called from the annotation builder's constructor, so the key is validated as soon as the
     * script names the annotation.
     */
    @SneakyThrows
    public ChartLineAnnotationCustomizer createLineAnnotationCustomizer(String key) {
        if (StringUtils.isBlank(key)) {
            throw new CustomizerSyntaxException("Missing or empty line annotation key");
        }
        ChartLineAnnotationCustomizer c = new ChartLineAnnotationCustomizer(key);
        lineAnnotationCustomizers.add(c);
        return c;
    }

    @SneakyThrows
    public ChartBoxAnnotationCustomizer createBoxAnnotationCustomizer(String key) {
        if (StringUtils.isBlank(key)) {
            throw new CustomizerSyntaxException("Missing or empty box annotation key");
        }
        ChartBoxAnnotationCustomizer c = new ChartBoxAnnotationCustomizer(key);
        boxAnnotationCustomizers.add(c);
        return c;
    }

    // ------------------------------------------------------------------------
    // -- builder methods used directly in groovy code
    // ------------------------------------------------------------------------

    @Override
    public ChartAxisCustomizerBuilder axis(String key) {
        // Unlike series and category, nothing is registered here; the builder receives the view
        // itself together with the key.
        return new ChartAxisCustomizerBuilderImpl(this, key);
    }

    @Override
    public ChartSeriesCustomizerBuilder series(String... keys) {
        return new ChartSeriesCustomizerBuilderImpl(this, createSeriesCustomizer(keys));
    }

    @Override
    public ChartCategoryCustomizerBuilder category(String key) {
        return new ChartCategoryCustomizerBuilderImpl(this, createCategoryCustomizer(key));
    }

    @Override
    public ChartCategoryCustomizerBuilder categoryRegex(String key) {
        return new ChartCategoryCustomizerBuilderImpl(this, createCategoryRegexCustomizer(key));
    }

    @Override
    public ChartOrderCustomizerBuilder order(String ... keys) {
        // Likewise hands the raw keys to its builder without registering anything in this class.
        return new ChartOrderCustomizerBuilderImpl(this, keys);
    }

    @Override
    public ChartSeriesCustomizerBuilder seriesRegex(String... keys) {
        return new ChartSeriesCustomizerBuilderImpl(this, createSeriesRegexCustomizer(keys));
    }

    @Override
    public ChartShapeAnnotationCustomizerBuilder lineAnnotation(String key) {
        // true selects a line annotation; boxAnnotation passes false.
        return new ChartShapeAnnotationCustomizerBuilderImpl(this, key, true);
    }

    @Override
    public ChartShapeAnnotationCustomizerBuilder boxAnnotation(String key) {
        return new ChartShapeAnnotationCustomizerBuilderImpl(this, key, false);
    }

    @Override
    public void show(boolean visible) {
        // Inverts the flag, so show(false) hides the view.
        setHidden(!visible);
    }

    @Override
    public Matrix getMatrix() {
        // Reads the matrix from the report's render customizer through the shared context, not
        // from the query result given to the constructor.
        return context.getReportCustomizer().getRenderCustomizer().getMatrix();
    }

    /**
     * Post-increment, so successive calls return 0, 1, 2 and so on.
     */
    public int getAndIncrementAutoOrder() {
        return autoOrder++;
    }

    /**
     * A read-only view over the live list: categories registered later still appear in it, but
     * callers cannot add or remove entries.
     */
    public List<ChartCategoryCustomizer> getChartCategoryCustomizers() {
        return Collections.unmodifiableList(categoryCustomizers);
    }
}
