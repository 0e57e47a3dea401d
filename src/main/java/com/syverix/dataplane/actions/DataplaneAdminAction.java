/*
 * Drives the administration pages, which require web sudo. The config, permissions, support and
 * execute entry points all run doDefault. It checks for admin rights and, only when access is
 * granted, adds warnings about the database server, fonts, the Java VM and licensing. The
 * remaining getters give the view the current user's details, help links and whether to show a
 * translation note.
 */
package com.syverix.dataplane.actions;

import com.syverix.dataplane.chart.ChartUtil;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.sal.api.websudo.WebSudoRequired;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * SAL's WebSudoRequired makes an administrator re-authenticate for a privileged session before
 * these commands run.
 */
@WebSudoRequired
public class DataplaneAdminAction extends AppWebActionSupport {
    private static final long serialVersionUID = 598912341234L;
        
    public DataplaneAdminAction(AppWebActionSupportAutowire cfgHolder) {
        super(cfgHolder);
    }
   
    /**
     * Every admin command returns doDefault, so each page gets the same access check and warnings.
     */
    public String doConfig() {
    	return doDefault();
    }
    
	public String doPermissions() {
    	return doDefault();
    }
	
	public String doSupport() {
    	return doDefault();
    }
    
    @Override
    public String doExecute() {
    	return doDefault();
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public String doDefault() {
        // Passing true, true skips the license and indexer checks, so an admin can still open
        // these pages with an invalid license; the license error is shown as a warning instead.
        String result = checkAccess(ActionType.ADMIN, true, true);
        // Any other result, such as forbidden, is returned unchanged, and checkAccess has already
        // recorded the error message.
        if (result.equals("input")) {
        	addWarnings(connectionFactory.getDatabaseServerWarnings());

        	Locale locale = appUserManager.getCurrentUserLocale();
        	if (!ChartUtil.canRenderFontForLocale(locale)) addHtmlWarning(
        			i18nResolver.getText("com.syverix.dataplane.font.unsupportedFonts",
        			locale.getDisplayLanguage(locale), AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-font-installation")));

        	// A null name, or one such as "Eclipse OpenJ9 VM" that starts with neither prefix,
        	// adds the unsupported-Java warning; "OpenJDK 64-Bit Server VM" passes.
        	String vmName = System.getProperty("java.vm.name");
        	if (vmName == null || (!vmName.startsWith("Java HotSpot") && !vmName.startsWith("OpenJDK")))
        		addHtmlWarning(i18nResolver.getText("com.syverix.dataplane.unsupportedJava", vmName));
        	
        	I18nKey licError = appLicenseManager.getLicenseError();
        	if (null != licError) addHtmlWarning(i18nResolver.getText(licError.getKey()));
        }

        return result;
    }
   
    public String getCurrentUserEmail() {
    	AppUser user = appUserManager.getCurrentUser();
    	// Returns an empty string when no one is logged in, so the view does not get null.
    	if (user == null) return "";
    	else return user.getEmail();
    }
    
    public String getCurrentUserDisplayName() {
    	AppUser user = appUserManager.getCurrentUser();
    	if (user == null) return "";
    	else return user.getDisplayName();
    }
    
    public String getTranslationsUrl() { 
    	return "http://www.product-vendor.example/translations";
    }
    
    public String getSupportUrl() {   	
    	return "http://www.product-vendor.example/support";
    }
    
    public String getCustomizerScriptHelpUrl() {
    	return AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-customizer-scripts");
    }
    
    public String getCalculatedValuesHelpUrl() {
    	return AppUtil.getVersionedArsenaleWebsiteUrl("dataplane-user-guide-calculated-values");
    }
    
    public boolean getCalculatedValuesEnabled() {
        return configManager.isCalculatedValuesEnabled();
    }

    /**
     * Anonymous HashSet subclass whose instance initializer adds the language codes "en", "de" and
     * "ja"; comparisons use language only, not country.
     */
    private static Set<String> supportedLanguages = new HashSet<String>() {
		private static final long serialVersionUID = 200192895891234L;
		{
			add(Locale.ENGLISH.getLanguage());
		    add(Locale.GERMAN.getLanguage());
		    add(Locale.JAPAN.getLanguage());
        }
    };
    
    /**
     * For example, a French locale gives "fr", which is not in the set, so the result is true;
     * "en_US" gives "en", so it is false; a missing user or locale gives false.
     */
    public boolean getDisplayLanguageTranslationNote() {
    	if (appUserManager.getCurrentUser() != null) {
    		Locale locale = appUserManager.getCurrentUserLocale();
    		if (locale != null) return !supportedLanguages.contains(locale.getLanguage());
    	}
    	return false;
    }
    
    /**
     * Names the language in that language itself, so a German locale yields "Deutsch"; anonymous
     * users get the fixed fallback text.
     */
    public String getTargetLanguage() {
    	if (appUserManager.getCurrentUser() != null) {
    		Locale targetLocale = appUserManager.getCurrentUserLocale();
    		return appUserManager.getCurrentUserLocale().getDisplayLanguage(targetLocale);
    	} else return "your language";
    }
}
