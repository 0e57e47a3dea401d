/*
 * Empty common base type for the per-format export settings that ExportCustomizerImpl holds.
 */
package com.syverix.dataplane.customizer;

public abstract class ExportFormatCustomizer {
}
