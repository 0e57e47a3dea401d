/*
 * Shared constants: a list instance named emptyList and the JVM's file path separator property.
 */
package com.syverix.dataplane;

import java.util.ArrayList;
import java.util.List;

public class FileConstants {
	public static final List<String> emptyList = new ArrayList<String>();
	public static final String fileSeparator = System.getProperty("file.separator");
}
