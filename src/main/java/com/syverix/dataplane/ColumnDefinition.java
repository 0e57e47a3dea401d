/*
 * Holds the description of one table column: name, type, index kind, optional size and constraint.
 * Table definitions and query transformers read it when they build DDL. Every shorter constructor
 * delegates to the five-argument one and fills in IndexType.NONE, ColumnConstraint.NONE or a null
 * size. The fields are set only in the constructor.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.indexer.IndexType;
import com.syverix.dataplane.indexer.tables.ColumnConstraint;
import com.syverix.dataplane.indexer.tables.ColumnType;

public class ColumnDefinition {

  private String name;
  private ColumnType type;
  private IndexType indexType;
  private Integer size; // Only relevant for strings
  private ColumnConstraint constraint;

  /**
   * Canonical constructor; all the other constructors end up here.
   */
  public ColumnDefinition(String name, ColumnType type, Integer size, IndexType indexType, ColumnConstraint constraint) {
    this.name = name;
    this.type = type;
    this.indexType = indexType;
    this.size = size;
    this.constraint = constraint;
  }

  public ColumnDefinition(String name, ColumnType type, IndexType indexType) {
    this(name, type, (Integer) null, indexType, ColumnConstraint.NONE);
  }

  /**
   * The int size is boxed; only STRING columns read it, as the VARCHAR length.
   */
  public ColumnDefinition(String name, ColumnType type, int size) {
    this(name, type, Integer.valueOf(size), IndexType.NONE, ColumnConstraint.NONE);
  }

  public ColumnDefinition(String name, ColumnType type) {
    this(name, type, (Integer) null, IndexType.NONE, ColumnConstraint.NONE);
  }

  public ColumnDefinition(String name, ColumnType type, ColumnConstraint constraint) {
    this(name, type, (Integer) null, IndexType.NONE, constraint);
  }

  public ColumnDefinition(String name, ColumnType type, IndexType indexType, ColumnConstraint constraint) {
    this(name, type, (Integer) null, indexType, constraint);
  }

  /**
   * For example, ("propkey", STRING, 80, INDEXED) becomes an indexed VARCHAR(80) column with no
   * constraint.
   */
  public ColumnDefinition(String name, ColumnType type, int size, IndexType indexType) {
    this(name, type, Integer.valueOf(size), indexType, ColumnConstraint.NONE);
  }

  public String getName() {
    return name;
  }

  public ColumnType getType() {
    return type;
  }

  public IndexType getIndexType() {
    return indexType;
  }

  public Integer getSize() {
    return size;
  }

  public ColumnConstraint getConstraint() {
    return constraint;
  }
}
