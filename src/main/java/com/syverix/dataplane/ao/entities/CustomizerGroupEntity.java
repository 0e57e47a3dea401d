/*
 * Maps the customizer role's group names to table CUSTOMIZER_GROUP.
 */
package com.syverix.dataplane.ao.entities;

import net.java.ao.schema.Table;

@Table("CUSTOMIZER_GROUP")
public interface CustomizerGroupEntity extends GroupEntity {
}
