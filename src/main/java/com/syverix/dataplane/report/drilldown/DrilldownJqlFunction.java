/*
 * Implements the dataplaneReport JQL function, which turns a stored query result set id and a
 * drilldown row id into the list of issues behind that report row. getValues and both validate
 * overloads all pass into internalGetValues. It checks the arguments, then looks for the issue
 * list in a shared cache keyed by user, both ids and the version string. On a miss it asks
 * ReportGenerator over a pooled connection and stores the result. Failures become localised
 * messages in a MessageSet, which only validate returns, and sanitiseOperand blanks the arguments
 * so that a sanitised clause is reported rather than evaluated.
 */
package com.syverix.dataplane.report.drilldown;

import com.syverix.dataplane.CacheWrapper;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.Profiler;
import com.syverix.dataplane.VersionInfo;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.legacy.jira6.Jira6Helper;
import com.syverix.dataplane.query.result.QueryResultSetNotFoundException;
import com.syverix.dataplane.report.InvalidReportRequestException;
import com.syverix.dataplane.report.ReportGenerator;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.PermissionException;
import com.syverix.dataplane.util.cache.AppCacheException;
import com.syverix.dataplane.util.cache.AppCacheManager;
import com.syverix.dataplane.util.cache.SimpleCacheException;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.ClauseSanitisingJqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Report drill down JQL implementation
 *
 *
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class DrilldownJqlFunction implements ClauseSanitisingJqlFunction, JqlFunction
{
	private static final Logger log = LoggerFactory.getLogger(DrilldownJqlFunction.class);

    private ReportGenerator reportGenerator;
    private ArsenaleConnectionFactory connectionFactory;
    private I18nResolver i18nResolver;
    // Null when the cache could not be set up; every lookup and store in internalGetValues checks
    // it and then generates the drilldown each time.
    private CacheWrapper cache;
    private Jira6Helper jira6Helper;

    public DrilldownJqlFunction(ReportGenerator reportGenerator, ArsenaleConnectionFactory connectionFactory,
                                I18nResolver i18nResolver, AppCacheManager cacheManager, AppUtil appUtil, Jira6Helper jira6Helper)
    {
        this.reportGenerator = reportGenerator;
        this.connectionFactory = connectionFactory;
        this.i18nResolver = i18nResolver;
        this.jira6Helper = jira6Helper;

        try
        {
            // The unreachable throw only makes the catch below legal, since javac rejects catching
            // a checked exception that the try body cannot throw.
            if (false) throw (AppCacheException) null; // getSimpleCache throws it undeclared (AppCacheManager.sneakyThrow)
            this.cache = cacheManager.getSimpleCache("com.syverix.dataplane.caches.jqlCache");
        }
        catch (AppCacheException e)
        {
            log.error("Error configuring the JQL cache -- queries won't be cached");
            // Queries still work without the cache; they just regenerate the issue list on every
            // call.
            this.cache = null;
        }
    }

    /* (non-Javadoc)
     * @see com.atlassian.jira.plugin.jql.function.Initialisable#init(com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor)
     */
    @Override
    public void init(@Nonnull JqlFunctionModuleDescriptor moduleDescriptor) {
    }

    /* (non-Javadoc)
     * @see com.atlassian.jira.plugin.jql.function.JqlFunction#getDataType()
     */
    @Override
    public JiraDataType getDataType()
    {
        // Together with isList, declares that the function yields a list of issue values, one
        // literal per string the drilldown returns.
        return JiraDataTypes.ISSUE;
    }

    /* (non-Javadoc)
     * @see com.atlassian.jira.plugin.jql.function.JqlFunction#getFunctionName()
     */
    @Override
    public String getFunctionName()
    {
        return "dataplaneReport";
    }

    /* (non-Javadoc)
     * @see com.atlassian.jira.plugin.jql.function.JqlFunction#getMinimumNumberOfExpectedArguments()
     */
    @Override
    public int getMinimumNumberOfExpectedArguments()
    {
        // Only the first two arguments are read; any beyond them are ignored.
        return 2;
    }

    /* (non-Javadoc)
     * @see com.atlassian.jira.plugin.jql.function.JqlFunction#isList()
     */
    @Override
    public boolean isList()
    {
        return true;
    }

    // Builds the percent-encoded JQL that calls this function: ids "abc" and "r1" give
    // issue%20in%20dataplaneReport(%22abc%22%2c%22r1%22), which decodes to issue in
    // dataplaneReport("abc","r1"). The ids are appended as given, with no encoding of their own,
    // and the name must match getFunctionName.
    public static String buildUriEncodedJqlQuery(String queryResultSetId, String drilldownRowId)
    {
        return "issue%20in%20" +
                "dataplaneReport" +
                "(%22" +
                queryResultSetId +
                "%22%2c%22" +
                drilldownRowId +
                "%22)";
    }

    // With user key u1, result set 42 and row 7 the key is "u1-42-7-" followed by the version
    // string, and with no user it starts with "-". Including the version keeps entries written
    // under another version from being found.
    private static String buildCacheKey(AppUser user, String queryResultSetId, String drilldownRowId)
    {
        return (user != null ? user.getKey() : "") + "-" + 
               queryResultSetId + "-" + 
               drilldownRowId + "-" +
               VersionInfo.getVersionString();
    }

    /**
     * Checks whether the function arguments are missing or were sanitised to an empty first argument.
     *
     * @param args query function parameters to test
     * @return Whether or not the given parameters are empty
     *
     */
    private boolean isArgumentsEmpty(List<String> args)
    {
        // sanitiseOperand replaces the arguments with one empty string, so this check covers both
        // that case and a call with no arguments.
        return args.size() == 0 || args.get(0).isEmpty();
    }

    // Permission checks run unless the query context overrides security. The MessageSet built here
    // is never read afterwards, so any error in this path just yields an empty list.
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull FunctionOperand operand, @Nonnull TerminalClause clause)
    {
        return internalGetValues(jira6Helper.queryCreationContextGetUser(queryCreationContext), operand, clause, new MessageSetImpl(), !queryCreationContext.isSecurityOverriden());
    }

    private List<QueryLiteral> internalGetValues(@Nonnull AppUser user, @Nonnull FunctionOperand operand, @Nonnull TerminalClause clause, @Nonnull MessageSet messages, @Nonnull Boolean checkPermissions)
    {
        // results stays empty on every error path and is still returned.
        List<QueryLiteral> results = new ArrayList<QueryLiteral>();
        boolean cached = false;

        // Profiling runs only with debug logging on, matching the guarded end section near the
        // return.
        if (log.isDebugEnabled())
        {
            Profiler.resetContext("jqlProfiling");
            Profiler.startSection("jqlProfiling", "internalGetValues");
        }
        
        List<String> args = operand.getArgs();

        if (isArgumentsEmpty(args))
        {
            // Clause sanitized before execution
            messages.addErrorMessage(i18nResolver.getText("com.syverix.dataplane.jqlFunction.wasSanitised", new Serializable[]{getFunctionName()}));
            return results;
        }
        else if (args.size() < getMinimumNumberOfExpectedArguments())
        {
            // For example, a single non-empty argument lands here and the message names the
            // function and the minimum of 2.
            messages.addErrorMessage(i18nResolver.getText("com.syverix.dataplane.jqlFunction.incorrectArgumentCount", new Serializable[]{getFunctionName(), Integer.valueOf(getMinimumNumberOfExpectedArguments())}));
            return results;
        }

        String queryResultSetId = args.get(0);
        String drilldownRowId = args.get(1);

        // Try the cache
        PooledConnection connection = null;
        String cacheKey = buildCacheKey(user, queryResultSetId, drilldownRowId);
        
        try
        {
            // On a hit the cached list is used as is and no connection is opened.
            List drilldownIssues = cache != null ? (List)cache.get(cacheKey) : null;
            List<String> issues;
            if (drilldownIssues != null)
            {
                issues = drilldownIssues;
                cached = true;
            }
            else
            {
                connection = connectionFactory.getDefaultConnection();
                // The result is stored only after generateDrilldown returns, so a call that throws
                // leaves nothing in the cache.
                issues = reportGenerator.generateDrilldown(queryResultSetId, drilldownRowId, user, connection, checkPermissions);
                
                // Adding it to the cache
                if (cache != null)
                    cache.put(cacheKey, issues);
            }

            for (String issue : issues)
            {
                // Each returned string becomes a literal tied to this operand.
                QueryLiteral literal = new QueryLiteral(operand, issue);
                results.add(literal);
            }
        }
        catch (QueryResultSetNotFoundException e)
        {
            messages.addErrorMessage(i18nResolver.getText("com.syverix.dataplane.jqlFunction.queryResultSetNotFound", new Serializable[]{getFunctionName()}));
        }
        catch (InvalidReportRequestException e)
        {
            messages.addErrorMessage(i18nResolver.getText("com.syverix.dataplane.jqlFunction.queryResultSetReadError", new Serializable[]{getFunctionName()}));
        }
        catch (PermissionException e)
        {
            AppUser requiredUser = e.getRequiredUser();
            // When the exception names no required user, a generic localised text stands in for
            // the user name.
            String requiredUserName = requiredUser != null ? requiredUser.getDisplayName() : i18nResolver.getText("com.syverix.dataplane.jqlFunction.permissionError.differentUser");
            messages.addErrorMessage(i18nResolver.getText("com.syverix.dataplane.jqlFunction.permissionError", new Serializable[]{getFunctionName(), requiredUserName}));
        }
        catch (DrilldownNotFoundException e)
        {
            // A missing drilldown gets the same message as a missing query result set.
            messages.addErrorMessage(i18nResolver.getText("com.syverix.dataplane.jqlFunction.queryResultSetNotFound", new Serializable[]{getFunctionName()}));
        }
        catch (DrilldownRowNotFoundException e)
        {
            messages.addErrorMessage(i18nResolver.getText("com.syverix.dataplane.jqlFunction.drilldownRowNotFound", new Serializable[]{getFunctionName()}));
        }
        catch (SimpleCacheException e)
        {
            messages.addErrorMessage(i18nResolver.getText("com.syverix.dataplane.jqlFunction.internalError", new Serializable[]{getFunctionName()}));
        }
        catch (Exception e)
        {
        	// Any other exception is only logged and adds no message.
        	log.error("Got exception in drilldown", e);
        }
        finally
        {
            // connection is still null after a cache hit, so only a connection opened on a miss is
            // there to close.
            AppUtil.optionallyCloseConnectionEatExceptions(connection); 
        }

        if (log.isDebugEnabled())
        {
        	Profiler.endSection("jqlProfiling", "internalGetValues");
        	log.debug("internalGetValues called: " + Profiler.getTotalTime("jqlProfiling") + " ms" + (cached ? " (cached)" : ""));
        }
        
        return results;
    }

    /* (non-Javadoc)
     * @see com.atlassian.jira.plugin.jql.function.JqlFunction#validate(com.atlassian.jira.user.ApplicationUser, com.atlassian.query.operand.FunctionOperand, com.atlassian.query.clause.TerminalClause)
     */
    @Override
    public MessageSet validate(ApplicationUser user, @Nonnull FunctionOperand operand, @Nonnull TerminalClause clause) {
        MessageSetImpl messages = new MessageSetImpl();
        
        // Runs the full lookup with permission checks always on and keeps only the messages. A
        // successful run also fills the cache for the later getValues call.
        internalGetValues(AppUser.toAppUser(user), operand, clause, messages, true);
        
        return messages;
    }

    @Override
    public MessageSet validate(User searcher, @Nonnull FunctionOperand operand, @Nonnull TerminalClause clause) {
        MessageSetImpl messages = new MessageSetImpl();
        
        // Same as the ApplicationUser overload, for the older User type.
        internalGetValues(AppUser.toAppUser(searcher), operand, clause, messages, true);
        
        return messages;
    }

    /* (non-Javadoc)
     * @see com.atlassian.jira.plugin.jql.function.ClauseSanitisingJqlFunction#sanitiseOperand(com.atlassian.jira.user.ApplicationUser, com.atlassian.query.operand.FunctionOperand)
     */
    @Override
    public FunctionOperand sanitiseOperand(ApplicationUser user, @Nonnull FunctionOperand operand) {
        // Keeps the function name but replaces every argument with one empty string, which
        // internalGetValues then reports as a sanitised clause.
        return new FunctionOperand(operand.getName(), Collections.singletonList(""));
    }

    @Override
    public FunctionOperand sanitiseOperand(User searcher, @Nonnull FunctionOperand operand) {
        return new FunctionOperand(operand.getName(), Collections.singletonList(""));
    }

}
