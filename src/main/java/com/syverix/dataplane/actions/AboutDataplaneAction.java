/*
 * Serves the about page, returning the success view only when the configuration enables the about
 * banner, and error otherwise.
 */
package com.syverix.dataplane.actions;

public class AboutDataplaneAction extends AppWebActionSupport {
    
    public AboutDataplaneAction(AppWebActionSupportAutowire cfgHolder) {
        super(cfgHolder);
    }

    public String doExecute()
    {
        if (configManager.isAboutBannerEnabled())
            return "success";
        else return "error";
    }
    
    @Override
    public String doDefault()
    {
        return doExecute();
    }

    

}
