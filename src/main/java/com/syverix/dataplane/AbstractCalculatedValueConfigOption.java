/*
 * Supplies calculated-value handling for option types whose values may be calculated-value keys.
 * The value types given by a subclass pick which option maps in the context the two builders read.
 * Each map entry becomes a custom-field grouping or current view, and a shared placeholder is
 * returned when there are none. containsValue accepts any calculated-value key, and
 * validateOptions then requires each such key among the defaults to name an option in the same
 * list.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.customfield.QueryCustomFieldUtil;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValueType;
import com.syverix.dataplane.report.config.spec.DeferredSpecValidateException;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractCalculatedValueConfigOption extends ReportConfigOptionType {
  private List<ReportConfigOptionValueType> valueTypes;
  
  public AbstractCalculatedValueConfigOption(Boolean controlValue, List<ReportConfigOptionValueType> valueTypes) {
    super(controlValue);
    // A null list becomes empty, so the builders then return only the placeholder.
    this.valueTypes = (valueTypes != null ? valueTypes : new ArrayList<ReportConfigOptionValueType>());
  }
  
  public List<ReportConfigOptionValueType> getValueTypes() {
    return valueTypes;
  }
  
  @Override
  public boolean containsValue(ReportConfigContext context, String value, Set<String> errors) {
    // A calculated-value key is accepted without calling super, so super adds nothing to errors
    // for it.
    return (ReportParameters.isCalculatedValueKey(value) || super.containsValue(context, value, errors));
  }
  
  /**
   * Static, so every instance hands out the same placeholder objects.
   */
  private static String dummyKey = "dummyCV";
  private static I18nKey dummyLabel = new I18nKey("Dummy Calculated Value");
  private static QueryGrouping dummyGrouping = new QueryGrouping(dummyKey, dummyLabel, new QueryColumn[]{}, null, null, ViewType.CALCULATED);
  private static QueryView dummyView = new QueryView(dummyKey, dummyLabel, new QueryColumn[]{}, null, ViewType.CALCULATED, QueryView.Flag.REQUIRED_HIDDEN);
  
  protected List<QueryGrouping> buildCustomFieldGroupings(ReportConfigContext context) {
    List<QueryGrouping> result = new ArrayList<QueryGrouping>();
    
    for(ReportConfigOptionValueType valueType : getValueTypes()) {
      for(Map.Entry<String,String> entry : context.getOptionMap(valueType).entrySet()) {
        result.add(QueryCustomFieldUtil.buildGrouping(entry.getKey(), entry.getValue(), valueType.getDataType()));
      }
    }
    
    // Keeps the result non-empty: with no configured entries the caller gets the one placeholder
    // grouping.
    if(result.isEmpty()) result.add(dummyGrouping);
    
    return result;
  }
  
  protected List<QueryView> buildCustomFieldViews(ReportConfigContext context) {
    List<QueryView> result = new ArrayList<QueryView>();
    
    for(ReportConfigOptionValueType valueType : getValueTypes()) {
      for(Map.Entry<String,String> entry : context.getOptionMap(valueType).entrySet()) {
        result.add(QueryCustomFieldUtil.buildCurrentView(entry.getKey(), entry.getValue(), valueType.getDataType()));
      }
    }
    
    // Same fallback, using the placeholder view built with REQUIRED_HIDDEN.
    if(result.isEmpty()) result.add(dummyView);
    
    return result;
  }
  
  @Override
  public void validateOptions(ReportConfigOption configOption, List<ReportConfigOption> configOptions) throws DeferredSpecValidateException {
    // Super's checks run first, so its exceptions take precedence over the check below.
    super.validateOptions(configOption, configOptions);
    
    // if there is a calculated value referenced that is not configured, then fail
    for(String value : configOption.getDefaultValue()) {
      if(ReportParameters.isCalculatedValueKey(value)) {
        if(ReportConfigOption.getConfigOptionByKey(configOptions, value) == null)
          throw new DeferredSpecValidateException();
      }
    }
  }
}
