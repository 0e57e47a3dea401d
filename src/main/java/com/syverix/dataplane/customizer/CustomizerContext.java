/*
 * Holds the state shared by every customizer phase of one report run. That state covers the
 * connection, the report template, the Groovy script source and the services passed in by
 * CustomizerManager, plus a report customizer and a secure-query customizer that each receive this
 * context. The groovyExecuted flag and the sandbox are mutable so that CustomizerManager runs the
 * script at most once per context and later closure calls reuse the sandbox that run produced.
 * Script timings are gathered in one GroovyScriptTiming for the context's lifetime.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.GroovySandboxFilter;
import com.syverix.dataplane.GroovyScriptTiming;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.ReportContext2;
import com.syverix.dataplane.ReportConfigs;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.query.jql.JqlConverter;
import com.syverix.dataplane.report.ReportGenerator;
import com.syverix.dataplane.util.AppContextAutowire;

import javax.servlet.http.HttpSession;

public class CustomizerContext extends ReportContext2 {
	private PooledConnection conn;
	private ReportConfigs reportTemplate;
	private String groovyScript;
	private ReportCustomizerImpl reportCustomizer;
	private SecureQueryCustomizer secureQueryCustomizer;
	/**
	 * CustomizerManager sets this to true just before running the script, so later phases on the
	 * same context skip it.
	 */
	private boolean groovyExecuted;
	/**
	 * Stays null unless a sandboxed script run stores its sandbox here, and runClosures passes
	 * whatever value is here, null included.
	 */
	private GroovySandboxFilter groovySandbox;
	/**
	 * When non-null, permission checks may use the owner of this saved report if its template key
	 * and script text match this context.
	 */
	private String fromSavedReportId;
	private GroovyScriptTiming groovyScriptTiming;
	private ArsenaleConnectionFactory connectionFactory;
	private JqlConverter jqlConverter;
	private ReportGenerator reportGenerator;

	public CustomizerContext(PooledConnection conn, ReportConfigs reportTemplate, String groovyScript,
	                         AppContextAutowire appContextAutowire, ArsenaleConnectionFactory connectionFactory,
	                         JqlConverter jqlConverter, ReportGenerator reportGenerator, HttpSession session,
	                         String contextPath, String fromSavedReportId
	) {

		super(appContextAutowire, session, contextPath);
		this.conn = conn;
		this.reportTemplate = reportTemplate;
		this.groovyScript = groovyScript;
		this.connectionFactory = connectionFactory;
		this.jqlConverter = jqlConverter;
		this.reportGenerator = reportGenerator;

		// Both customizers receive this reference before fromSavedReportId, groovyExecuted,
		// groovySandbox and groovyScriptTiming are assigned, so their constructors see those
		// fields still at their defaults.
		reportCustomizer = new ReportCustomizerImpl(this);
		secureQueryCustomizer = new SecureQueryCustomizer(this);
		this.fromSavedReportId = fromSavedReportId;
		groovyExecuted = false;
		groovySandbox = null;
		groovyScriptTiming = new GroovyScriptTiming();
	}

	public PooledConnection getConn() {
		return conn;
	}

	public ReportConfigs getReportTemplate() {
		return reportTemplate;
	}

	public String getGroovyScript() {
		return groovyScript;
	}

	public ReportCustomizerImpl getReportCustomizer() {
		return reportCustomizer;
	}

	public void setReportCustomizer(ReportCustomizerImpl reportCustomizer) {
		this.reportCustomizer = reportCustomizer;
	}

	public boolean wasGroovyExecuted() {
		return groovyExecuted;
	}

	public void setGroovyExecuted(boolean groovyExecuted) {
		this.groovyExecuted = groovyExecuted;
	}

	public SecureQueryCustomizer getSecureQueryCustomizer() {
		return secureQueryCustomizer;
	}

	public String getFromSavedReportId() {
		return fromSavedReportId;
	}

	public GroovySandboxFilter getGroovySandbox() {
		return groovySandbox;
	}

	public void setGroovySandbox(GroovySandboxFilter groovySandbox) {
		this.groovySandbox = groovySandbox;
	}

	public GroovyScriptTiming getGroovyScriptTiming() {
		return groovyScriptTiming;
	}

	public ArsenaleConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	public JqlConverter getJqlConverter() {
		return jqlConverter;
	}

	public ReportGenerator getReportGenerator() {
		return reportGenerator;
	}
}
