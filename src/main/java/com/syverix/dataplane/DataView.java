package com.syverix.dataplane;

import com.syverix.dataplane.query.result.QueryResult;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.data.ReportData;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base class for data views
 *
 */
public abstract class DataView {
    private String name;
    private I18nKey labelKey;
    private String description;
    private DataViewFormat format;
    private List<DataViewFormat> formats;

    /**
     * Construct a new data view
     *
     * @param name        name of this view
     * @param labelKey         label key for this view
     * @param description description of this view
     * @param format      format for this view
     * @param formats     valid formats for this view
     */
    protected DataView(String name, I18nKey labelKey, String description, DataViewFormat format,
                       List<DataViewFormat> formats) {
        this.name = name;
        this.labelKey = labelKey;
        this.description = description;
        this.format = format;
        // The formats list is copied, so the caller can change its list afterwards without
        // affecting the view. A null list becomes empty.
        this.formats = formats != null ? new ArrayList<DataViewFormat>(formats) : new ArrayList<DataViewFormat>();
    }

    /**
     * Construct a new data view
     *
     * @param name        name of this view
     * @param labelKey         label key for this view
     * @param description description of this view
     * @param format      format for this view
     */
    public DataView(String name, I18nKey labelKey, String description, DataViewFormat format) {
        // The single format becomes the only valid format. The copy made by the other constructor
        // leaves the list modifiable.
        this(name, labelKey, description, format, Arrays.asList(format));
    }

    /**
     * @return the name of this view
     */
    public String getName() {
        return name;
    }

    /**
     * @return the label key of this view
     */
    public I18nKey getLabelKey() {
        return labelKey;
    }

    /**
     * @return the description of this view
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the format of this view
     */
    public DataViewFormat getFormat() {
        return format;
    }

    /**
     * Set the format of this view.
     *
     * @param format the format for this view
     */
    public void setFormat(DataViewFormat format) {
        this.format = format;
    }

    /**
     * @return the valid formats for this view
     */
    public List<DataViewFormat> getFormats() {
        // Returns a copy, so callers cannot change the view's list through it.
        return new ArrayList<DataViewFormat>(formats);
    }

    /**
     * Set the valid formats for this view
     *
     * @param formats the valid formats for this view
     */
    public void setFormats(List<DataViewFormat> formats) {
        // Stores the list as passed, not a copy, so later changes by the caller show through
        // getFormats.
        this.formats = formats;
    }

    /**
     * @return true if this view is enabled
     */
    public boolean isEnabled() {
        // Always true here; a subclass can override it to disable a view.
        return true;
    }

    /**
     * Render this view using the reportFormat, viewFormat, and render state specified
     *
     * @param queryResult  result to render
     * @param reportFormat the report format to render
     * @param viewFormat   the view format to render
     * @param state        the render state
     * @return the rendered report data
     */
    public abstract ReportData render(QueryResult queryResult, ReportFormat reportFormat, DataViewFormat viewFormat,
                                      ReportRenderState state);

    /**
     * Returns the same key as getLabelKey.
     */
    public I18nKey getDisplayKey() {
        return labelKey;
    }
}
