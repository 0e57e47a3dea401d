/*
 * Runs Groovy customizer scripts through the report phases: config, query, secure query, result,
 * render and export. Each run method first executes the context's script lazily and at most once,
 * after a permission check; the script registers weighted closures on the report customizer. Most
 * phases then run the negative-weight closures, call the template's own hook, and run the
 * zero-or-positive-weight closures. The secure-query phase calls only the template hook. Config
 * failures are collected into a list, while the other phases let exceptions propagate. Permission
 * comes from the current user's or the saved report owner's membership in the customizer groups.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.CustomizerScriptResult;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.ReportConfigs;
import com.syverix.dataplane.ReportLayout;
import com.syverix.dataplane.ReportParameters;
import com.syverix.dataplane.SavedReportConfig;
import com.syverix.dataplane.UserScope;
import com.syverix.dataplane.ViewEntry;
import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.groovy.GroovyManager;
import com.syverix.dataplane.query.QueryConfig;
import com.syverix.dataplane.query.jql.JqlConverter;
import com.syverix.dataplane.query.result.MatrixFactory;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.report.ReportGenerator;
import com.syverix.dataplane.report.saved.InvalidSavedReportException;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.report.saved.SavedReportNotFoundException;
import com.syverix.dataplane.util.AppContextAutowire;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.PermissionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import groovy.lang.Closure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CustomizerManager {
	private static final Logger log = LoggerFactory.getLogger(CustomizerManager.class);
	private GroovyManager groovyManager;
	private AppContextAutowire appContextAutowire;
	private AppUserManager appUserManager;
	private I18nResolver i18nResolver;
	private SavedReportManager savedReportManager;
	private ConfigManager configManager;
	private CachedValuesConfigManager cachedValuesConfigManager;
	private ArsenaleConnectionFactory connectionFactory;
	private JqlConverter jqlConverter;

	public CustomizerManager(GroovyManager groovyManager, AppContextAutowire appContextAutowire,
			AppUserManager appUserManager, @ComponentImport I18nResolver i18nResolver,
			SavedReportManager savedReportManager, ConfigManager configManager,
			CachedValuesConfigManager cachedValuesConfigManager, ArsenaleConnectionFactory connectionFactory,
			JqlConverter jqlConverter) {
		this.groovyManager = groovyManager;
		this.appContextAutowire = appContextAutowire;
		this.appUserManager = appUserManager;
		this.i18nResolver = i18nResolver;
		this.savedReportManager = savedReportManager;
		this.configManager = configManager;
		this.cachedValuesConfigManager = cachedValuesConfigManager;
		this.connectionFactory = connectionFactory;
		this.jqlConverter = jqlConverter;
	}

	public CustomizerContext createCustomizerContext(ReportConfigs reportTemplate, PooledConnection conn,
			String groovyScript, HttpSession session, String contextPath, String fromSavedReportId) {
		// The two overloads take the connection and the template in opposite orders. This one
		// passes a null ReportGenerator.
		return createCustomizerContext(null, conn, reportTemplate, groovyScript, session, contextPath,
				fromSavedReportId);
	}

	public CustomizerContext createCustomizerContext(ReportGenerator reportGenerator, PooledConnection conn,
			ReportConfigs reportTemplate, String groovyScript, HttpSession session, String contextPath,
			String fromSavedReportId) {
		return new CustomizerContext(conn, reportTemplate, groovyScript, appContextAutowire, connectionFactory,
				jqlConverter, reportGenerator, session, contextPath, fromSavedReportId);
	}

	/* Config customization */
	public List<Throwable> runConfigCustomizers(CustomizerContext context) {
		// Each of the three steps sits in its own try block, so a failing script or pre-closure
		// still lets the template hook and the post-closures run. An empty list means every step
		// succeeded.
		List<Throwable> exceptions = new ArrayList<Throwable>();

		try {
			executeGroovyScript(context);
			runClosures(context, context.getReportCustomizer().getConfigClosures(), ClosureMode.PRE_TEMPLATE);
		} catch (Throwable t) {
			exceptions.add(t);
		}

		try {
			context.getReportTemplate().customizeReport(context, context.getReportCustomizer());
		} catch (Throwable t) {
			exceptions.add(t);
		}

		try {
			runClosures(context, context.getReportCustomizer().getConfigClosures(), ClosureMode.POST_TEMPLATE);
		} catch (Throwable t) {
			exceptions.add(t);
		}

		return exceptions;
	}

	/* Query customization */
	public void runQueryCustomizers(CustomizerContext context, ReportParameters rgp, ReportLayout rgContext)
			throws CustomizerSyntaxException, CustomizerUserVisibleException {

		executeGroovyScript(context);
		// The parameters and layout are set before any closure runs so that the closures can read
		// them.
		context.getReportCustomizer().getQueryCustomizer().setReportGeneratorParameters(rgp);
		context.getReportCustomizer().getQueryCustomizer().setReportGeneratorContext(rgContext);
		runClosures(context, context.getReportCustomizer().getQueryClosures(), ClosureMode.PRE_TEMPLATE);
		context.getReportTemplate().validateCustomization(context, context.getReportCustomizer());
		runClosures(context, context.getReportCustomizer().getQueryClosures(), ClosureMode.POST_TEMPLATE);
	}

	/* Secure query customization */
	public void runSecureQueryCustomizers(CustomizerContext context, ReportParameters rgp,
			List<QueryConfig> queryConfigs) throws CustomizerException {

		executeGroovyScript(context);
		// This phase runs no closures, only the template's secure-query hook on the given query
		// configs.
		context.getSecureQueryCustomizer().setQueryConfigs(queryConfigs);
		context.getReportTemplate().customizeSecureQuery(context, context.getSecureQueryCustomizer());
	}

	/* Result customization */
	public void runResultCustomizers(CustomizerContext context, QueryResultSet queryResultSet, ReportParameters rgp,
			List<ViewEntry> queryViewAndParentTemplates) throws CustomizerException {

		executeGroovyScript(context);

		ResultCustomizerImpl resultCustomizer = context.getReportCustomizer().getResultCustomizer();
		// The result set receives the customizer's persistence object before the closures run.
		queryResultSet.setCustomizerPersistence(context.getReportCustomizer().getCustomizerPersistence());
		resultCustomizer.setQueryResultSet(queryResultSet);
		resultCustomizer.setReportGeneratorParameters(rgp);
		resultCustomizer.setQueryViewsAndParentTemplates(queryViewAndParentTemplates);
		runClosures(context, context.getReportCustomizer().getResultClosures(), ClosureMode.PRE_TEMPLATE);
		context.getReportTemplate().finishCustomization(context, context.getReportCustomizer());
		runClosures(context, context.getReportCustomizer().getResultClosures(), ClosureMode.POST_TEMPLATE);
	}

	/* Render customization */
	public void runRenderCustomizers(CustomizerContext context, QueryResultSet queryResultSet) throws CustomizerException {
		executeGroovyScript(context);
		context.getReportCustomizer().getRenderCustomizer().setQueryResultSet(queryResultSet);
		runClosures(context, context.getReportCustomizer().getRenderClosures(), ClosureMode.PRE_TEMPLATE);
		context.getReportTemplate().initCustomization(context);
		runClosures(context, context.getReportCustomizer().getRenderClosures(), ClosureMode.POST_TEMPLATE);
	}

	public RenderCustomizerImpl getRenderCustomizer(CustomizerContext context) {
		return context.getReportCustomizer().getRenderCustomizer();
	}

	/* Export customization */
	public void runExportCustomizers(CustomizerContext context) throws CustomizerException {
		executeGroovyScript(context);
		runClosures(context, context.getReportCustomizer().getExportClosures(), ClosureMode.PRE_TEMPLATE);
		context.getReportTemplate().disposeCustomization(context);
		runClosures(context, context.getReportCustomizer().getExportClosures(), ClosureMode.POST_TEMPLATE);
	}

	public ExportCustomizerImpl getExportCustomizer(CustomizerContext context) {
		return context.getReportCustomizer().getExportCustomizer();
	}

	/**
	 * PRE_TEMPLATE selects weights below zero and POST_TEMPLATE selects zero and above, so each
	 * closure falls into exactly one mode per phase.
	 */
	enum ClosureMode {
		PRE_TEMPLATE, POST_TEMPLATE
	}

	@SneakyThrows
	private void executeGroovyScript(CustomizerContext context) {
		// A null or empty script, or one already run on this context, makes the call a no-op,
		// which lets every phase call it.
		if (StringUtils.isEmpty(context.getGroovyScript()) || context.wasGroovyExecuted()) {
			return;
		}

		UserScope scriptPermission = resolveScriptPermission(context);
		if (!scriptPermission.isGlobal()) {
			AppUser currentUser = context.getAppUserManager().getCurrentUser();
			String currentUserName = (currentUser != null) ? currentUser.getName() : "*anonymous*";
			AppUser scopedUser = scriptPermission.getUser();
			String scopedUserName = (scopedUser != null) ? scopedUser.getName() : "*none*";
			// The scoped user is the current user unless a saved report's owner was found. So with
			// no saved report the names match and the "owned" message is chosen; with a saved
			// report owned by someone else and neither user permitted, the "shared" message is
			// chosen.
			String message = scopedUserName.equals(currentUserName)
					? "com.syverix.dataplane.error.noPermissionToRunOwnedCustomizerScript"
					: "com.syverix.dataplane.error.noPermissionToRunSharedCustomizerScript";
			throw new CustomizerUserVisibleException(i18nResolver.getText(message));
		}
		// The flag is set before the script runs, so a script that fails here is not retried in
		// later phases. A failed permission check leaves it unset.
		context.setGroovyExecuted(true);

		final Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("matrixFactory", new MatrixFactory());
		vars.put("config", context.getReportCustomizer().getConfigCustomizer());
		vars.put("render", context.getReportCustomizer().getRenderCustomizer());
		vars.put("chart", context.getReportCustomizer().getRenderCustomizer().chart());
		vars.put("table", context.getReportCustomizer().getRenderCustomizer().table());
		vars.put("result", context.getReportCustomizer().getResultCustomizer());
		vars.put("query", context.getReportCustomizer().getQueryCustomizer());
		vars.put("export", context.getReportCustomizer().getExportCustomizer());
		// Scripts get ANY bound to null.
		vars.put("ANY", null);

		// The script runs with both the current user and the user from the permission scope, which
		// may be the saved report's owner.
		final CustomizerScriptResult scriptResult = groovyManager.executeCustomizerScript(
				context.getAppUserManager().getCurrentUser(), scriptPermission.getUser(),
				context.getReportCustomizer(), vars, context.getGroovyScriptTiming(), i18nResolver,
				context.getGroovyScript(), context);
		// A sandbox is kept only when the result is sandboxed; otherwise it stays null for the
		// later closure calls.
		if (scriptResult.isSandboxed()) {
			context.setGroovySandbox(scriptResult.getSandbox());
		}
	}

	private void runClosures(CustomizerContext context, List<ClosureAndWeight> closures, ClosureMode mode) {
		// Sorts the customizer's own list in place, in ClosureAndWeight's natural order, before
		// filtering by mode.
		Collections.sort(closures);
		List<Closure<String>> toExecute = new ArrayList<Closure<String>>();
		for (ClosureAndWeight current : closures) {
			if ((mode == ClosureMode.PRE_TEMPLATE && current.getWeight() < 0)
					|| (mode == ClosureMode.POST_TEMPLATE && current.getWeight() >= 0)) {
				log.debug("Running closure with weight {} in mode {}", current.getWeight(), mode);
				toExecute.add(current.getClosure());
			}
		}
		// When no closure matches the mode, invokeClosures is not called.
		if (toExecute.size() > 0) {
			groovyManager.invokeClosures(context.getGroovySandbox(), context.getGroovyScriptTiming(), toExecute);
		}
	}

	/**
	 * Grants permission if the current user is in the customizer groups, or if a saved report
	 * matches the template key and exact script text and its owner is in those groups. The scope
	 * flag is only ever raised, so a permitted current user keeps permission even when the owner
	 * lacks it. The returned user is the owner when one resolves, otherwise the current user.
	 */
	private UserScope resolveScriptPermission(CustomizerContext context) {
		String fromSavedReportId = context.getFromSavedReportId();
		String groovyScript = context.getGroovyScript();

		AppUser currentUser = appUserManager.getCurrentUser();
		boolean scope = false;
		AppUser user = currentUser;
		if (cachedValuesConfigManager.userInCustomizerGroups(currentUser)) {
			scope = true;
		}

		if (fromSavedReportId != null) {
			try {
				SavedReportConfig reportConfig = savedReportManager.getReportConfig(fromSavedReportId);
				if (reportConfig != null && context.getReportTemplate().getKey().equals(reportConfig.getKey())
						&& groovyScript.equals(reportConfig.getGroovyScript())) {
					user = appUserManager.getUserByKey(reportConfig.getUserKey());
					if (user != null) {
						if (cachedValuesConfigManager.userInCustomizerGroups(user)) {
							scope = true;
							log.debug("Owning user {} of script has customizer script permission", user.getName());
						} else {
							log.debug("Owning user {} of script does not have customizer script permission",
									user.getName());
						}
					} else {
						// An owner key that resolves to no user falls back to the current user.
						user = currentUser;
					}
				}
			} catch (PermissionException e) {
				log.error("Got permission error trying to validate saved report", e);
			} catch (InvalidSavedReportException e) {
				log.error("Found an invalid saved report", e);
			} catch (SavedReportNotFoundException e) {
				log.error("The saved report was not found", e);
			}
		}
		return new UserScope(scope, user);
	}
}
