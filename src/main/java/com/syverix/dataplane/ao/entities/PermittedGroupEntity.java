/*
 * Maps permitted group names to table PERMITTED_GROUP, which is seeded only when the schema is
 * first created.
 */
package com.syverix.dataplane.ao.entities;

import net.java.ao.schema.Table;

@Table("PERMITTED_GROUP")
public interface PermittedGroupEntity extends GroupEntity {
}
