package com.syverix.dataplane.groovy;

import com.syverix.dataplane.IssueProxyHandler;
import com.syverix.dataplane.ReportCalculatedValueHelper;
import com.syverix.dataplane.ReportContext2;
import com.syverix.dataplane.SandboxedScript;
import com.syverix.dataplane.util.AppUser;
import com.atlassian.jira.bc.issue.link.IssueLinkService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.RestAwareCustomFieldType;
import com.atlassian.jira.issue.link.LinkCollection;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This is the base class for calculated-value scripts. initialConfiguration must run before any
 * accessor. configure must run before each evaluation, because the lookups read the stored issueId
 * and helpers.
 */
public abstract class GroovyCalculatedValueScript extends SandboxedScript {

    /**
     * indicates how long cached values should be kept
     * ex. cacheResult(NEVER)
     */
    static enum CACHE_DURATION { FOREVER, NEVER };

    /**
     * indicates whether the value is global (recalculate for everyone when changed), or per-user
     * ex. cacheResult(FOREVER, GLOBAL)
     */
    static enum GLOBAL_OR_PER_USER { GLOBAL, USER };

    /**
     * indicates how long cached values should be kept
     * ex. cacheResult(FOREVER, GLOBAL)
     */
    public CACHE_DURATION FOREVER = CACHE_DURATION.FOREVER;
    /**
     * indicates that the calculated value should always be reevaluated (not cached)
     * ex. cacheResult(NEVER)
     */
    public CACHE_DURATION NEVER = CACHE_DURATION.NEVER;
    /**
     * These instance aliases let scripts write cacheResult(FOREVER, GLOBAL) without qualifying the
     * enum.
     */
    public GLOBAL_OR_PER_USER GLOBAL = GLOBAL_OR_PER_USER.GLOBAL;
    public GLOBAL_OR_PER_USER USER = GLOBAL_OR_PER_USER.USER;

    /**
     * The name of the script method that retrieves a field's value.
     */
    public static final String FIELD_METHOD_NAME_TO_CAPTURE = "field";

    private ReportContext2 appContext;

    private ReportCalculatedValueHelper valueProvider;

    /**
     * This is the issue the script is evaluated for. configure sets it, and field, getIssue and
     * getCustomFieldValue read it.
     */
    private long issueId;

    /**
     * the expiration date. Allows null (forever), and new Date(0) (always)
     */
    private Date expiration;

    /**
     * does this calculated value expire for everyone (global), or users individually?
     */
    private boolean global;

    /**
     * Every getIssue call on this instance returns the same proxy object. Only the loadIssue call
     * on the handler varies per call.
     */
    private IssueProxyHandler issueProxyHandler;
    private Issue issueProxy;

    public void initialConfiguration(ReportContext2 appContext, ReportCalculatedValueHelper valueProvider) {
        this.appContext = appContext;
        this.valueProvider = valueProvider;
        this.issueProxyHandler = new IssueProxyHandler(valueProvider, appContext.getCustomFieldBulkLoader());
        // The proxy uses the Issue interface's own class loader, so Issue is visible to the proxy
        // class.
        this.issueProxy = (Issue) Proxy.newProxyInstance(
        		Issue.class.getClassLoader(),
        		new Class[]{Issue.class},
        		this.issueProxyHandler);
    }

    /**
     * This overwrites any cache settings a previous run made through cacheResult, so it has to
     * come before the script body runs.
     */
    public void configure(long issueId, Date expiration, boolean global) {
        this.issueId=issueId;
        this.expiration=expiration;
        this.global = global;
    }

    /**
     * @return a field value.
     */
    public Object field(String fieldName) {
        return valueProvider.getFieldValue(issueId, fieldName);
    }

    /**
     * @return the issue we were called for!
     */
    public Issue getIssue() {
        // Point the proxy at the current issue before handing it out.
        issueProxyHandler.loadIssue(issueId);
        return issueProxy;
    }

    /**
     *Returns the record of a custom field for a  Jira custom field based on the name of the custom field.
     * @param fieldName name of the custom field
     */
     public CustomField getCustomField(String fieldName){
         return getCustomFieldManager().getCustomFieldObjectByName(fieldName);
     }
     
    /**
     * Returns the record of a custom field for a  Jira custom field based on the ID of the custom field.
     * @param idAsLong ID of the custom field.
     * @return record of a custom field.
     */
     public CustomField getCustomField(long idAsLong) {
    	 return getCustomFieldManager().getCustomFieldObject(idAsLong);
     }

     /**
      * It returns null when no custom field has this name, and the issue is never loaded in that
      * case.
      */
     public Object getCustomFieldValue(String customFieldName){
         CustomField customField = getCustomField(customFieldName);
         if (customField==null) return null;
         return getCustomFieldValue(customField);
     }

    /**
     * @param customField the field
     * @return the value for this custom field.
     */
    public Object getCustomFieldValue(CustomField customField){
        // Bulk-loadable field types are read from the value helper. Other types fall back to the
        // issue proxy, which loads the issue first.
        if(appContext.getCustomFieldBulkLoader().isFieldTypeSupported(customField.getCustomFieldType())) {
            return valueProvider.getCustomFieldValue(issueId, customField);
        }
        return getIssue().getCustomFieldValue(customField);
    }

    /**
     * @param expires when is the cache expired? (null for forever)
     * @param globalOrPerUser how do you want to handle caching for different users? e.g. (GLOBAL, USER)
     */
    public void cacheResult(Date expires, GLOBAL_OR_PER_USER globalOrPerUser) {
        // A null expires means forever, and new Date(0) means always recalculate. USER sets global
        // to false.
        expiration=expires;
        global = globalOrPerUser == GLOBAL_OR_PER_USER.GLOBAL;
    }




    /**
     * This is the epoch expiry, the "always" marker described on expiration.
     */
    private static final Date NEVER_CACHE = new Date(0);

    /**
     * for convenience
     * @param expires when is the cache expired? (null for forever)
     */
    public void cacheResult(Date expires) {
        // All the single-argument cacheResult overloads default to GLOBAL.
        cacheResult(expires, GLOBAL);
    }

    /**
     * for convenience
     * @param cache should we cache the result?  If so, forever, otherwise never.
     * @param globalOrPerUser how do you want to handle caching for different users? e.g. (GLOBAL, USER)
     */
    public void cacheResult(boolean cache, GLOBAL_OR_PER_USER globalOrPerUser) {
        // true maps to null, which means forever, and false maps to NEVER_CACHE. The cast selects
        // the Date overload, because a bare null would also match the CACHE_DURATION one.
        if (cache) cacheResult((Date) null, globalOrPerUser);
        else cacheResult(NEVER_CACHE, globalOrPerUser);
    }

    /**
     * for convenience
     * @param cache how long is the result cached? (NEVER, FOREVER)
     * @param globalOrPerUser how do you want to handle caching for different users? e.g. (GLOBAL, USER)
     */
    public void cacheResult(CACHE_DURATION cache, GLOBAL_OR_PER_USER globalOrPerUser) {
        // Any value other than FOREVER, including null, is treated as never caching.
        cacheResult(cache==CACHE_DURATION.FOREVER, globalOrPerUser);
    }

    /**
     * for convenience
     * @param cache how long is the result cached? (NEVER, FOREVER)
     */
   public void cacheResult(CACHE_DURATION cache) {
        cacheResult(cache, GLOBAL);
   }

   /**
    * for convenience
    * @param cache should we cache the result?  If so, forever, otherwise never.
    */
      public void cacheResult(boolean cache) {
           cacheResult(cache, GLOBAL);
      }

    /**
     * for convenience, can be called directly
     * @param duration in mins
     * @param globalOrPerUser how do you want to handle caching for different users? e.g. (GLOBAL, USER)
     */
    public void cacheResult(long duration, GLOBAL_OR_PER_USER globalOrPerUser) {
        Date exp = new Date();
        // duration is in minutes, so 90 adds 90 * 60 * 1000 = 5,400,000 ms to the current time.
        // Zero or a negative value gives an expiry at or before now.
        exp.setTime(exp.getTime() + duration * 60 * 1000);
        cacheResult(exp, globalOrPerUser);
    }

   /**
    * for convenience
    * @param duration in mins
    */
       public void cacheResult(long duration) {
            cacheResult(duration, GLOBAL);
       }


    /**
     * A null return means cache forever. The value comes from configure or from the last
     * cacheResult call.
     */
    Date getExpiration() {
        return this.expiration;
    }

    /**
     * This is false when the last configure or cacheResult call chose per-user caching.
     */
    public boolean isGlobal() {
        return global;
    }

    /**
     * Returns Jira's comment manager
     */
    public CommentManager getCommentManager() {
        return appContext.getCommentManager();
    }
    /**
     * Returns Jira's custom field manager
     */
    public CustomFieldManager getCustomFieldManager() {
        return appContext.getCustomFieldManager();
    }

    /**
     * Return the historical changes made to the issue, as seen by the current user
     * @return a list of the change histories of the issue
     */
    public List<ChangeHistory> getChangeHistories() {
        // getIssue is used here, so the histories belong to the configured issue as seen by the
        // current user.
        return appContext.getChangeHistoryManager().getChangeHistoriesForUser(this.getIssue(),
                AppUser.toApplicationUser(appContext.getCurrentUser()));
    }

    /**
     * Returns the field layout item for a given custom field. Can be use to parse the field configuration
     * @param customField - custom field to look-up
     * @return - field layout item of the custom field
     */
    public FieldLayoutItem getFieldLayoutItem(CustomField customField){
        // This returns null instead of failing when no field layout is found for the issue.
        FieldLayout fieldLayout = appContext.getFieldLayoutManager().getFieldLayout(getIssue());
        return (fieldLayout != null) ? fieldLayout.getFieldLayoutItem(customField) : null;
    }

    /**
     * Returns the HTML content (as a string) of the field. Useful to extract info for the HTML rendering of a field
     * @param fieldName - name of the field
     */
    public String getFieldHtml(String fieldName){
        CustomField customField = getCustomField(fieldName);
        // It returns null when no custom field has this name.
        return (customField != null) ? getFieldHtml(customField) : null;
    }


    /**
     * Return the JSON data of the field, in the same form as used by the JIRA REST API. This
     * can be useful for when you have a custom field that does not work with
     * {@link #getCustomFieldValue(com.atlassian.jira.issue.fields.CustomField)}.
     * <p>
     * Only fields whose type is a RestAwareCustomFieldType provide this data; for other fields
     * null is returned.
     * @param fieldName The name of the field
     * @return The JSON representation of the field
     */
    public Object getFieldJsonData(String fieldName) {
        CustomField field = getCustomField(fieldName);
        // It returns null when no custom field has this name.
        return field != null ? getFieldJsonData(field) : null;
    }

    /**
     * See {@link #getFieldJsonData(String)}, allows you to just pass in the field reference.
     */
    public Object getFieldJsonData(CustomField field) {
        // Only REST aware field types can provide JSON data
        if (!(field.getCustomFieldType() instanceof RestAwareCustomFieldType))
            return null;

        return ((RestAwareCustomFieldType)field.getCustomFieldType())
            .getJsonFromIssue(field, this.getIssue(), true, getFieldLayoutItem(field))
            .getStandardData()
            .getData();
    }

    /**
     * Returns the HTML content (as a string) of the field. Useful to extract info for the HTML rendering of a field
     * @param field - custom field to look-up
     */
    public String getFieldHtml(CustomField field){
        // A new empty map is created on each call, so no parameters are shared between renders.
        return getFieldHtml(field, new HashMap<>());
    }

    /**
     * Returns the HTML content (as a string) of the field. Useful to extract info for the HTML rendering of a field
     * @param field - custom field to look-up
     */
    public String getFieldHtml(CustomField field, HashMap<String, java.lang.Object> parameters){
        return field.getColumnViewHtml(getFieldLayoutItem(field), parameters, getIssue());
    }


    /**
     * Returns the velocity parameters for a custom field. Can be used to get the configuration of the field.
     * @param customField - custom field to look-up
     * @return - map containing the velocity parameters
     */
    public Map<String, Object> getCustomFieldVelocityParameters(CustomField customField){
        return customField.getCustomFieldType().getVelocityParameters(this.getIssue(), customField, this.getFieldLayoutItem(customField));
    }

    /**
     * See {@link com.atlassian.jira.util.DurationUtils#getFormattedDuration(Long)}.
     * @param duration the duration in seconds
     */
    public String getFormattedDuration(Long duration) {
        return ComponentAccessor.getJiraDurationUtils().getFormattedDuration(duration);
    }

   /**
    * See {@link com.atlassian.jira.util.DurationUtils#getFormattedDuration(Long)}.
    * @param duration the duration in seconds
    */
    public String getFormattedDuration(Long duration, Locale locale) {
        return ComponentAccessor.getJiraDurationUtils().getFormattedDuration(duration, locale);
    }

    /**
     * See {@link com.atlassian.jira.util.DurationUtils#getShortFormattedDuration(Long)}.
     *
     * @param duration the duration in seconds
     */
    public String getShortFormattedDuration(Long duration) {
            return ComponentAccessor.getJiraDurationUtils().getShortFormattedDuration(duration);
    }

    /**
     * See {@link com.atlassian.jira.util.DurationUtils#getShortFormattedDuration(Long)}.
     *
     * @param duration the duration in seconds
     */
    public String getShortFormattedDuration(Long duration, Locale locale) {
        return ComponentAccessor.getJiraDurationUtils().getShortFormattedDuration(duration, locale);
    }

    /**
     * Retrieves the links of a given issue, as seen by the current user.
     * @param issue the issue to query
     * @return the link collection of the issue, or null if the lookup was not valid
     */
     public LinkCollection getLinks(Issue issue) {
        // This queries the issue argument, not the configured issueId, so links of any issue can
        // be read.
        IssueLinkService.IssueLinkResult issueLinks = appContext.getIssueLinkService().getIssueLinks(
                AppUser.toApplicationUser(appContext.getCurrentUser()),
                issue,
                false);

        return issueLinks.isValid() ? issueLinks.getLinkCollection() : null;
     }
}
