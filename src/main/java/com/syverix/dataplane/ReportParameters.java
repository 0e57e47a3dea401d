/*
 * Holds the option values a user picked for one report, keyed by option key, and turns selected
 * keys into typed settings. The constructor indexes the selections, then reads the master control
 * time period and date range from them. That step needs the values map, time zone, locale and
 * resolver to be in place first. Other getters read the values map on demand. Equality and hashing
 * use only the values, the date range and the time period.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.report.InvalidReportRequestException;
import com.syverix.dataplane.report.UserVisibleInputFormatException;
import com.syverix.dataplane.report.config.ReportConfigOptionValueType;
import com.syverix.dataplane.report.config.ReportConfigSelection;
import com.syverix.dataplane.report.generator.CalculatedValueDefinition;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.ParsedDateRange;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportParameters {
   private static final Logger logger = LoggerFactory.getLogger(ReportParameters.class);

   /**
    * Every selection is stored here by key. Only selections with a non-null value list also appear
    * in valuesByKey.
    */
   private Map<String, ReportConfigSelection> selectionsByKey;
   private Map<String, List<String>> valuesByKey = new HashMap<String, List<String>>();
   private ParsedDateRange dateRange;
   private QueryTimePeriod timePeriod;
   private I18nResolver i18nResolver;
   private TimeZone timeZone;
   private Locale locale;
   private ConfigManager configManager;

   /**
    * Fields are assigned before applyMasterControlSettings runs, because date parsing uses the
    * time zone, locale and resolver.
    */
   public ReportParameters(List<ReportConfigSelection> selections, TimeZone timeZone, Locale locale, I18nResolver i18nResolver, ConfigManager configManager) {
      selectionsByKey = new HashMap<String, ReportConfigSelection>();
      indexSelections(selections);
      this.i18nResolver = i18nResolver;
      this.timeZone = timeZone;
      this.locale = locale;
      this.configManager = configManager;

      applyMasterControlSettings();
   }

   /**
    * Lombok rethrows the checked InvalidReportRequestException without declaring it.
    */
   @SneakyThrows
   public void applyMasterControlSettings() {
      String timePeriodStr = getSingleValue("masterControlTimePeriod");
      // Without a time period, both timePeriod and dateRange stay null.
      if (!StringUtils.isEmpty(timePeriodStr)) {
         try {
            // Upper-casing makes the match against enum constant names case-insensitive. Any
            // failure is rethrown as an invalid request.
            timePeriod = QueryTimePeriod.valueOf(timePeriodStr.toUpperCase());
         } catch (Exception e) {
            throw new InvalidReportRequestException("Invalid report time period: '" + timePeriodStr + "': " + e);
         }
         dateRange = DateRangeParser.parseDateRange(
               getSingleValue("masterControlDateFrom"), getSingleValue("masterControlDateTo"),
               getSingleValue("masterControlMetaTimePeriod"), getSingleValue("masterControlMetaTimePeriodIncludeCurrent"),
               timePeriod, timeZone, locale, i18nResolver);
         logger.debug("Processing date range from " + dateRange.getDateFromSql() + " to " + dateRange.getDateToSql());
      }
   }

   private void indexSelections(List<ReportConfigSelection> selections) {
      for (ReportConfigSelection selection : selections) {
         // For a duplicate key, the later selection replaces the earlier one in both maps. The
         // value list is stored by reference, not copied.
         selectionsByKey.put(selection.getKey(), selection);

         List<String> values = selection.getSelectedValue();
         if (values != null)
            valuesByKey.put(selection.getKey(), values);
      }
   }

   public String getSingleValue(String key) throws InvalidReportRequestException {
      List<String> values = valuesByKey.get(key);
      // Null for a key that is missing or has an empty list. More than one value is rejected.
      if (values == null || values.size() == 0)
         return null;

      if (values.size() > 1)
         throw new InvalidReportRequestException("The value supplied for key " + key + " contains " + values.size() + " elements, but must contain only 1.");

      return values.get(0);
   }

   public List<String> getValues(String key) {
      return valuesByKey.get(key);
   }

   public ReportConfigSelection getSelection(String key) {
      return selectionsByKey.get(key);
   }

   public void setValues(String key, List<String> values) {
      valuesByKey.put(key, values);
   }

   @SneakyThrows
   public int getMaxCategories() {
      String s = getSingleValue("maxCategories");
      if (!StringUtils.isEmpty(s)) {
         try {
            int value = Integer.parseInt(s);
            // Only positive integers pass. Zero, negative numbers and text all give the same
            // user-visible error.
            if (value > 0)
               return value;

            throw new UserVisibleInputFormatException(i18nResolver.getText("com.syverix.dataplane.error.maxCategoriesMustBeInteger"));
         } catch (NumberFormatException e) {
            throw new UserVisibleInputFormatException(i18nResolver.getText("com.syverix.dataplane.error.maxCategoriesMustBeInteger"));
         }
      }

      // An unset or empty value falls back to a system property, with a default of 20.
      return configManager.getIntegerSystemProperty("com.syverix.dataplane.maxChartCategories", 20);
   }

   public boolean isAutoDescription() {
      return containsValue("includeDescriptions", "autoDescription");
   }

   public boolean isUserDescription() {
      return containsValue("includeDescriptions", "userDescription");
   }

   public boolean isHideZeroValues() {
      return containsValue("showData", "hideZeroValues");
   }

   public boolean isDisplayDataValues() {
      return containsValue("showInChart", "displayDataValues");
   }

   private boolean containsValue(String key, String value) {
      List<String> objs = getValues(key);
      // False when the key has no value list, so these flags default to off.
      return objs != null && objs.contains(value);
   }

   /**
    * Concatenates the lines of the script value.
    * @return the script, or null if none was supplied
    */
   public String getScript() {
      List<String> lines = valuesByKey.get("script");
      String script = null;
      if (lines != null) {
         StringBuilder sb = new StringBuilder();
         // Lines are joined with no separator, so ["a", "b"] gives "ab". An empty list gives ""
         // rather than null.
         for (String s : lines)
            sb.append(s);

         script = sb.toString();
      }

      return script;
   }

   public List<CalculatedValueDefinition> getCalculatedValues() {
      List<CalculatedValueDefinition> cvs = new ArrayList<CalculatedValueDefinition>();
      List<String> keys = getValues("calculatedValuesList");
      if (keys != null) {
         // Each listed key names another selection. That selection's first value is the display
         // name, and its extra parameters hold the type and script.
         for (String key : keys) {
            ReportConfigSelection selection = getSelection(key);
            String name = selection.getSelectedValue().get(0);
            String type = (String) selection.getExtraParameters().get("cvType");
            String script = (String) selection.getExtraParameters().get("cvScript");
            DataColumnType dataType = ReportConfigOptionValueType.getDataType(type);
            // Entries with a blank name or a type that maps to no data type are silently dropped.
            if (StringUtils.isNotBlank(name) && dataType != null) {
               cvs.add(new CalculatedValueDefinition(key, name, dataType, script));
            }
         }
      }

      return cvs;
   }

   public Map<String, List<String>> getValueMap() {
      // The returned map is a read-only view, so later setValues calls still show through it.
      return Collections.unmodifiableMap(valuesByKey);
   }

   public ParsedDateRange getDateRange() {
      return dateRange;
   }

   public QueryTimePeriod getTimePeriod() {
      return timePeriod;
   }

   public String getRequiredGrouping() throws InvalidReportRequestException {
      return getSingleValue("masterControlRequiredGrouping");
   }

   public List<String> getGroupings() {
      return getValues("masterControlGroupings");
   }

   public static boolean isCalculatedValueKey(String key) {
      // True for a "cv" prefix followed by digits, for example "cv12".
      // parseCalculatedValueId("cv12") then returns 12.
      return key.startsWith("cv") && StringUtils.isNumeric(key.substring("cv".length()));
   }

   public static long parseCalculatedValueId(String key) {
      return Long.parseLong(key.substring("cv".length()));
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // The selections, time zone, locale, resolver and config manager do not take part in
      // equality.
      if (o == null || getClass() != o.getClass()) return false;

      ReportParameters that = (ReportParameters) o;

      if (valuesByKey != null ? !valuesByKey.equals(that.valuesByKey) : that.valuesByKey != null) return false;
      if (dateRange != null ? !dateRange.equals(that.dateRange) : that.dateRange != null) return false;
      if (timePeriod != that.timePeriod) return false;

      return true;
   }

   @Override
   public int hashCode() {
      // Uses the same three fields as equals, so equal objects hash alike.
      int result = valuesByKey != null ? valuesByKey.hashCode() : 0;
      result = 31 * result + (dateRange != null ? dateRange.hashCode() : 0);
      result = 31 * result + (timePeriod != null ? timePeriod.hashCode() : 0);
      return result;
   }

}
