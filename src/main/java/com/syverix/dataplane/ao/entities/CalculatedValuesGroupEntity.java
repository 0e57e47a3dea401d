/*
 * Maps the calculated-values role's group names to table CALCVAL_GROUP.
 */
package com.syverix.dataplane.ao.entities;

import net.java.ao.schema.Table;

@Table("CALCVAL_GROUP")
public interface CalculatedValuesGroupEntity extends GroupEntity {
}
