/*
 * Pairs each value type with a string key and a DataColumnType, and converts between keys and
 * constants; ReportConfigOption stores acceptable new value types as the key strings built by
 * getKeys.
 */
package com.syverix.dataplane.report.config;

import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.DataColumnType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum ReportConfigOptionValueType {
  TEXT("text", DataColumnType.TEXT),
  NUMBER("number", DataColumnType.FLOAT),
  DATE("date", DataColumnType.DATE),
  HTML("html", DataColumnType.HTML);

  private final String key;
  private final DataColumnType dataType;

  private ReportConfigOptionValueType(String key, DataColumnType dataType) {
    this.key = key;
    this.dataType = dataType;
  }

  public String getKey() {
    return key;
  }

  public DataColumnType getDataType() {
    return dataType;
  }

  /**
   * Arrays.asList gives a fixed-size list, so adding or removing fails.
   */
  public static List<ReportConfigOptionValueType> allValues() {
    return Arrays.asList(values());
  }

  /**
   * Example: "date" gives DATE and then DataColumnType.DATE; this depends on valueOfKey returning
   * non-null.
   */
  public static DataColumnType getDataType(String key) {
    return valueOfKey(key).getDataType();
  }

  /**
   * Exact, case-sensitive match on key, e.g. "number" gives NUMBER. With no match it calls
   * AppUtil.invalidArgument, and returns null if that call returns.
   */
  public static ReportConfigOptionValueType valueOfKey(String key) {
    for (ReportConfigOptionValueType type : values()) {
      if (type.getKey().equals(key)) {
        return type;
      }
    }
    AppUtil.invalidArgument("no matching ReportConfigOptionValueType");
    return null;
  }

  /**
   * Keeps input order, e.g. [DATE, TEXT] gives ["date", "text"]; null gives an empty list.
   */
  public static List<String> getKeys(List<ReportConfigOptionValueType> types) {
    List<String> list = new ArrayList<String>();
    if (types != null) {
      for (ReportConfigOptionValueType type : types) {
        list.add(type.getKey());
      }
    }
    return list;
  }
}
