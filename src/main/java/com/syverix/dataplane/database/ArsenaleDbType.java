package com.syverix.dataplane.database;

/**
 * Object describing a possible database type.
 */
public enum ArsenaleDbType {
    /**
     * getDbTypeFromString() matches these constant names; the string values are not used for that
     * lookup.
     */
    Oracle("Oracle"), MySQL("MySQL"), PGSQL("PGSQL"), MSSQL("MSSQL"), HSQL("HSQL"),
    H2("H2"), UNKNOWN("Unknown");

  /**
   * Fixed string value of this type.
   */
  private String stringValue;

  ArsenaleDbType(String stringValue) {
    this.stringValue = stringValue;
  }

  /**
   * Returns the fixed, untranslated string value of this type.
   */
  public String getStringValue() {
    return stringValue;
  }

  /**
   * Return the dbType enumerated type from a string
   *
   * @param typeString The string that describes the database name, e.g. "Oracle",
   *                   "MySQL", etc
   * @return The matching dbType, or null, if there is no match
   */
  public static ArsenaleDbType getDbTypeFromString(String typeString) {
    // This compares the constant name, case-sensitively. "PGSQL" matches, but "Unknown" does not
    // match UNKNOWN, and neither does null.
    for (ArsenaleDbType dbType : ArsenaleDbType.values()) {
      if (dbType.toString().equals(typeString)) {
        return dbType;
      }
    }

    return null;
  }
}
