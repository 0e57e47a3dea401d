package com.syverix.dataplane.query.result;

/**
 * String values which can be provided as metadata attributes associated with the contents of a matrix. 
 */
public class MatrixMetadataKey {

    /** Designates the drill down definition for a matrix */
    public static final String DRILLDOWN = "drilldown";
    
    /** Defines custom CSS style attribute to be put on a cell or row.  Examples are width (style='width:[width]'), red text (style='color:red;'). */
    public static final String CSS = "css";
    
    /** Defines a custom CSS class name to be assigned to a cell or row. */
    public static final String CSS_CLASS = "cssClass";
}
