package com.syverix.dataplane.actions;

/**
 * We do not want a check on the licence here!
 */
public class DataplaneAdminStartAction extends AppWebActionSupport {

    public DataplaneAdminStartAction(AppWebActionSupportAutowire cfgHolder) {
        super(cfgHolder);
    }

    /**
     * Returns success with no login, permission or license check.
     */
    public String doExecute() {
        return "success";
    }

    public String doDefault() {
        return doExecute();
    }
}
