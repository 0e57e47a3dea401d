/*
 * Writes and reads a one-line header made of a template key, an owner key and calculated value
 * keys, joined by "/,/", with the value keys comma-joined inside the last field.
 */
package com.syverix.dataplane.query.result;

import com.syverix.dataplane.FileConstants;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class QueryResultSetFileHeader implements Serializable {
	private String reportTemplateKey;
	private String ownerKey;
	private List<String> calculatedValuesList;

    public QueryResultSetFileHeader(String reportTemplateKey, String ownerKey, List<String> calculatedValuesList) {
		this.reportTemplateKey = reportTemplateKey;
		this.ownerKey = ownerKey;
		this.calculatedValuesList = calculatedValuesList != null ? calculatedValuesList : FileConstants.emptyList;
	}
	
	public String getReportTemplateKey() {
		return reportTemplateKey;
	}

	public String getOwnerKey() {
		return ownerKey;
	}

	public String toFileString() {
		// A null owner is written as an empty string, so parse returns "" rather than null for it.
		return reportTemplateKey+"/,/"+(ownerKey != null ? ownerKey : "")
				+ "/,/"+ (calculatedValuesList != null ? StringUtils.join(calculatedValuesList, ",") :
				FileConstants.emptyList);
	}
	
	public static QueryResultSetFileHeader parse(String string) {
		// A limit of -1 keeps trailing empty fields. For example, "t/,/o/,/a,b" gives owner "o"
		// and values [a, b], while a string with no separator gives a null owner and the empty
		// constant list.
		String[] parts = string.split("/,/", -1);
		return new QueryResultSetFileHeader(parts[0], parts.length >= 2 ? parts[1] : null,
											parts.length >=3 ? Arrays.asList(StringUtils.split(parts[2], ",")) : null);
	}


}
