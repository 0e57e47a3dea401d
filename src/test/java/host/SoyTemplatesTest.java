/*
 * Renders the plug-in's built-in Soy templates with the Soy renderer bean of a started host and
 * checks the markup they produce. One host is started before all tests and closed after them, and
 * both test methods share its renderer. The PDF test builds a report data set, renders the
 * table-and-statistics view, parses the output as XML and checks the text, a hidden column, the
 * page size and the stylesheet link. The email test renders the subscription email from a plain
 * parameter map and checks escaping and which wording appears.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.syverix.dataplane.ServerSideSoyTemplate;
import com.syverix.dataplane.report.data.ReportDataSet;
import com.syverix.dataplane.report.data.ScalarReportData;
import com.syverix.dataplane.report.data.TableReportData;
import com.syverix.dataplane.report.data.view.TableDataViewCell;
import com.syverix.dataplane.report.templates.util.BuiltInSoyTemplates;
import com.syverix.dataplane.util.ApplicationMessage;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** The plug-in's server-side templates rendered by the host's Soy renderer, with the data the plug-in hands over. */
class SoyTemplatesTest {
    private static HostUnderTest host;
    private static SoyTemplateRenderer renderer;

    @BeforeAll
    static void start() throws Exception {
        host = HostUnderTest.start();
        // The renderer comes from the host's application context, so every test fails if the host
        // did not start.
        renderer = host.handle().getContext().getBean(SoyTemplateRenderer.class);
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @Test
    void pdfTableStatViewIsXhtmlWithTheTitleStatisticsAndVisibleColumns() throws Exception {
        ReportDataSet dataSet = new ReportDataSet();
        // The angle brackets test escaping: the XML parse below only succeeds, and the h1 only
        // reads back literally, if the template escapes them.
        dataSet.addReportTitle("Work log <Q1>");
        // The ampersand must be written as an entity in the href for the parse to succeed, and
        // getAttribute then returns it decoded as "&".
        dataSet.addReportStylesheets(Arrays.asList("http://localhost/download/resources/x.css?a=1&b=2"));
        dataSet.addReportPageSize("A4 landscape");
        List<DataColumn> columns = Arrays.asList(new DataColumn("Assignee", DataColumnType.USERNAME),
                new DataColumn("secret", DataColumnType.USERNAME, true), new DataColumn("Hours", DataColumnType.HOURS));
        // The expected total matches the row values 7.5 + 5.0 = 12.5.
        columns.get(2).setDisplayTotal("12.5");
        List<List<Comparable>> rows = new ArrayList<>();
        rows.add(new ArrayList<>(Arrays.asList("Ada", "hidden-value", new TableDataViewCell("7.5", 7.5, null, null, null, null, null))));
        // This value arrives already escaped, and the parsed text must read "Bob & Co", so the
        // template must not escape it a second time.
        rows.add(new ArrayList<>(Arrays.asList("Bob &amp; Co", "hidden-value", "5.0")));
        dataSet.add("reportTable", new TableReportData(columns, rows, null));
        dataSet.add("statAverage", new ScalarReportData("Average hours", "6.25", false, null));
        // The data set's map is copied into a new HashMap so the extra renderAsDiv key can be
        // added.
        Map<String, Object> data = new HashMap<>(dataSet.getDataSet());
        data.put("renderAsDiv", false);

        ServerSideSoyTemplate template = BuiltInSoyTemplates.pdfTableStatReportView;
        String xhtml = renderer.render(template.getResourceModuleKey(), template.getTemplatePath(), data);

        // Parsing with the default builder throws on output that is not well-formed XML, so the
        // parse is itself an assertion.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xhtml.getBytes(StandardCharsets.UTF_8)));
        String text = document.getDocumentElement().getTextContent();
        assertEquals("Work log <Q1>", document.getElementsByTagName("h1").item(0).getTextContent());
        // Each string is searched for in the text of the whole document, and it is also the
        // failure message that names the missing value.
        for (String shown : new String[] {"Average hours", "6.25", "Ada", "7.5", "Bob & Co", "5.0", "12.5"}) {
            assertTrue(text.contains(shown), shown);
        }
        assertFalse(text.contains("hidden-value"));
        // Checked on the raw markup rather than the parsed text.
        assertTrue(xhtml.contains("size: A4 landscape"));
        assertEquals("http://localhost/download/resources/x.css?a=1&b=2",
                ((org.w3c.dom.Element) document.getElementsByTagName("link").item(0)).getAttribute("href"));
    }

    @Test
    void subscriptionEmailNamesTheReportLinksAndErrors() {
        Map<String, Object> params = new HashMap<>();
        // The angle brackets must come out as entities inside the h2.
        params.put("reportName", "Weekly <status>");
        // Unlike reportName, this markup is expected to pass through unescaped.
        params.put("ownerDisplayName", "<a href=\"http://jira/secure/ViewProfile.jspa?name=ada\">Ada</a>");
        params.put("generatedDate", "Mar 1 2024, 10:00 AM");
        // The ampersand in this URI is expected to be escaped as &amp; in the output.
        params.put("viewReportInJiraUri", "http://jira/secure/DataplaneReport!default.jspa?report=7&action=run");
        params.put("unsubscribeUri", "mailto:ada@example.com?subject=Unsubscribe");
        params.put("sendingToOwner", false);
        params.put("errors", Arrays.asList(new ApplicationMessage("The query failed")));

        String html = renderer.render("com.syverix.dataplane:emailTemplates",
                "com.syverix.dataplane.email.reportSchedule.reportSubscriptionEmail", params);

        assertTrue(html.contains("<h2>Weekly &lt;status&gt;</h2>"));
        assertTrue(html.contains("report=7&amp;action=run"));
        assertTrue(html.contains("<a href=\"http://jira/secure/ViewProfile.jspa?name=ada\">Ada</a> subscribed you"));
        assertTrue(html.contains("The query failed"));
        // With sendingToOwner false and these parameters, the word "attached" must not appear
        // anywhere in the email.
        assertFalse(html.contains("attached"));
    }
}
