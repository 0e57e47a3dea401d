package com.syverix.dataplane;

import com.syverix.dataplane.report.data.ChartReportData;

import java.util.HashMap;
import java.util.Map;

/**
 * Chart Registry
 * <p>
 *     Keeps a map of named chart entries for later rendering.
 * </p>
 */
public class ChartRegistry {
    /**
     * One entry per name; registering an existing name replaces the earlier entry.
     */
    private Map<String, ChartEntry> charts = new HashMap<String, ChartEntry>();

    /**
     * Add a new chart entry to the registry
     *
     * @param chartName Key under which the chart is stored
     * @param scale Scaling factor
     * @param chartData Chart data to be added to the registry
     */
    public void register(String chartName, float scale, ChartReportData chartData) {
        Double aspectRatio = null;
        // A ratio is kept whenever either flag is set, so a variable-height chart always carries
        // one.
        if (chartData.isMaintainAspectRatio() || chartData.isPermitsVariableVerticalHeight()) {
            // Casting both sides avoids integer division: 800 by 300 gives 2.667, not 2. A height
            // of 0 gives Infinity, or NaN when the width is also 0.
            aspectRatio = (double)chartData.getImageWidth() / (double)chartData.getImageHeight();
        }
        charts.put(
                chartName,
                new ChartEntry(
                        chartData.getChart(),
                        scale,
                        chartData.isPermitsVariableVerticalHeight(),
                        aspectRatio
                )
        );
    }

    /**
     * Get a chart entry from the registry
     *
     * @param chartName Key of the chart entry
     * @return The ChartEntry stored under the given key, or null
     */
    public ChartEntry get(String chartName) {
        return charts.get(chartName);
    }
}
