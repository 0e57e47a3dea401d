/*
 * Shared shape of the three role tables: the entity ID plus one group-name column.
 */
package com.syverix.dataplane.ao.entities;

import net.java.ao.Entity;

public interface GroupEntity extends Entity {
    String getName();
    void setName(String name);
}
