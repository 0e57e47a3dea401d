/*
 * Streams a dashboard as a PDF download. It loads the dashboard layout sized to the requested page
 * and runs each report gadget. It then renders every remaining element through Soy templates into
 * one HTML page, which goes with the collected chart data to the PDF helper. The work is split
 * into passes over the same layout object: each walks every column's elements in order and may
 * drop elements, so the passes must run in the order service calls them (run reports, collect
 * stylesheets, collect charts, render HTML). Failures before output starts become an HTTP 500, and
 * once a layout has been loaded its temporary chart image files are deleted afterwards, whether or
 * not the export succeeded.
 */
package com.syverix.dataplane.report;

import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.ReportContext2;
import com.syverix.dataplane.ChartRegistry;
import com.syverix.dataplane.ChartDimensions;
import com.syverix.dataplane.DashboardLayoutModel;
import com.syverix.dataplane.ReportDashboardElement;
import com.syverix.dataplane.RestImageElement;
import com.syverix.dataplane.query.filters.InvalidReportObjectException;
import com.syverix.dataplane.query.jql.SyntheticDatabaseTableException;
import com.syverix.dataplane.report.data.ChartReportData;
import com.syverix.dataplane.report.data.ListReportData;
import com.syverix.dataplane.report.data.ReportDataSet;
import com.syverix.dataplane.report.data.view.DataViewKey;
import com.syverix.dataplane.report.saved.InvalidSavedReportException;
import com.syverix.dataplane.report.saved.SavedReportNotFoundException;
import com.syverix.dataplane.rest.transport.ReportDataSetTransport;
import com.syverix.dataplane.util.AppContextAutowire;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.ApplicationMessage;
import com.syverix.dataplane.util.Initialization;
import com.syverix.dataplane.util.PermissionException;
import com.syverix.dataplane.util.dashboard.DashboardColumn;
import com.syverix.dataplane.util.dashboard.DashboardColumnLayout;
import com.syverix.dataplane.util.dashboard.DashboardColumnSize;
import com.syverix.dataplane.util.dashboard.DashboardElement;
import com.syverix.dataplane.util.dashboard.DashboardService;
import com.syverix.dataplane.util.pdf.PdfHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates PDF from a {@link DashboardLayoutModel} and streams it to the user.
 */
public class DashboardDownloadServlet extends DownloadServlet {
	private static final long serialVersionUID = 991149192394123L;
	private static final Logger logger = LoggerFactory.getLogger(DashboardDownloadServlet.class);

	private Initialization initialization;
	private DashboardService dashboardService;
	private SoyTemplateRenderer soyTemplateRenderer;
	private PdfHelper pdfHelper;
	private ApplicationProperties applicationProperties;
	private WebResourceUrlProvider webResourceUrlProvider;
	private ReportGenerator reportGenerator;
	private ArsenaleConnectionFactory connectionFactory;
	private AppContextAutowire appContextAutowire;
	private AppUserManager appUserManager;
	private AppUtil appUtil;

	public DashboardDownloadServlet(Initialization initialization, DashboardService dashboardService,
			@ComponentImport SoyTemplateRenderer soyTemplateRenderer, PdfHelper pdfHelper,
			@ComponentImport ApplicationProperties applicationProperties,
			@ComponentImport WebResourceUrlProvider webResourceUrlProvider, ReportGenerator reportGenerator,
			ArsenaleConnectionFactory connectionFactory, AppContextAutowire appContextAutowire, AppUserManager appUserManager, 
			AppUtil appUtil) {
		this.initialization = initialization;
		this.dashboardService = dashboardService;
		this.soyTemplateRenderer = soyTemplateRenderer;
		this.pdfHelper = pdfHelper;
		this.applicationProperties = applicationProperties;
		this.webResourceUrlProvider = webResourceUrlProvider;
		this.reportGenerator = reportGenerator;
		this.connectionFactory = connectionFactory;
		this.appContextAutowire = appContextAutowire;
		this.appUserManager = appUserManager;
		this.appUtil = appUtil;

	}

	/**
	 * Overriding the generic service method means every HTTP method is handled the same way. It
	 * reads three parameters: dashboardId (required, parsed as a long), size (a page size name)
	 * and orientation.
	 */
	@Override
	public final void service(final ServletRequest req, final ServletResponse resp) throws IOException {
		initialization.possiblePluginEnabledEvent();

		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		HttpSession session = request.getSession();
		String dashboardIdParam = req.getParameter("dashboardId");
		String sizeParam = req.getParameter("size");
		String orientationParam = req.getParameter("orientation");
		ReportContext2 reportContext = new ReportContext2(appContextAutowire, session, request.getContextPath());
		String defaultPageSizeForLocale = AppUtil.getDefaultPageSizeForLocale(reportContext.getCurrentUserLocale());
		// A missing size falls back to the default page size for the current user's locale; an
		// explicit value is passed through unchanged to the size conversion.
		String pageSize = (sizeParam != null) ? sizeParam : defaultPageSizeForLocale;
		ChartDimensions pageDimensions = AppUtil.convertPageSizeNameToPageSize(pageSize, 96.0);
		// The label is the page size title plus the orientation word; it goes to the template as
		// dashboardPageSize and also drives the swap below, so an absent orientation yields a
		// landscape page.
		String pageSizeLabel = pageDimensions.getTitle() + " " + getOrientationName(orientationParam);
		// swap width and height for landscape pages
		if (pageSizeLabel.contains("landscape")) {
			// The swapped dimensions keep the requested size name; for example a page 800 wide and
			// 1000 high becomes 1000 wide and 800 high, and the layout is then computed for that
			// size.
			pageDimensions = new ChartDimensions(pageDimensions.getHeight(), pageDimensions.getWidth(), pageSize);
		}
		// Declared outside the try so the finally block can clean up chart images, but only when a
		// layout was actually loaded.
		DashboardLayoutModel layout = null;

		long dashboardId;
		try {
			// A missing or non-numeric dashboardId throws NumberFormatException here, which the
			// catch below turns into a 500 before any output.
			dashboardId = Long.parseLong(dashboardIdParam);
			// Resolved before the gadget check because both the no-gadgets page and the full
			// dashboard page include this stylesheet.
			String dashboardStylesheetUrl = webResourceUrlProvider.getStaticPluginResourceUrl(
					"com.syverix.dataplane:builtInReportsCommonPdfDashboard", "builtin-reports-common-pdf-dashboard.css", UrlMode.ABSOLUTE);

			layout = dashboardService.getDashboardLayout(dashboardId, pageDimensions.getWidth(), pageDimensions.getHeight());
			// When no supported gadget is visible, a PDF holding only a localized message is
			// returned instead; the finally cleanup still runs after this return.
			if (!dashboardService.areDataplaneSupportedGadgetsVisible(layout)) {
				renderNoGadgetsPage(dashboardStylesheetUrl, reportContext, request, response, layout);
				return;
			}

			PooledConnection connection = null;
			// If obtaining the connection throws SQLException, the report pass is skipped, the
			// error is logged and the export continues; the finally block closes whatever
			// connection was obtained.
			try {
				connection = connectionFactory.getDefaultConnection();
				// query data
				new ReportRunner(layout, session, connection).run();
			} catch (SQLException e) {
				logger.error("Could not obtain connection for performing dashboard export", e);

			} finally {
				AppUtil.optionallyCloseConnectionEatExceptions(connection);
			}

			// populate stylesheet url list, removing duplicates
			Map<String, Object> pageContext = new HashMap<String, Object>();
			// Order sets the CSS cascade: common styles first, then the report PDF styles, then
			// stylesheets requested by individual reports, and the dashboard stylesheet last.
			List<String> stylesheets = new ArrayList<String>();
			stylesheets.add(reportContext.getWebResourceAbsoluteUrl("com.syverix.dataplane:commonWebResources", "common-css-common.css"));
			stylesheets.add(reportContext.getWebResourceAbsoluteUrl("com.syverix.dataplane:builtInReportsCommonPdf", "builtin-reports-common-pdf-report.css"));

			// Must run after the report pass because it reads the data sets that pass just stored,
			// and elements the pass dropped are already gone from the layout.
			List<String> elemStylesheets = new StylesheetCollector(layout).run();
			// Each element stylesheet is added only if not already listed, so a report requesting
			// one of the common sheets does not load it twice.
			mergeStylesheets(stylesheets, elemStylesheets);
			// Appended unconditionally after the merge, so it is always the final entry.
			stylesheets.add(dashboardStylesheetUrl);

			// collect charts and render HTML
			ChartRegistry charts = new ChartDataCollector(layout).run();
			
			// A shared mutable holder lets the renderer report whether any element produced post
			// HTML, because the renderer's run() result is null.
			PostHtmlFlag postHtmlFlag = new PostHtmlFlag();
			// Stores rendered HTML on each element; the main template reaches it through the
			// columns placed in the page context below.
			new ElementHtmlRenderer(layout, soyTemplateRenderer, postHtmlFlag).run();

			// set data
			pageContext.put("title", layout.getId());
			pageContext.put("description", layout.getName());
			pageContext.put("byline", reportGenerator.generateBylineForCurrentUser());
			pageContext.put("columns", layout.getColumns());
			pageContext.put("stylesheets", stylesheets);
			pageContext.put("baseUri", reportContext.getBaseUri());
			pageContext.put("bodyStyle", "");
			pageContext.put("bodyClass", layout.getLayout().getCssClass());
			pageContext.put("dashboardPageSize", pageSizeLabel);
			// Only the D100 layout counts as single-column; every other layout value sets
			// multiColumn.
			pageContext.put("multiColumn", layout.getLayout() != DashboardColumnLayout.D100);
			// Read only after the renderer has run, since the flag is raised during rendering.
			pageContext.put("hasPostHtml", postHtmlFlag.isPostHtmlPresent());

			// render dashboard template and generate PDF
			writePdf(
					request,
					response,
					layout,
					charts,
					soyTemplateRenderer.render("com.syverix.dataplane:builtInReportsCommonPdfDashboard",
							"com.syverix.dataplane.builtin.reports.common.pdf.dashboard.main", pageContext));

		} catch (ReportRenderException e) {
			logger.error("Could not render response", e);
			// writePdf may already have written part of the PDF, after which the status cannot
			// change; in that case the failure is only logged.
			sendErrorIfUncommitted(response, 500);
		} catch (SoyException e) {
			logger.error("Error rendering report due to Soy exception", e);
			sendErrorIfUncommitted(response, 500);
		} catch (NumberFormatException e) {
			logger.error("Could not parse dashboard ID {}", dashboardIdParam);
			sendErrorIfUncommitted(response, 500);
		} catch (Throwable e) {
			// Catches everything else, including runtime exceptions escaping any pass, so the
			// client gets a 500 when still possible and the cleanup below runs.
			logger.error("Error generating dashboard export", e);
			sendErrorIfUncommitted(response, 500);
		} finally {
			if (layout != null) {
				// Also runs after a failure or the no-gadgets page, deleting chart image files
				// referenced by the image elements still in the layout.
				new TempChartImageCleaner(layout, appUtil).run();
			}
		}
	}

	/**
	 * Case-sensitive: only the exact value "portrait" gives portrait; null or anything else, such
	 * as "Portrait", gives "landscape".
	 */
	private String getOrientationName(String orientationParam) {
		if ("portrait".equals(orientationParam)) {
			return "portrait";
		} else {
			return "landscape";
		}
	}

	/**
	 * Renders the error template with one localized message and only the dashboard stylesheet,
	 * then writes it as a PDF with null chart data; the download is still named after the
	 * dashboard.
	 */
	private void renderNoGadgetsPage(String dashboardStylesheetUrl, ReportContext2 reportContext,
			HttpServletRequest request, HttpServletResponse response, DashboardLayoutModel layout) throws Exception {
		List<ApplicationMessage> errors = new ArrayList<ApplicationMessage>();
		errors.add(new ApplicationMessage(reportContext.getText("com.syverix.dataplane.dashboard.exportAsPdf.noGadgets")));
		Map<String, Object> pageContext = new HashMap<String, Object>();
		pageContext.put("errors", errors);
		pageContext.put("baseUri", reportContext.getBaseUri());
		pageContext.put("stylesheets", Arrays.asList(dashboardStylesheetUrl));
		String unsupportedGadgetsMessage = soyTemplateRenderer.render(
				"com.syverix.dataplane:builtInReportsCommonPdfDashboard",
				"com.syverix.dataplane.builtin.reports.common.pdf.dashboard.errorPage", pageContext);
		writePdf(request, response, layout, null, unsupportedGadgetsMessage);
	}

	/**
	 * Writes the rendered HTML as a PDF download to the response.
	 * 
	 * @param html
	 * @throws Exception
	 */
	private void writePdf(HttpServletRequest request, HttpServletResponse response, DashboardLayoutModel layout,
			ChartRegistry charts, String html) throws Exception {
		// Headers are set before pdfHelper writes any bytes, while the response is still
		// uncommitted. Closing also flushes the buffer; a close failure is only logged, so an
		// exception thrown while writing is the one that propagates.
		BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream());
		try {
			// The download filename is built from the layout id with a .pdf extension.
			setHeadersForDownload(request, response, AppUtil.getDownloadFilename(
					layout.getId(), ".pdf"), ReportFormat.PDF.getMimeType());
			pdfHelper.writePdfFile(html, applicationProperties.getBaseUrl(), charts, out);
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				logger.error("Could not close BufferedOutputStream for PDF export", e);
			}
		}
	}

	/**
	 * Base for the passes over a layout. run() visits each column and each of its elements in
	 * order, removes the element when keepElement returns false, then returns getResult().
	 * Subclasses accumulate their result in fields during keepElement, so calling run() twice on
	 * one instance adds to the earlier result. Removal changes the layout every later pass sees.
	 */
	abstract class DashboardElementProcessor<T> {
		private DashboardLayoutModel dashboardLayout;

		public DashboardElementProcessor(DashboardLayoutModel layout) {
			this.dashboardLayout = layout;
		}

		public T run() {
			for (DashboardColumn col : dashboardLayout.getColumns()) {
				ListIterator<DashboardElement> elementsItr = col.getElements().listIterator();
				while (elementsItr.hasNext()) {
					if (!keepElement(elementsItr.next())) {
						// ListIterator.remove lets elements be dropped mid-iteration without a
						// ConcurrentModificationException.
						elementsItr.remove();
					}
				}
			}
			return getResult();
		}

		protected abstract boolean keepElement(DashboardElement element);

		protected abstract T getResult();
	}

	/**
	 * Gathers the stylesheet URLs that report elements carry under the "reportStylesheets" key of
	 * their data set; it never removes an element.
	 */
	class StylesheetCollector extends DashboardElementProcessor<List<String>> {
		/**
		 * LinkedHashSet keeps first-seen order and drops duplicates; for example [a, b] followed
		 * by [b, c] gives [a, b, c].
		 */
		private LinkedHashSet<String> stylesheets = new LinkedHashSet<String>();

		public StylesheetCollector(DashboardLayoutModel layout) {
			super(layout);
		}

		@Override
		protected boolean keepElement(DashboardElement element) {
			if (element instanceof ReportDashboardElement) {
				ReportDashboardElement reportElem = (ReportDashboardElement) element;
				ListReportData stylesheetsData = (ListReportData) reportElem.getDataSet().get(
						"reportStylesheets");
				// Elements without that entry, or whose entry holds a null list, add nothing.
				if (stylesheetsData != null) {
					List<String> reportStylesheets = stylesheetsData.getList();
					if (reportStylesheets != null) {
						stylesheets.addAll(reportStylesheets);
					}
				}
			}
			return true;
		}

		protected List<String> getStylesheets() {
			// Copies the set into a new array and wraps it, so the returned list is fixed-size;
			// service only reads it as the merge source.
			return Arrays.asList(stylesheets.toArray(new String[stylesheets.size()]));
		}

		@Override
		protected List<String> getResult() {
			return getStylesheets();
		}
	}

	/**
	 * Registers each report element's default chart data under its query result set UUID, together
	 * with the PDF resolution scale taken from the size of the column holding the element.
	 * Elements without default chart data are skipped; none is removed.
	 */
	class ChartDataCollector extends DashboardElementProcessor<ChartRegistry> {
		private ChartRegistry pdfResult = new ChartRegistry();

		public ChartDataCollector(DashboardLayoutModel layout) {
			super(layout);
		}

		@Override
		protected boolean keepElement(DashboardElement element) {
			if (element instanceof ReportDashboardElement) {
				ReportDataSet dataSet = ((ReportDashboardElement) element).getDataSet();
				ChartReportData chartDataModel = (ChartReportData) dataSet.get(DataViewKey.DEFAULT_CHART.toString());
				if (chartDataModel != null) {
					DashboardColumn column = element.getParentColumn();
					pdfResult.register(dataSet.getReportQueryResultSetUuid(), column.getSize()
							.getPdfResolutionScale(), chartDataModel);
				}
			}
			return true;
		}

		protected ChartRegistry getPdfResult() {
			return pdfResult;
		}

		@Override
		protected ChartRegistry getResult() {
			return getPdfResult();
		}
	}

	/**
	 * Runs each report gadget and stores the fresh data set on its element. A report element is
	 * dropped when it has no report properties, when the result carries any error, or when one of
	 * the listed checked exceptions is thrown. Non-report elements are always kept. Unchecked
	 * exceptions are not caught here and end the whole export through service's catch.
	 */
	class ReportRunner extends DashboardElementProcessor<String> {
		private HttpSession session;
		private PooledConnection connection;

		public ReportRunner(DashboardLayoutModel dashboardLayout, HttpSession session, PooledConnection connection) {
			super(dashboardLayout);
			this.session = session;
			this.connection = connection;
		}

		@Override
		protected boolean keepElement(DashboardElement element) {
			if (element instanceof ReportDashboardElement) {
				ReportDashboardElement reportElem = (ReportDashboardElement) element;
				ReportProperties properties = reportElem.getReportProperties();

				if (properties == null) {
					return false;
				}

				String reportId = properties.getId();
				try {
					logger.debug("Running report for dashboard gadget {}", reportId);
					DashboardColumnSize dashElemSize = reportElem.getParentColumn().getSize();
					// The chart height keeps a 450:710 ratio to the column's virtual pixel width
					// using integer arithmetic; width 710 gives 450, and width 500 gives 225000 /
					// 710 = 316 after truncation.
					ReportDataSetTransport result = reportGenerator.generateReportForDashboardExport(connection,
							reportId, applicationProperties.getBaseUrl(), session, reportElem.getShow(),
							dashElemSize.getVirtualPixelWidth(), dashElemSize.getVirtualPixelWidth() * 450 / 710);

					List<ApplicationMessage> errors = result.getErrors();
					// Any error drops the whole gadget after each error title is logged, so a
					// partially failed report never reaches the PDF.
					if (errors.size() > 0) {
						for (ApplicationMessage error : errors) {
							logger.warn(
									"Report {} omitted from Dataplane Dashboard PDF export due to error: {}",
									reportId, error.getTitle());
						}
						return false;
					} else {
						// Replaces the data set that later passes read; the error list set next is
						// empty on this branch.
						reportElem.setDataSet(result.getReportDataSet());
						reportElem.setErrors(result.getErrors());
						return true;
					}
				} catch (InvalidQueryTemplateException e) {
					// Each caught exception is logged and then falls through to the return false
					// below, dropping the gadget from the PDF.
					logger.error(
							MessageFormat.format(
									"Could not render report {0} in dashboard export",
									reportId), e);
				} catch (InvalidReportRequestException e) {
					logger.error(
							MessageFormat.format(
									"Could not render report {0} in dashboard export",
									reportId), e);
				} catch (SyntheticDatabaseTableException e) {
					// Logged as a warning with the user-facing message, unlike the other cases,
					// which log as errors.
					logger.warn("JQL error when rendering report " + reportId + ": " + e.getUserMessage(), e);
				} catch (UserVisibleInputFormatException e) {
					logger.error(
							MessageFormat.format(
									"Could not render report {0} in dashboard export",
									reportId), e);
				} catch (InvalidSavedReportException e) {
					logger.error(
							MessageFormat.format(
									"Could not render report {0} in dashboard export",
									reportId), e);
				} catch (SavedReportNotFoundException e) {
					logger.error(
							MessageFormat.format(
									"Could not render report {0} in dashboard export",
									reportId), e);
				} catch (PermissionException e) {
					logger.error(
							MessageFormat.format(
									"Could not render report {0} in dashboard export",
									reportId), e);
				} catch (InvalidReportObjectException e) {
					logger.error(
							MessageFormat.format(
									"Could not render report {0} in dashboard export",
									reportId), e);
				} catch (CustomizerException e) {
					logger.error(
							MessageFormat.format(
									"Could not render report {0} in dashboard export",
									reportId), e);
				}
				return false;
			}
			return true;
		}

		/**
		 * Produces no summary; run() returns null and is called only for its effect on the layout.
		 */
		protected String getSummary() {
			return null;
		}

		@Override
		protected String getResult() {
			return getSummary();
		}
	}
	
	/**
	 * Mutable boolean shared between service and ElementHtmlRenderer; it starts false and only the
	 * renderer sets it, always to true.
	 */
	class PostHtmlFlag {
		private boolean postHtmlPresent = false;

		public PostHtmlFlag() {
		}

		public boolean isPostHtmlPresent() {
			return postHtmlPresent;
		}

		public void setPostHtmlPresent(boolean postHtmlPresent) {
			this.postHtmlPresent = postHtmlPresent;
		}
	}

	/**
	 * Renders each element's inline template data into its HTML. When the element also supplies
	 * post template data, the same template module and path are rendered again into its post HTML.
	 * No element is removed.
	 */
	class ElementHtmlRenderer extends DashboardElementProcessor<String> {
		private SoyTemplateRenderer renderer;
		private PostHtmlFlag postHtmlFlag;

		public ElementHtmlRenderer(DashboardLayoutModel dashboardLayout, SoyTemplateRenderer renderer, PostHtmlFlag postHtmlFlag) {
			super(dashboardLayout);
			this.renderer = renderer;
			this.postHtmlFlag = postHtmlFlag;
		}

		@Override
		protected boolean keepElement(DashboardElement element) {
			Map<String, ?> inlineTemplateData = element.getSoyTemplateData(DashboardElement.TemplateData.INLINE);
			try {
				element.setRenderedHtml(renderer.render(element.getSoyTemplateModule(), element.getSoyTemplatePath(), inlineTemplateData));
			
				// repeat but with post template data
				Map<String, ?> postTemplateData = element.getSoyTemplateData(DashboardElement.TemplateData.POST);
				// Null post data means the element has no post section. The flag is raised only
				// for non-empty post HTML, so an empty render leaves it unchanged.
				if (postTemplateData != null) {
					String renderedPostHtml = renderer.render(element.getSoyTemplateModule(), element.getSoyTemplatePath(), postTemplateData);
					element.setRenderedPostHtml(renderedPostHtml);
					if (renderedPostHtml != null && renderedPostHtml.length() > 0){
						postHtmlFlag.setPostHtmlPresent(true);
					}
				}
			} catch (SoyException e) {
				// Covers both renders: if the inline render fails, the post render is not
				// attempted and the element is still kept.
				logger.error("Could not render Soy template " + element.getSoyTemplatePath(), e);
			}

			return true;
		}

		protected String getSummary() {
			return null;
		}

		@Override
		protected String getResult() {
			return getSummary();
		}
	}

	/**
	 * Deletes the chart image file behind each image element's chart URI, resolving the URI to an
	 * absolute path through AppUtil. A null URI is skipped, the result of delete is ignored, and
	 * any Throwable is logged per element so one failure does not stop the rest.
	 */
	class TempChartImageCleaner extends DashboardElementProcessor<String> {
		AppUtil appUtil;

		public TempChartImageCleaner(DashboardLayoutModel dashboardLayout, AppUtil appUtil) {
			super(dashboardLayout);
			this.appUtil = appUtil;
		}

		@Override
		protected boolean keepElement(DashboardElement element) {
			if (element instanceof RestImageElement) {
				RestImageElement restImgElem = (RestImageElement) element;
				String chartUri = restImgElem.getChartUri();
				if (chartUri != null) {
					// Declared outside the try so the log message can show the path, which is
					// still null if resolving the URI failed.
					String chartImagePath = null;
					try {
						chartImagePath = appUtil.getJiraChartResourceAbsolutePath(chartUri);
						File f = new File(chartImagePath);
						f.delete();
					} catch (Throwable t) {
						logger.error("Could not remove temporary chart image " + chartImagePath, t);
					}
				}
			}
			return true;
		}

		protected String getSummary() {
			return null;
		}

		@Override
		protected String getResult() {
			return getSummary();
		}
	}

	/**
	 * Appends each source entry missing from the target, keeping source order; for example target
	 * [x, y] and source [y, z] give [x, y, z]. Duplicates already in the target are left as they
	 * are.
	 */
	private void mergeStylesheets(List<String> targetStylesheets, List<String> sourceStylesheets) {
		for (String stylesheet : sourceStylesheets) {
			if (!targetStylesheets.contains(stylesheet)) {
				targetStylesheets.add(stylesheet);
			}
		}
	}
}
