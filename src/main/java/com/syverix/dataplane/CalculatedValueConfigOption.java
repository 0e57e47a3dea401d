/*
 * Defines a configuration-only option for one calculated value, identified by its option key and
 * labelled through a label key. The calculated value's type and script are stored at construction
 * as extra parameters. They are attached to every option createOption builds, and each such option
 * is placed in the calculatedValuesContainer control group.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOption;

import java.util.HashMap;
import java.util.Map;

public class CalculatedValueConfigOption extends ReportConfigOptionType {
  private String optionKey;
  private String labelKey;
  private Map<String,Object> extraParameters;
  
  public CalculatedValueConfigOption(String optionKey, String labelKey, String cvType, String cvScript) {
    super(false);
    this.optionKey = optionKey;
    this.labelKey = labelKey;
    // One map is built per instance, and that same map is handed to each created option through
    // setExtraParameters.
    extraParameters = new HashMap<String,Object>();
    extraParameters.put("cvType", cvType);
    extraParameters.put("cvScript", cvScript);
  }
  
  @Override
  public String getOptionKey() {
    return optionKey;
  }

  @Override
  public ReportConfigOption createOption(ReportConfigContext context) {
    boolean readOnly = context.isReadOnly();
    
    // Possible and default values are null; the label key is wrapped as a one-element list, and
    // the view name selects CalculatedValueOptionView.
    ReportConfigOption result = new ReportConfigOption(context.getReportConfig(), optionKey, 
                              null,  
                              null, 
                              ReportValueFormatter.singletonList(labelKey), 
                              10, 
                              null, 
                              null,  
                              "CalculatedValueOptionView", 
                              CONFIG_ONLY, 
                              null,
                              readOnly,
                              false,
                              null,
                              null);
    result.setExtraParameters(extraParameters);
    result.setControlGroup("calculatedValuesContainer");
    
    if(!readOnly) result.setStaticParameter("tooltip", context.getI18nResolver().getText("com.syverix.dataplane.error.noPermissionToEditCalculatedValue"));      
    
    return result;
  }
}
