package com.syverix.dataplane;

import com.syverix.dataplane.chart.ChartDownloadManager;
import com.syverix.dataplane.chart.ChartElement;
import com.syverix.dataplane.chart.ChartException;
import com.syverix.dataplane.chart.ChartLineStyle;
import com.syverix.dataplane.chart.ChartShapeType;
import com.syverix.dataplane.chart.ChartUtil;
import com.syverix.dataplane.chart.jfreechart.charts.MultiplePiePlot2;
import com.syverix.dataplane.customizer.ChartBoxAnnotationCustomizer;
import com.syverix.dataplane.customizer.ChartLineAnnotationCustomizer;
import com.syverix.dataplane.customizer.ChartShapeAnnotationCustomizer;
import com.syverix.dataplane.customizer.ChartViewCustomizerImpl;
import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.query.QueryConfig;
import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.query.result.QueryResult;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.ReportRenderException;
import com.syverix.dataplane.report.data.ChartReportData;
import com.syverix.dataplane.report.data.ReportData;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.report.data.view.DataViewValuesType;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.CanceledByUserException;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnSortOrder;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;
import com.syverix.dataplane.util.TempFileType;
import com.opensymphony.util.TextUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.imagemap.ImageMapUtils;
import org.jfree.chart.plot.Plot;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines an individual chart data view information
 *
 */
public class ChartDataView extends DataView {

    private static final Logger log = LoggerFactory.getLogger(ChartDataView.class);

    /**
     * Shared by every view in the process so that image map names stay distinct when several
     * charts are on one page. It is read and incremented only through nextMapId.
     */
    private static int mapIdCounter = 0;
    private boolean stacked;
    private I18nKey titleKey;
    private I18nKey domainAxisKey;
    private String rangeColumnKey;
    private int width;
    private int height;
    private boolean compactHtml;
    private List<ChartElement> elements;
    private List<DataViewValuesType> valueTypes;
    private DataViewValuesType valueType;


    /**
     * Construct a chart view
     *
     * @param name       name of this chart view
     * @param labelKey        label key for this chart view
     * @param description description of this chart view
     * @param format     format for this chart view
     * @param formats    valid formats for this view
     * @param titleKey        domain axis label key
     * @param domainAxisKey   range axis label key
     * @param elements   chart elements to include in the chart
     * @param valueTypes the list of valid values types for this view
     * @param valueType  the value type for this view
     */
    public ChartDataView(String name, I18nKey labelKey, String description, DataViewFormat format,
                         List<DataViewFormat> formats, I18nKey titleKey, I18nKey domainAxisKey,
                         List<ChartElement> elements, List<DataViewValuesType> valueTypes, DataViewValuesType valueType) {
        // No stacking and no explicit range column. Width and height of 0 fall back at render time
        // to 710 by 450, and compactHtml is on.
        this(name, labelKey, description, format, formats, false, titleKey, domainAxisKey, null, 0, 0, true, elements, valueTypes, valueType);
    }


    /**
     * Construct a report view
     *
     * @param name       name of this view
     * @param labelKey        label key for this view
     * @param description description of this view
     * @param format     format for this view
     * @param formats    valid formats for this view
     * @param stacked    should rendered bars be stacked?
     * @param titleKey        domain axis label key
     * @param domainAxisKey   range axis label key
     * @param elements   chart elements to include
     */
    public ChartDataView(String name, I18nKey labelKey, String description, DataViewFormat format, List<DataViewFormat> formats,
                         boolean stacked, I18nKey titleKey, I18nKey domainAxisKey, List<ChartElement> elements) {
        // Value types are left null here, so getValueTypes and getValueType return null for views
        // built this way.
        this(name, labelKey, description, format, formats, stacked, titleKey, domainAxisKey, null, 0, 0, true, elements, null, null);
    }

    /**
     * Construct a report view with an explicit range axis column
     *
     * @param name           name of this view
     * @param labelKey            label key for this view
     * @param description    description of this view
     * @param format         format for this view
     * @param formats        valid formats for this view
     * @param stacked        should rendered bars be stacked?
     * @param titleKey            domain axis label key
     * @param domainAxisKey       range axis label key
     * @param rangeColumnKey key for the range axis
     * @param elements       chart elements to include
     */
    public ChartDataView(String name, I18nKey labelKey, String description, DataViewFormat format, List<DataViewFormat> formats,
                         boolean stacked, I18nKey titleKey, I18nKey domainAxisKey, String rangeColumnKey, List<ChartElement> elements) {
        this(name, labelKey, description, format, formats, stacked, titleKey, domainAxisKey, rangeColumnKey, 0, 0, true, elements, null, null);
    }


    /**
     * Construct a report view, which explicitly sets the width, height, and compactness
     *
     * @param name           name of this view
     * @param labelKey            label key for this view
     * @param description    description of this view
     * @param format         format for this view
     * @param formats        valid formats for this view
     * @param stacked        should rendered bars be stacked?
     * @param titleKey            domain axis label key
     * @param domainAxisKey       range axis label key
     * @param rangeColumnKey key for the range axis
     * @param width          width of chart
     * @param height         height of chart
     * @param compactHtml    whether an HTML chart without legend items is widened
     * @param elements       chart elements to include
     * @param valueTypes     the list of valid values types for this view
     * @param valueType      the value type for this view
     */
    public ChartDataView(String name, I18nKey labelKey, String description, DataViewFormat format, List<DataViewFormat> formats,
                         boolean stacked, I18nKey titleKey, I18nKey domainAxisKey, String rangeColumnKey, int width,
                         int height, boolean compactHtml, List<ChartElement> elements, List<DataViewValuesType> valueTypes,
                         DataViewValuesType valueType) {
        super(name, labelKey, description, format, formats);
        this.stacked = stacked;
        this.titleKey = titleKey;
        this.domainAxisKey = domainAxisKey;
        this.rangeColumnKey = rangeColumnKey;
        this.width = width;
        this.height = height;
        this.compactHtml = compactHtml;
        // The elements list is copied, so later changes to the caller's list do not reach this
        // view. A null list becomes empty, so hasElement always has a list to search. valueTypes,
        // by contrast, is kept as passed and may be null.
        this.elements = elements != null ? new ArrayList<ChartElement>(elements) : new ArrayList<ChartElement>();
        this.valueTypes = valueTypes;
        this.valueType = valueType;
    }


    /**
     * Synchronized because renders may run concurrently, so each call yields a different value: 0,
     * 1, 2 and so on.
     */
    private static synchronized int nextMapId() {
        return mapIdCounter++;
    }

    /**
     * Returns true if the specified chart element should be included in this view
     *
     * @param element the chart element to check for
     * @return true if the specified chart element should be included in this view, false if it should not be included
     */
    public boolean hasElement(ChartElement element) {
        return elements.contains(element);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SneakyThrows
    public ReportData render(QueryResult queryResult, ReportFormat reportFormat, DataViewFormat dataViewFormat,
                             ReportRenderState state) {
        Profiler.startSection("report", "ChartDataView:render");

        // NOTE: don't modify the data items in the method!
        Matrix matrix = queryResult.getMatrix();
        QueryConfig queryConfig = queryResult.getQueryConfig();
        List<QueryGrouping> queryGroupings = queryConfig.getGroupings();
        QueryTimePeriod timePeriod = queryConfig.getTimePeriod();

        // A null format argument means this view's own format is used. Only the local parameter is
        // replaced; the view's format is unchanged.
        if (dataViewFormat == null) // use the defined data view format by default, if none specified
            dataViewFormat = getFormat();

        // This local shadows the domainAxisKey field, which is read below as this.domainAxisKey.
        // Historical charts get no grouping-based key, so it stays null for them. When the
        // titleKey field is set it supplies the domain axis label, and the domainAxisKey field
        // supplies the range axis label. Otherwise both labels come from the column keys.
        String domainAxisKey = !dataViewFormat.isHistoricalChart() ? QueryGrouping.findFirstColumn(queryGroupings).getCanonicalName() : null;

        // An empty rangeColumnKey counts as unset and defers to the query config. If neither gives
        // a key, the value column of the first series column is used.
        String rangeAxisKey = rangeColumnKey != null && !rangeColumnKey.isEmpty() ? rangeColumnKey : queryConfig.getRangeAxisColumnKey();
        if (rangeAxisKey == null) {
            List<ColumnSpec> seriesColumns = state.getResultSet().getSeriesColumns();
            // With no key anywhere and no series columns there is nothing to plot, so render
            // returns null instead of report data.
            if (seriesColumns.size() == 0) {
                return null;
            }
            rangeAxisKey = seriesColumns.get(0).getValueColumn().getCanonicalName();
        }

        // verify the rangeAxisKey
        AppUtil.verifyArgument(rangeAxisKey != null || dataViewFormat == DataViewFormat.MAX_MIN_CHART, "Range axis column key must not be null");

        // i18n
        String domainAxisLabel = titleKey != null ? state.getText(titleKey) : state.getTextOrDefault(domainAxisKey);

        // i18n
        String rangeAxisLabel = this.domainAxisKey != null ? state.getText(this.domainAxisKey) : state.getI18nText(QueryColumn.toCanonicalName(rangeAxisKey), rangeAxisKey);

        // Allow the row limit to override the default width (used for lists), if it has been specified.
        int width = state.getRowLimit();
        // The row limit sets the width here and the column limit sets the height below, and a
        // limit of 0 means not given. For example, row limit 0 and view width 0 give 710, while
        // row limit 0 and view width 800 give 800.
        if (width == 0) {
            // Use the view width, if specified, else the default width of 710.
            width = this.width > 0 ? this.width : 710;
        }

        int height = state.getColumnLimit();
        if (height == 0) {
            height = this.height > 0 ? this.height : 450;
        }
        // The floor of 250 is applied after the defaults, for every format except PDF. For
        // example, column limit 0 and view height 200 give 250 for HTML but 200 for PDF.
        if (height < 250 && reportFormat != ReportFormat.PDF) {
            height = 250;
        }

        // The title comes from the label key via getChartTitleKey, not from titleKey.
        String title = state.getText(getChartTitleKey());

        ItemList seriesGroups = buildSeriesGroups(queryResult, dataViewFormat, rangeAxisKey, state, reportFormat);
        log.debug("Creating chart");
        Profiler.startSection("report", "ChartDataView:render:chartConstructor");

        // Every format in DataViewFormat that can reach render needs a case here. A format outside
        // these cases is passed to invalidArgument.
        ChartStyler chartConstructor = null;
        switch (dataViewFormat) {
            case MAX_MIN_CHART:
                chartConstructor = new IntervalXYChart(seriesGroups, dataViewFormat, timePeriod,
                        title, domainAxisLabel, rangeAxisLabel, elements, width, height, reportFormat, state);
                break;
            case COLUMN_CHART:
            case RELATIVE_COLUMN_CHART:
            case NON_STACKED_COLUMN_CHART:
                chartConstructor = new CenteredTickTimeChart(seriesGroups, dataViewFormat, timePeriod, title,
                        domainAxisLabel, rangeAxisLabel, elements, width, height, reportFormat, state);
                break;
            case AREA_CHART:
                chartConstructor = new ForwardOrderXyChart(seriesGroups, dataViewFormat, timePeriod, title, domainAxisLabel,
                        rangeAxisLabel, elements, width, height, reportFormat, state);
                break;
            case LINE_CHART:
            case LINE_DIFFERENCE_CHART:
                chartConstructor = new ReportHistoricalChart(seriesGroups, dataViewFormat, timePeriod, title,
                        domainAxisLabel, rangeAxisLabel, elements, width, height, reportFormat, state);
                break;
            case BAR_CHART:
            case VERTICAL_BAR_CHART:
            case RELATIVE_BAR_CHART:
            case VERTICAL_RELATIVE_BAR_CHART:
            case NON_STACKED_BAR_CHART:
            case VERTICAL_NON_STACKED_BAR_CHART:
                chartConstructor = new HorizontalBarChart (seriesGroups, dataViewFormat, title, domainAxisLabel,
                        rangeAxisLabel, elements, width, height, reportFormat, state);
                break;
            case PIE_CHART:
                chartConstructor = new PieChart(seriesGroups, dataViewFormat, title, elements, width, height, reportFormat, state);
                break;
            case MULTI_PIE_CHART:
                chartConstructor = new MultiplePieChart(seriesGroups, dataViewFormat, title, elements, width, height, reportFormat, state);
                break;
            default:
                AppUtil.invalidArgument("Unhandled DataViewFormat: " + dataViewFormat);
                break;
        }
        // Chart and argument errors become ReportRenderException. A user cancel instead yields an
        // empty ChartReportData, so a cancelled render is not reported as an error.
        try {
            chartConstructor.render();
        } catch (ChartException e) {
            throw new ReportRenderException("Chart exception: " + e, e);
        } catch (IllegalArgumentException e) {
            log.error(e.getMessage() + ":" + AppUtil.getPrintableStackTrace(e));
            throw new ReportRenderException("Illegal argument: " + e, e);
        } catch (CanceledByUserException e) {
            log.debug("User requested cancel, so returning empty ChartReportData");
            return new ChartReportData();
        }
        Profiler.endSection("report", "ChartDataView:render:chartConstructor");

        // These defaults hold when the styler reports no columns, or when its first index lies
        // outside the matrix.
        DataColumnSortOrder sortOrder = DataColumnSortOrder.ASCENDING;
        DataColumnType sortType = DataColumnType.TEXT;

        // use the type and default sort order of the first series column for the legend
        List<Integer> columnIndexes = chartConstructor.getColumnIndexes();
        if (columnIndexes.size() > 0) {
            int columnIndex = columnIndexes.get(0);
            // The styler's index refers to the matrix, which may have fewer columns, so it is
            // bounds-checked before use.
            if (matrix.columnCount() > columnIndex) {
                DataColumn column = matrix.getColumnByIndex(columnIndex);
                sortType = column.getType();
                sortOrder = column.getDefaultSortOrder();
            }
        }

        ChartReportData reportData = buildReportData(chartConstructor, reportFormat, dataViewFormat, state, sortType,
                sortOrder);
        Profiler.endSection("report", "ChartDataView:render");
        return reportData;
    }

    /**
     * @return the chart title key
     */
    public I18nKey getChartTitleKey() {
        return getLabelKey();
    }


    /*
     * Using the matrix and a QueryConfig, populate chart series data structures.
     */

    private ItemList buildSeriesGroups(QueryResult queryResult, DataViewFormat dataViewFormat, String rangeAxisKey,
                                       ReportRenderState state, ReportFormat reportFormat) {
        // Builds one ChartReportView per series format. If none of them holds a series, a single
        // series is built from the range axis column and the grouping columns and attached to the
        // first view.
        List<DataColumn> columns = queryResult.getResultColumns();
        List<String> canonicalNames = DataColumn.getCanonicalNames(columns);

        Matrix matrix = queryResult.getMatrix();

        QueryResultSet resultSet = state.getResultSet();

        List<DataColumn> seriesSegmentColumns = resultSet.getSeriesSegmentColumns();
        List<ChartReportView> groups = new ArrayList<ChartReportView>();

        // serieses counts series across all groups, so the fallback below runs only when every
        // group is empty.
        List<DataViewFormat> seriesFormats = ChartReportView.getSeriesFormats(resultSet, state, dataViewFormat);
        int serieses = 0;
        for (DataViewFormat format : seriesFormats) {
            List<ChartReportView.SeriesDefinition> series = ChartReportView.buildSeries(resultSet, state, format, dataViewFormat);

            ChartReportView group = new ChartReportView(getName(), resultSet.getPrimaryQueryResult().getMatrix(),
                    series, format, true, false, state, reportFormat,
                    resultSet.getReportDescriptor().getMaxCategories(), resultSet.getReportDescriptor().isDisplayValues());
            groups.add(group);
            serieses += group.getSeries().size();
        }

        if (serieses == 0) {

            // Assumes getSeriesFormats returned at least one format; the built series goes to the
            // first group.
            ChartReportView oneAndOnly = groups.get(0);

            // construct a new series definition
            Integer seriesColumnIndex = canonicalNames.indexOf(DataColumn.toCanonicalName(rangeAxisKey));

            // Stays null when no result column has type ISSUE_COUNT.
            Integer countColumnIndex = null;
            // locate the first issue count column only
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).getType() == DataColumnType.ISSUE_COUNT) {
                    countColumnIndex = i;
                    break;
                }
            }

            // new column indexes (which are indices into the columns of the matrix)
            // QueryResult has access to the query groupings from the query config
            List<QueryGrouping> groupings = queryResult.getQueryConfig().getGroupings();

            // the series segment columns, if any, replace the primary grouping columns
            List<DataColumn> groupingColumns = new ArrayList<DataColumn>(QueryGrouping.getPrimaryColumns(groupings));
            // The result set's segment list is used as is, not copied, and is only read here.
            if (seriesSegmentColumns.size() > 0) {
                groupingColumns = seriesSegmentColumns;
            }

            // Every grouping column must be present in the results, or verifyIndex rejects it. The
            // indexes keep the grouping order.
            List<Integer> groupingColumnIndexes = new ArrayList<Integer>(groupingColumns.size());
            for (DataColumn column : groupingColumns) {
                int ndx = canonicalNames.indexOf(column.getCanonicalName());
                AppUtil.verifyIndex(ndx >= 0, "Grouping column '" + column.getCanonicalName() + "' not found in results");
                groupingColumnIndexes.add(ndx);
            }

            // Consider a historical report. If there are three columns (Priority, Component, Status) then all columns are treated as segment columns.
            // For a non-historical report, the first column is the label, and the subsequent columns are segment columns.
            List<Integer> segments = new ArrayList<Integer>();
            Integer labelColumnIndex = null;
            if (queryResult.isHistorical()) {
                segments.addAll(groupingColumnIndexes);
            } else {
                // For a non-historical report, grouping indexes [2, 5, 7] give label column 2 and
                // segments [5, 7]. A single index [2] gives label column 2 and no segments.
                AppUtil.verifyArgument(groupingColumnIndexes.size() > 0, "at least one groupingColumnIndex is required for non-historical reports");
                labelColumnIndex = groupingColumnIndexes.get(0);
                int size = groupingColumnIndexes.size();
                // addAll copies the subList view into segments, so segments does not alias the
                // grouping index list.
                segments.addAll((size > 1) ? groupingColumnIndexes.subList(1, size) :
                        new ArrayList<Integer>());
            }
            // The series name argument is null for this built series.
            oneAndOnly.addSeries(new ChartReportView.SeriesDefinition(null, seriesColumnIndex, countColumnIndex, labelColumnIndex, segments));
        }
        // only groups whose series are all issue counts keep the legend visible
        for (ChartReportView group : groups) {
            for (ChartReportView.SeriesDefinition series : group.getSeries()) {
                // A group with no series keeps its legend setting as it was. One non-count series
                // is enough to hide the legend.
                if (matrix.getColumnByIndex(series.getSeriesColumnIndex()).getType() != DataColumnType.ISSUE_COUNT) {
                    group.setLegendVisible(false);
                    break;
                }
            }
        }
        List<ReportDataView> result = new ArrayList<ReportDataView>();
        result.addAll(groups);
        return new ItemList(result);
    }

    /**
     * Every legend item's series key must be a ChartSeries. Legend data is offered only for
     * stylers that support drilldown, and then only for two or more items, or for a single item
     * whose series has names.
     */
    private static boolean shouldShowLegend(LegendItemCollection legendItems, ChartStyler styler) {
        if (!styler.isDrilldownSupported()) {
            return false;
        }
        if (legendItems.getItemCount() > 0) {
            if (legendItems.getItemCount() > 1) {
                return true;
            }

            ChartSeries series = (ChartSeries) legendItems.get(0).getSeriesKey();
            if (series.hasNames()) {
                return true;
            }
        }
        return false;
    }


    /*
     * Spools out the image, image map, etc.
     */

    @SneakyThrows
    private ChartReportData buildReportData(ChartStyler chartConstructor, ReportFormat reportFormat,
                                            DataViewFormat dataViewFormat, ReportRenderState state, DataColumnType seriesTotalType,
                                            DataColumnSortOrder seriesTotalOrder) {
        Profiler.startSection("report", "ChartDataView:createChartReportData");

        // Checked before any rendering work, so a cancelled report does no further work here.
        if (state.getDisplayOptions().isCanceled()) {
            log.debug("User requested cancel, so returning empty ChartReportData");
            return new ChartReportData();
        }

        try {
            ChartReportData reportData = new ChartReportData();

            ChartViewCustomizerImpl viewCustomizer = state.getRenderCustomizer().getChartViewCustomizer(getName());
            Locale userLocale = state.getCurrentUserLocale();
            Plot plot = chartConstructor.getChart().getPlot();

            // Width and height start from the size the styler rendered at. Width may still change
            // below, and every step after that uses the final values.
            Dimension renderedSize = chartConstructor.getSize();
            int width = renderedSize.width;
            int height = renderedSize.height;

            // always provide the legend sort order
            reportData.setSeriesLegendSortOrder(seriesTotalOrder);
            reportData.setSeriesLegendSortType(seriesTotalType);

            // the chart has been rendered, so read the legend items from the plot
            LegendItemCollection legendItems = plot.getLegendItems();

            boolean groupLegend = false;
            log.debug("Assembling legend data");
            // When the LEGEND element is part of this view, no separate legend data is assembled
            // and the width is never widened.
            if (!hasElement(ChartElement.LEGEND)) {
                if (shouldShowLegend(legendItems, chartConstructor)) {
                    groupLegend = true;
                    for (Iterator iterator = legendItems.iterator(); iterator.hasNext();) {
                        LegendItem legendItem = (LegendItem) iterator.next();
                        ChartSeries series = (ChartSeries) legendItem.getSeriesKey();
                        String description = series.getDescription();
                        // One non-empty description is enough to mark the whole series legend as
                        // having icons.
                        if (!StringUtils.isEmpty(description)) {
                            reportData.setSeriesLegendHasIcons(true);
                        }
                        reportData.addSeriesLegendItem(series.getLabel(), series.getKey(), series.getSortKey(),
                                series.getSortValue(), series.getSortWeight(), (Color) legendItem.getFillPaint(),
                                description, "");
                    }
                    reportData.sortSeriesLegend(userLocale);
                }

                // Annotations are listed only for formats that support each kind. Any annotation
                // marks the legend as present, even when no series legend was built.
                if (viewCustomizer != null) {
                    try {
                        List<ChartShapeAnnotationCustomizer> allShapeAnnotations = new ArrayList<ChartShapeAnnotationCustomizer>();
                        if (dataViewFormat.supportsLineAnnotations()) {
                            allShapeAnnotations.addAll(viewCustomizer.buildLineAnnotationCustomizers());
                        }
                        if (dataViewFormat.supportsBoxAnnotations()) {
                            allShapeAnnotations.addAll(viewCustomizer.buildBoxAnnotationCustomizers());
                        }

                        if (allShapeAnnotations.size() > 0) {
                            groupLegend = true;
                            for (ChartShapeAnnotationCustomizer customizer : allShapeAnnotations) {
                                // The HTML-encoded name serves as key, label and sort key alike. A
                                // missing sort weight counts as 0, and a missing color or line
                                // style falls back to the default annotation color or SOLID. A
                                // customizer that is neither a line nor a box gets a null shape
                                // type.
                                String key = TextUtils.htmlEncode(customizer.getName());
                                String label = key;

                                Color color = customizer.getColor() != null ? customizer.getColor() : ChartUtil.getDefaultAnnotationColor();

                                reportData.addAnnotationsLegendItem(key, label, key, customizer.getSortWeight() != null ? customizer.getSortWeight().longValue() : 0L,
                                        customizer instanceof ChartLineAnnotationCustomizer ? ChartShapeType.LINE
                                                : customizer instanceof ChartBoxAnnotationCustomizer ? ChartShapeType.BOX : null,
                                        color, customizer.getLineStyle() != null ? customizer.getLineStyle() : ChartLineStyle.SOLID);
                            }
                            reportData.sortAnnotationsLegend(userLocale);
                        }
                    } catch (CustomizerException e) {
                        throw new ReportRenderException(e.getMessage());
                    }
                }
                // Widening to 920 needs all three: no legend data of either kind, HTML output, and
                // compactHtml set. The shorter constructors set compactHtml.
                if (!groupLegend) {
                    // Avoid having extra space on the chart when there are no legend items
                    if (reportFormat == ReportFormat.HTML && compactHtml)
                        width = 920;
                }
            }
            // Filled by the SVG or PNG render below. The image map is read from it afterwards, so
            // it must be passed to the render that runs before getImageMap.
            ChartRenderingInfo renderingInfo = createRenderingInfo();
            reportData.setMaintainAspectRatio(dataViewFormat.maintainAspectRatio());
            reportData.setRenderAsVector(state.isExported());
            reportData.setImageWidth(width);
            reportData.setImageHeight(height);
            reportData.setPermitsVariableVerticalHeight(dataViewFormat.permitsVariableVerticalHeight());

            // Must follow the width adjustment above, so the pies are sized to the dimensions the
            // image is actually rendered at.
            if (plot instanceof MultiplePiePlot2) { // tell the plot to size the pies now
                ((MultiplePiePlot2) plot).sizePies(width, height);
            }
            if (state.isExported()) {
                log.debug("Begin rendering chart to vector");
                Profiler.startSection("report", "ChartDataView:renderVector");
                // PDF keeps the chart object itself, while other exported formats get SVG text.
                if (reportFormat == ReportFormat.PDF) {
                    reportData.setChart(chartConstructor.getChart());
                } else {
                    String svg = ChartExporter.renderSvg(chartConstructor.getChart(), width, height, renderingInfo, state.hasDrilldown());
                    // Adds a viewBox matching the render size and turns off aspect preservation,
                    // so the SVG stretches to its container. For 710 by 450 this gives viewBox="0
                    // 0 710 450". String.replace changes every occurrence of "<svg", not only the
                    // first.
                    svg = svg.replace("<svg", "<svg preserveAspectRatio=\"none\" viewBox=\"0 0 " + width + " " + height + "\"");
                    reportData.setSvgElement(svg);
                }
                Profiler.endSection("report", "ChartDataView:renderVector");
                log.debug("Done rendering chart to vector");
            } else {
                log.debug("Begin rasterizing report chart");
                Profiler.startSection("report", "ChartDataView:rasterize");
                // The PNG goes to a temporary file registered for deletion, and the page refers to
                // it by URL.
                File chartFile = state.getTempFileManager().createAndRegisterTempFileForDeletion(state.getSession(),
                        state.isCompact(), TempFileType.CHART, "public-arsenale-dataplane-", ".png");
                // The stream is closed in finally, so the file handle is released even when
                // writing fails.
                if (state.getScale() > 1.0) {
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(chartFile));
                    try {
                        ChartExporter.writePng(out, chartConstructor.getChart(), width, height, 2, 2, renderingInfo);
                    } finally {
                        out.close();
                    }
                } else {
                    ChartUtils.saveChartAsPNG(chartFile, chartConstructor.getChart(), width, height, renderingInfo);
                }
                String chartFileName = ChartDownloadManager.getUrlForChartFilename(chartFile.getName());

                String uriPrefix = state.getRelativeUri(chartFileName);
                String absoluteUriPrefix = state.getAbsoluteUri(chartFileName);
                Profiler.endSection("report", "ChartDataView:rasterize");
                log.debug("Done rasterizing report chart");
                // Each raster chart gets its own map name from the shared counter, so two charts
                // on one page never share an image map.
                String mapName = "chartMap" + nextMapId();
                final String imageMap = ImageMapUtils.getImageMap(mapName, renderingInfo, new DataDescTooltipFragmentGenerator(),
                        new DataIdUrlFragmentGenerator());
                reportData.setImage(uriPrefix, absoluteUriPrefix, mapName, imageMap);
            }
            Profiler.endSection("report", "ChartDataView:createChartReportData");
            return reportData;
        } catch (IOException e) {
            throw new ReportRenderException("Could not write chart: " + e, e);
        }
    }

    /**
     * A StandardEntityCollection lets rendering record the chart entities that the image map is
     * built from.
     */
    public static ChartRenderingInfo createRenderingInfo() {
        return new ChartRenderingInfo(new StandardEntityCollection());
    }

    /**
     * @return the list of valid values types for this view
     */
    public List<DataViewValuesType> getValueTypes() {
        return valueTypes;
    }

    /**
     * @return the value type for this view
     */
    public DataViewValuesType getValueType() {
        return valueType;
    }

}
