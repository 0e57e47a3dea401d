/*
 * Prepares inputs for calculated value scripts, runs them per issue and stages their results for
 * the report query. prepareCalculatedValueInputsObject turns requested input field names into a
 * query built on the flat current-fields report, limited to the views that hold those fields.
 * generateCalculatedValues registers each definition for a rid, then for every issue and
 * definition takes a cached per-user result or runs the script, type-checks it and buffers it in
 * the returned registry. writeCalculatedValuesToDatabase must run after that, because it reads the
 * rids set there to clear old temp-table rows before spooling the buffer. hasGroovyPermission
 * separately decides whether a script may run and which user it runs as.
 */
package com.syverix.dataplane.report.generator;

import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.BulkInserter;
import com.syverix.dataplane.CachedValue;
import com.syverix.dataplane.UserScope;
import com.syverix.dataplane.ValueMultiMap;
import com.syverix.dataplane.ReportCalculatedValueHelper;
import com.syverix.dataplane.CustomFieldRidRegistry;
import com.syverix.dataplane.ReportCustomFieldCatalog;
import com.syverix.dataplane.ReportRequestState;
import com.syverix.dataplane.QueryExecutionContext;
import com.syverix.dataplane.FilterCollection;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.cluster.DelegatingDataManager;
import com.syverix.dataplane.QueryTemplate;
import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.FlatCurrentReport;
import com.syverix.dataplane.ReportConfigs;
import com.syverix.dataplane.ReportContext;
import com.syverix.dataplane.SavedReportConfig;
import com.syverix.dataplane.ReportContext2;
import com.syverix.dataplane.Profiler;
import com.syverix.dataplane.groovy.GroovyManager;
import com.syverix.dataplane.groovy.GroovyScriptException;
import com.syverix.dataplane.groovy.GroovyScriptSecurityException;
import com.syverix.dataplane.ElapsedTimer;
import com.syverix.dataplane.indexer.CustomFieldTrackerManager;
import com.syverix.dataplane.indexer.TempTableManager;
import com.syverix.dataplane.query.QueryConfig;
import com.syverix.dataplane.query.filters.InvalidReportObjectException;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.report.calculatedvalue.CalculatedValueCacheManager;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.CanceledByUserException;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Prepares the inputs for calculated value scripts, runs those scripts for the issues of a report and writes
 * their results to the custom field temp tables.
 */
@Component
public class ReportCalculatedValueManager {
    private static final Logger log = LoggerFactory.getLogger(ReportCalculatedValueManager.class);
    /**
     * Converted to milliseconds in generateCalculatedValues: 120 * 60 * 1000 = 7,200,000 ms is
     * added to the query time to give the script expiration.
     */
    private static final long DEFAULT_EXPIRATION_IN_MINUTES = 60 * 2; // 2 hours
    private I18nResolver i18nResolver;
    private AppUserManager appUserManager;
    private CustomFieldTrackerManager customFieldTrackerManager;
    private ArsenaleConnectionFactory arsenaleConnectionFactory;
    private DelegatingDataManager delegatingDataManager;
    private GroovyManager groovyManager;
    private IssueManager issueManager;
    private TempTableManager tempTableManager;
    private CalculatedValueCacheManager calculatedValueCacheManager;
    private CustomFieldBulkLoader customFieldBulkLoader;
    private IssueLinkHelper issueLinkHelper;
    private CachedValuesConfigManager cachedValuesConfigManager;

    public ReportCalculatedValueManager(
            @ComponentImport I18nResolver i18n,
            AppUserManager appUserManager,
            CustomFieldTrackerManager customFieldTrackerManager,
            ArsenaleConnectionFactory connectionFactory,
            DelegatingDataManager delegatingDataManager,
            GroovyManager groovyManager,
            @ComponentImport IssueManager issueManager,
            TempTableManager ttm,
            CalculatedValueCacheManager calculatedValueCacheManager,
            CustomFieldBulkLoader customFieldBulkLoader,
            IssueLinkHelper issueLinkHelper,
            CachedValuesConfigManager cachedValuesConfigManager) {
        this.i18nResolver = i18n;
        this.appUserManager = appUserManager;
        this.customFieldTrackerManager = customFieldTrackerManager;
        this.arsenaleConnectionFactory = connectionFactory;
        this.delegatingDataManager = delegatingDataManager;
        this.groovyManager = groovyManager;
        this.issueManager = issueManager;
        this.tempTableManager = ttm;
        this.calculatedValueCacheManager = calculatedValueCacheManager;
        this.customFieldBulkLoader = customFieldBulkLoader;
        this.issueLinkHelper = issueLinkHelper;
        this.cachedValuesConfigManager = cachedValuesConfigManager;
    }

    /**
     * Builds a ReportContext that selects only the views holding the requested fields, with no
     * groupings, sorts or filters, for the current user. It throws CustomizerException if any name
     * matches no column. canonicalInputNameMap is filled by the lookup and handed to the helper so
     * display-name aliases can be resolved to real column names.
     */
    public ReportCalculatedValueHelper prepareCalculatedValueInputsObject(
            PooledConnection conn, Set<String> calculatedValueInputFields) throws CustomizerException, InvalidReportObjectException {
        // The list takes the set's iteration order, so input order is not the caller's insertion
        // order unless the set keeps one.
        List<String> inputFields = new ArrayList<String>(calculatedValueInputFields);
        // Base the report off of the Current Fields report.
        ReportConfigs reportDef = new FlatCurrentReport();
        QueryTemplate qt = reportDef.getQuery();

        List sorts = new ArrayList<>();
        List groupings = new ArrayList<>();
        List<QueryView> additionalQueryViews = new ReportCustomFieldCatalog(reportDef, i18nResolver, conn,
                customFieldTrackerManager, arsenaleConnectionFactory, delegatingDataManager)
                .withCurrentIssueFields(Arrays.asList(qt.getViews()));
        Map<String,String> canonicalInputNameMap = new HashMap<String, String>();
        additionalQueryViews = getQueryViewsMatchingColumns(additionalQueryViews, calculatedValueInputFields, canonicalInputNameMap);
        // The base view is added after filtering, so it leads the list even when no requested
        // field came from it.
        additionalQueryViews.add(0, FlatCurrentReport.baseView);

        QueryConfig queryConfig = new QueryConfig(qt, groupings, null, null,
                additionalQueryViews, sorts, appUserManager.getCurrentUser(), false, false);

        QueryExecutionContext qec = new QueryExecutionContext();
        FilterCollection reportFilters = new FilterCollection();
        // A fresh, empty FilterCollection and QueryExecutionContext mean no report filters apply
        // while gathering inputs.
        ReportContext reportContext = new ReportContext(queryConfig.getUser(), queryConfig, reportFilters, qec, reportDef);

        return new ReportCalculatedValueHelper(issueManager, customFieldBulkLoader, issueLinkHelper, inputFields, canonicalInputNameMap, reportContext);
    }

    /**
     * Maps each column's canonical name, using the outer column when one exists, to its view; a
     * name found in several views keeps the last view seen. Custom field columns ("cfc" prefix)
     * also get a second key from their translated display name, and that alias is recorded in
     * canonicalColumnNameMap against the real canonical name.
     */
    private Map<String,QueryView> createCanonicalColumnNameToQueryViewMap(List<QueryView> queryViews, Map<String,String> canonicalColumnNameMap) {
        Map<String,QueryView> map = new HashMap<String, QueryView>();
        for (QueryView queryView : queryViews) {
            for (QueryColumn queryColumn : queryView.getColumns()) {
                QueryColumn outerQueryColumn = queryColumn;
                if (queryColumn.getOuterColumn() != null) {
                    outerQueryColumn = queryColumn.getOuterColumn();
                }
                map.put(outerQueryColumn.getCanonicalName(), queryView);

                // Also map the canonical form of the custom field's translated display name
                if (outerQueryColumn.getCanonicalName().startsWith("cfc")) {
                    String canonicalUnmodifiedCustomFieldName = DataColumn.toCanonicalName(i18nResolver.getText(outerQueryColumn.getDisplayName().getKey()));
                    map.put(canonicalUnmodifiedCustomFieldName, queryView);
                    canonicalColumnNameMap.put(canonicalUnmodifiedCustomFieldName, outerQueryColumn.getCanonicalName());
                }
            }
        }

        return map;
    }

    /**
     * Each requested name is canonicalized before lookup, so either the column's canonical name or
     * a custom field's display name finds the view. Views are collected in a HashSet, so two
     * fields from one view add it once and the returned order is unspecified; an empty name set
     * returns an empty list.
     */
    private List<QueryView> getQueryViewsMatchingColumns(List<QueryView> queryViews, Set<String> columnNames,
                                                         Map<String,String> canonicalInputNameMap) throws CustomizerException {
        Set<QueryView> reportReferencedViews = new HashSet<QueryView>();
        Map<String, QueryView> columnToQueryViewMap = createCanonicalColumnNameToQueryViewMap(queryViews, canonicalInputNameMap);
        for (String column : columnNames) {
            final QueryView queryView = columnToQueryViewMap.get(DataColumn.toCanonicalName(column));
            if (queryView == null) {
                // Sorting the keys keeps the error message's field list stable and readable.
                List<String> foundColumns = new ArrayList<String>(columnToQueryViewMap.keySet());
                Collections.sort(foundColumns);
                throw new CustomizerException("Could not find field() column named \"" + column
                    + "\". Available fields are: [" + commaSplice(foundColumns) + "]");
            }
            reportReferencedViews.add(queryView);
        }
        return new ArrayList<QueryView>(reportReferencedViews);
    }

    /**
     * Joins with ", " between entries: ["a", "b"] gives "a, b", and an empty list gives "".
     */
    private static String commaSplice(List<String> entries) {
        StringBuilder sb = new StringBuilder();
        for (String entry : entries) {
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(entry);
        }
        return sb.toString();
    }

    /**
     * Registers the calculated values used in a report and runs their scripts for every issue of the report,
     * using cached script results where available.
     *
     * @param appContext  app context
     * @param conn the database connection
     * @param cvi   the context object permitting access to query results
     * @param calculatedValueDefinitions the calculated values being generated
     * @param reportRequestState the request state for this report
     * @param runningUser the user the script results are cached for
     * @return the registry holding the generated values
     */
    @SneakyThrows
    public CustomFieldRidRegistry generateCalculatedValues(ReportContext2 appContext, PooledConnection conn,
               ReportCalculatedValueHelper cvi, List<CalculatedValueDefinition> calculatedValueDefinitions,
               ReportRequestState reportRequestState, AppUser runningUser) {
        // @SneakyThrows lets checked exceptions such as CustomizerException leave without being
        // declared. The outer profiler section covers rid registration; the inner one opened below
        // covers the script runs, and they are ended in reverse order.
        Profiler.startSection("report", "ReportCalculatedValueHelper:generateCalculatedValues");
        // register all of the referenced Calculated Fields in use in this report
        CustomFieldRidRegistry cvo = new CustomFieldRidRegistry(tempTableManager, calculatedValueDefinitions);
        for (CalculatedValueDefinition cv : calculatedValueDefinitions) {
            // The rid is stored on the definition because writeCalculatedValuesToDatabase reads it
            // back to delete that rid's old rows.
            int rid = cvo.registerDefinition(conn, cv);
            cv.setRid(rid);
        }

        Profiler.startSection("report", "ReportCalculatedValueHelper:generateCalculatedValues:generate");
        log.debug("Begin running calculated values scripts");
        ElapsedTimer elapsedTimer = new ElapsedTimer();
        elapsedTimer.start();

        // One timestamp serves every issue: it is the reference time for cache lookups and for
        // deciding whether a fresh result may be cached.
        final Date queryTime = new Date();
        final Date scriptExpiration = new Date(queryTime.getTime() + (DEFAULT_EXPIRATION_IN_MINUTES * 60 * 1000));

        int executeCount = 0;
        int cacheHitCount = 0;
        int totalCount = 0;

        // Kept outside the loops so the exception handler can name the issue and script that were
        // running when a script failed.
        Long issueId = null;
        CalculatedValueDefinition lastScript = null;

        // Every script is configured once before any issue is processed, including scripts whose
        // values will all come from the cache.
        for (CalculatedValueDefinition valueDefinition : calculatedValueDefinitions) {
            valueDefinition.getHolder().getScript().initialConfiguration(appContext, cvi);
        }

        try {
            // Issues form the outer loop and definitions the inner one, so totalCount reaches
            // issues times definitions; 50 issues and 3 definitions give 150.
            for (Long id : cvi.getIssueIds()) {
                issueId = id;
                for (CalculatedValueDefinition cv : calculatedValueDefinitions) {
                    lastScript = cv;
                    totalCount++;
                    Object value = null;

                    // The holder name, together with issue id and running user, identifies a
                    // cached result.
                    String uniqueId = cv.getHolder().getName();
                    CalculatedValueCacheManager.CachedScriptValue cachedScriptValue = calculatedValueCacheManager.getScriptValue(issueId, uniqueId, runningUser, queryTime);
                    value = cachedScriptValue.getValue();

                    // Cancellation is checked on each iteration, after the cache lookup but before
                    // any script runs, so a cancel stops the work within one value.
                    if (reportRequestState.getCancelled()) {
                        throw new CanceledByUserException();
                    }

                    if (cachedScriptValue.isHit()) {
                        cacheHitCount++;
                    } else {
                        executeCount++;
                        CachedValue cachedValue = groovyManager.executeCalculatedValueScript(appContext, cv.getHolder(), cv.getName(), issueId, scriptExpiration);
                        value = cachedValue.getValue();
                        // Only results not marked expired are registered through addPerUserScript.
                        if (!cachedValue.isExpired()) {
                            calculatedValueCacheManager.addPerUserScript(uniqueId);
                        }
                        // A fresh result is cached only if it carries no timestamp or one later
                        // than queryTime; a result stamped at or before queryTime is used for this
                        // report but not stored.
                        if (cachedValue.getTimestamp() == null || cachedValue.getTimestamp().after(queryTime)) {
                            calculatedValueCacheManager.cacheScriptValue(issueId, uniqueId, runningUser, value, cachedValue.getTimestamp());
                        }
                    }

                    // A null result writes nothing for this issue and definition.
                    if (value == null) {
                        continue;
                    }
                    String key = cv.getKey();
                    DataColumnType dataColumnType = cv.getType();

                    // Arrays, including primitive ones, become lists because Array.get boxes each
                    // element; a double[] {1.5, 2.0} becomes [1.5, 2.0] and is written as two
                    // multi-value entries.
                    if (value.getClass().isArray()) {
                        // Turn the array's elements into a list
                        int length = Array.getLength(value);
                        List<Object> elements = new ArrayList<Object>(length);
                        for (int index = 0; index < length; index++) {
                            elements.add(Array.get(value, index));
                        }
                        value = elements;
                    }
                    // Each element is written as its own multi-value entry, so an empty collection
                    // writes no rows.
                    if (value instanceof Collection) {
                        for (Object innerValue : (Collection) value) {
                            applyResultToCalculatedValueOutputs(cv, issueId, key, dataColumnType, innerValue, cvo, conn, true);
                        }
                    } else {
                        applyResultToCalculatedValueOutputs(cv, issueId, key, dataColumnType, value, cvo, conn, false);
                    }
                }
            }
        } catch (GroovyScriptSecurityException gsse) {
            throw gsse;
        } catch (GroovyScriptException gse) {
            StringBuilder sb = new StringBuilder();
            sb.append("Encountered an exception running a script");
            if (lastScript != null) {
                sb.append(" for Calculated Value \"").append(lastScript.getName()).append("\"");
            }
            sb.append(" on ").append(getIssueKeyStringForIssueId(issueId));
            throw new CustomizerException(sb.toString(), gse);
        } catch (CustomizerException | CanceledByUserException e) {
            throw e;
        }

        // The cache size is fetched only when debug logging is on.
        elapsedTimer.stop();
        if (log.isDebugEnabled()) {
            long size = calculatedValueCacheManager.getInMemoryCacheSize();
            log.debug("Done running calculated values scripts. Processed {} values in {} ms: cached={}; executed={}. Total cache size={}", totalCount, elapsedTimer.getElapsed(), cacheHitCount, executeCount, size);
        }
        Profiler.endSection("report", "ReportCalculatedValueHelper:generateCalculatedValues:generate");
        Profiler.endSection("report", "ReportCalculatedValueHelper:generateCalculatedValues");
        return cvo;
    }

    /**
     * verifyType runs before the type dispatch, so a wrong value type is reported as
     * CustomizerException before an unsupported column type raises IllegalArgumentException. Text
     * and HTML are stored as strings, dates as ISO text in the current user's time zone, and
     * floats as doubles.
     */
    private void applyResultToCalculatedValueOutputs(CalculatedValueDefinition cv, long issueId,
                                                     String key, DataColumnType dataType, Object value,
                                                     CustomFieldRidRegistry cvo, PooledConnection conn,
                                                     boolean isMultiValue)
            throws CustomizerException {
        // Any new data types to the application must also be added here.
        value = verifyType(cv.getName(), issueId, value, dataType.getPrimitiveType().getObjectClass(), isMultiValue);
        if (dataType == DataColumnType.TEXT || dataType == DataColumnType.HTML) {
            cvo.addStringValue(conn, issueId, key, (String) value);
        } else if (dataType == DataColumnType.DATE) {
            // The date is formatted with the current user's time zone from appUserManager, not
            // with the running user passed to generateCalculatedValues.
            cvo.addTextValue(conn, issueId, key, AppUtil.isoDate((Date) value, appUserManager.getCurrentUserTimeZone()));
        } else if (dataType == DataColumnType.FLOAT) {
            cvo.addDoubleValue(conn, issueId, key, (Double) value);
        } else {
            throw new IllegalArgumentException("Unknown Calculated Value script return type for field \"" + cv.getName() + "\": " + dataType);
        }
    }

    /**
     * Null passes through. For a Double target any other Number is widened, so Integer 3 becomes
     * 3.0. Otherwise the value must be assignable to the expected class, or a message is built
     * such as "returned a collection containing a value of type Integer ... but the expected type
     * was a collection of String".
     */
    private Object verifyType(String cvName, long issueId, Object value, Class clazz, boolean isMultiValue) throws CustomizerException {
        if (value == null) {
            return null;
        } else if (clazz == Double.class && !(value instanceof Double) && value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (!clazz.isAssignableFrom(value.getClass())) {
            String mvSingularPlural = (isMultiValue) ? "a collection containing a value" : "a value";
            String mvPrefix = (isMultiValue) ? "a collection of " : "";
            throw new CustomizerException("The calculated value script for \"" + cvName + "\" returned " + mvSingularPlural + " of type " + value.getClass().getSimpleName()
                    + " for " + getIssueKeyStringForIssueId(issueId) + ", but the expected type was " + mvPrefix + clazz.getSimpleName());
        }

        return value;
    }

    /**
     * For each definition, the rid's rows in the custom field temp tables are deleted before the
     * buffered records are spooled, so rows left under that rid from an earlier run are removed
     * first. Each delete also goes to the query execution context as a post statement, and the
     * registry becomes its handler. Definitions must already carry rids from
     * generateCalculatedValues.
     */
    public void writeCalculatedValuesToDatabase(CustomFieldRidRegistry cvo, PooledConnection conn, QueryExecutionContext qec) throws SQLException {
        Profiler.startSection("report", "ReportCalculatedValueHelper:writeCalculatedValuesToDatabase");
        ValueMultiMap recordBuffer = cvo.getRecordBuffer();
        Set<Integer> ridsReferenced = cvo.getRids();
        Set<String> statements = new HashSet<String>();

        for (CalculatedValueDefinition definition : cvo.getDefinitions()) {
            int rid = definition.getRid();
            Collection<String> delStatements = tempTableManager.constructDeleteRidStatementsForCfTempTables(rid, definition.getType());

            for (String deleteStatement : delStatements) {
                log.debug("Executing {}", deleteStatement);
                conn.executeTransformed(deleteStatement);
                qec.addPostStatement(deleteStatement);
            }
        }
        BulkInserter.spoolCustomFields(conn, tempTableManager, recordBuffer);
        qec.setHandler(cvo);
        Profiler.endSection("report", "ReportCalculatedValueHelper:writeCalculatedValuesToDatabase");
    }

    /**
     * Produces "issue key X" when the issue resolves; otherwise it gives "issue id N", including
     * "issue id null" for a null id.
     */
    private String getIssueKeyStringForIssueId(Long issueId) {
        if (issueId != null) {
            Issue issue = issueManager.getIssueObject(issueId);
            if (issue != null) {
                return "issue key " + issue.getKey();
            }
        }
        return "issue id " + issueId;
    }

    /**
     * Permission holds if either the current user or the qualifying saved-report owner is in the
     * calculated values groups. The returned scope names the owner when the saved config qualifies
     * and the owner exists, and the current user otherwise. sourceCode must not be null because
     * equals is called on it.
     */
    public UserScope hasGroovyPermission(ReportConfigs reportTemplate, SavedReportConfig savedReportConfig,
                                         String uuid, String scriptName, String sourceCode) {
        AppUser currentUser = appUserManager.getCurrentUser();
        AppUser scriptOwner = currentUser;
        boolean permission = false;

        if (cachedValuesConfigManager.userInCalculatedValuesGroups(currentUser)) {
            permission = true;
        }

        if (savedReportConfig != null) {
            String savedScriptSource = savedReportConfig.getScriptSource(uuid);
            // The owner's rights apply only when the saved config belongs to this report template
            // and its stored source for this uuid exactly equals the submitted source; any edit to
            // the script falls back to the current user.
            if (reportTemplate.getKey().equals(savedReportConfig.getReportTemplateKey()) && sourceCode.equals(savedScriptSource)) {
                AppUser owner = appUserManager.getUserByKey(savedReportConfig.getOwnerKey());
                if (owner != null) {
                    scriptOwner = owner;
                    if (cachedValuesConfigManager.userInCalculatedValuesGroups(scriptOwner)) {
                        permission = true;
                        log.debug("Owning user {} of script {} has Calculated Value permission", scriptOwner.getName(), scriptName);
                    } else {
                        log.debug("Owning user {} of script {} does not have Calculated Value permission", scriptOwner.getName(), scriptName);
                    }
                }
            }
        }
        return new UserScope(permission, scriptOwner);
    }
}
