/*
 * Builds the configuration-only option that holds a report's list of calculated values, under the
 * fixed key calculatedValuesList. Its defaults are the list given at construction, not anything
 * derived from the possible values. The created option also carries two localized help texts, one
 * of which embeds a versioned user-guide address.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.I18nKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalculatedValuesListConfigOption extends ReportConfigOptionType {
  private List<String> values;
  
  public CalculatedValuesListConfigOption() {
    this(null);
  }
  
  public CalculatedValuesListConfigOption(List<String> values) {
    super(false);
    // The no-argument constructor passes null here, which yields an empty default list.
    this.values = (values != null ? values : new ArrayList<String>());
  }
  
  @Override
  public String getOptionKey() {
    return "calculatedValuesList";
  }
  
  @Override
  protected List<String> getDefaultValues(List<ReportConfigOptionValue> possibleValues, ReportConfigContext context) {
    // Ignores both arguments, so the defaults are the same whatever buildValues produced.
    return values;
  }
  
  @Override
  public ReportConfigOption createOption(ReportConfigContext context) { 
    
    List<ReportConfigOptionValue> possibleValues = buildValues(context);
    boolean readOnly = context.isReadOnly();
    
    ReportConfigOption result = new ReportConfigOption(context.getReportConfig(), 
                              getOptionKey(), 
                              possibleValues,  
                              getDefaultValues(possibleValues, context), 
                              0, 
                              new I18nKey("com.syverix.dataplane.configoption.calculatedValues"), 
                              CommonI18nKeys.blankKey, 
                              "CalculatedValuesListView", 
                              CONFIG_ONLY, 
                              null,
                              readOnly,
                              false,
                              null,
                              null);
    
    String calculatedValuesInfoLink = AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-user-guide-calculated-values");
    result.setStaticParameter("helpToggle",context.getI18nResolver().getText("com.syverix.dataplane.configoption.calculatedValues.helpToggle"));
    // The link is passed as the message argument, so the helpInfo text comes out with the guide
    // address filled in.
    result.setStaticParameter("helpInfo",context.getI18nResolver().getText("com.syverix.dataplane.configoption.calculatedValues.helpInfo", new Serializable[]{calculatedValuesInfoLink}));  
    
    return result;
  }
}
