/*
 * Describes a configuration-only checkbox option whose choices come from a list of
 * OptionValueEntry providers and whose checked state is a list of provider keys. createOption asks
 * buildValues to turn each provider into a localized value and pairs those values with the stored
 * selected keys.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CheckboxConfigOption extends ReportConfigOptionType {
  private String optionKey;
  private I18nKey labelKey;
  private List<String> selectedValues;
  private I18nKey helpKey;
  private List<OptionValueEntry> valueProviders;
  
  public CheckboxConfigOption(String optionKey, I18nKey labelKey, OptionValueEntry valueProvider, boolean selected) {
    // Single-checkbox form: when selected is true, the one provider's key becomes the only
    // selected value; otherwise nothing is selected.
    this(optionKey, labelKey, Arrays.asList(valueProvider), selected ? Arrays.asList(valueProvider.getKey()) : Collections.<String>emptyList());
  }
  
  public CheckboxConfigOption(String optionKey, I18nKey labelKey, List<OptionValueEntry> valueProviders, List<String> selectedValues) {
    super(false);
    this.optionKey = optionKey;
    this.labelKey = labelKey;
    this.valueProviders = valueProviders;
    this.selectedValues = selectedValues;
    // No constructor takes a help key, so created options always get a null help key.
    helpKey = null;
  }
  
  @Override
  public String getOptionKey() {
    return optionKey;
  }
  @Override
  protected List<String> getDefaultValues(List<ReportConfigOptionValue> possibleValues, ReportConfigContext context) {
    return selectedValues;
  }
  @Override
  protected List<ReportConfigOptionValue> buildValues(ReportConfigContext context) {
    List<ReportConfigOptionValue> result = new ArrayList<ReportConfigOptionValue>();
    // Providers are converted in list order with the context's I18n resolver, so the option's
    // values keep the provider order.
    for(OptionValueEntry valueProvider : valueProviders)
      result.add(valueProvider.toValue(context.getI18nResolver()));
    return result;
  }
  @Override
  public ReportConfigOption createOption(ReportConfigContext context) { 
    List<ReportConfigOptionValue> possibleValues = buildValues(context);
    List<String> defaultValues = getDefaultValues(possibleValues, context);
    
    // Uses the shorter ReportConfigOption constructor with display order 10.
    return new ReportConfigOption(context.getReportConfig(), 
                              optionKey, 
                              possibleValues,  
                              defaultValues, 
                              10, 
                              labelKey, 
                              helpKey, 
                              "CheckboxOptionView", 
                              CONFIG_ONLY);
  }
}
