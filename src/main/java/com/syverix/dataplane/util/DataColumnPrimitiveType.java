/*
 * Lists the primitive value kinds a column can hold, pairing each with its boxed object class and
 * the PrimitiveArray class that stores its values. INTEGER and DOUBLE also name a separate array
 * class for data that may contain nulls. The other three constants use the two-argument
 * constructor, which leaves that class null. The three getters expose these classes to callers.
 */
package com.syverix.dataplane.util;

import com.syverix.dataplane.PrimitiveArray;
import com.syverix.dataplane.DateArray;
import com.syverix.dataplane.DoubleArray;
import com.syverix.dataplane.BoxedDoubleArray;
import com.syverix.dataplane.IntArray;
import com.syverix.dataplane.BoxedIntArray;
import com.syverix.dataplane.LongArray;
import com.syverix.dataplane.StringArray;

import java.util.Date;

/**
 * Encapsulates information about a column's primitive type: the object class and the primitive array
 * classes (optionally a null permitting one) used to hold its data.
 */
public enum DataColumnPrimitiveType {

    INTEGER(Integer.class, IntArray.class, BoxedIntArray.class),
    LONG(Long.class, LongArray.class),
    DOUBLE(Double.class, DoubleArray.class, BoxedDoubleArray.class),
    STRING(String.class, StringArray.class),
    DATE(Date.class, DateArray.class);

    private Class objectClass;
    private Class<? extends PrimitiveArray> primitiveArrayClass;
    /**
     * Null for LONG, STRING and DATE, so callers must check it before using it to build
     * null-permitting storage.
     */
    private Class<? extends PrimitiveArray> primitiveNullPermittingArrayClass;

    DataColumnPrimitiveType(Class objectClass, Class<? extends PrimitiveArray> primitiveArrayClass,
                            Class<? extends PrimitiveArray> primitiveNullPermittingArrayClass)
    {
        this.objectClass = objectClass;
        this.primitiveArrayClass = primitiveArrayClass;
        this.primitiveNullPermittingArrayClass = primitiveNullPermittingArrayClass;
    }

    DataColumnPrimitiveType(Class objectClass, Class<? extends PrimitiveArray> primitiveArrayClass) {
        this(objectClass,primitiveArrayClass,null);
    }

    public Class getObjectClass() {
        return objectClass;
    }

    public Class<? extends PrimitiveArray> getPrimitiveArrayClass() {
        return primitiveArrayClass;
    }

    public Class<? extends PrimitiveArray> getPrimitiveNullPermittingArrayClass() {
        return primitiveNullPermittingArrayClass;
    }
}
