/*
 * The two axis scale choices: linear or logarithmic.
 */
package com.syverix.dataplane.chart;

public enum ChartAxisScale {
    LINEAR,
    LOG,
}
