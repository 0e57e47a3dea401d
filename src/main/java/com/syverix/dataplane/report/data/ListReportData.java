package com.syverix.dataplane.report.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Creates a basic list data object for passing to render.soy templates.
 */
@XmlRootElement
public class ListReportData<T> extends ReportData {
	@XmlElement
	private List<T> list;
	
	/**
	 * The list is kept by reference, not copied, so later changes to it show through.
	 */
	public ListReportData(List<T> data) {
		this.list = data;
	}
	
	public List<T> getList() {
		return list;
	}
}
