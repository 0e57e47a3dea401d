/*
 * Renders the report guide page behind a user access check and exposes the current request's
 * context path to the page template.
 */
package com.syverix.dataplane.actions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataplaneReportGuideAction extends AppWebActionSupport{
	private static final long serialVersionUID = 500123812341L;
	private final static Logger log = LoggerFactory.getLogger(DataplaneReportGuideAction.class);


	public DataplaneReportGuideAction(AppWebActionSupportAutowire appAutowire) {
		super(appAutowire);
	}

	@Override
	public String doDefault() {
		return checkAccess(ActionType.USER, true, true);
	}

	public String getContextPath() {
		return request.getContextPath();
	}
}
