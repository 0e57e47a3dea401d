/*
 * An integration test that checks the file downloads of one report run in CSV, Excel XML and PDF,
 * and the PDF export of a dashboard whose gadgets are written straight into the database. start()
 * seeds three issues in two statuses and runs a time-spent sum report once. It keeps the run's
 * result uuid for the download tests and saves the same options as a report for the dashboard
 * gadget. The host, the fixture, the uuid, the saved report id and the preference id counter are
 * static and shared by every test, and stop() removes what start() and the tests inserted.
 */
package host;

import static host.HostUnderTest.ADMIN;
import static host.HostUnderTest.ADMINS;
import static host.SavedReportsTest.REST;
import static host.SavedReportsTest.read;
import static host.SavedReportsTest.selection;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syverix.dataplane.StubHttpServletRequest;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A report run downloaded as CSV, Excel and PDF through the report download servlet, a dashboard
 * exported as PDF through the dashboard download servlet, and their error paths.
 */
class FileExportsTest {
    /**
     * Every id this class inserts is BASE plus an offset below 1000, so removeRows() can clear
     * them all by range. The value differs from the base of HistoryIndexJobsTest.
     */
    private static final long BASE = 982000;
    /**
     * Ends at "format=", so callers append the format and then "&uuid=".
     */
    private static final String REPORT = "/plugins/servlet/dataplane/report?format=";
    private static final String DASHBOARD = "/plugins/servlet/dataplane/dashboard?dashboardId=";
    /**
     * A system property set to true by the dashboard test before exporting, and cleared in stop().
     */
    private static final String GADGET_EXPORT = "com.syverix.dataplane.jiraGadgetExport";
    private static final String GADGETS = "rest/gadgets/1.0/g/";
    private static HostUnderTest host;
    private static HistoryFixture data;
    private static String uuid;
    private static String savedReport;
    /**
     * Counts the ids of gadget preferences. It is pre-incremented, so the first row gets BASE + 1.
     * It is never reset between tests, so preferences of different tests never share an id, but it
     * must stay below BASE + 999 to be removed.
     */
    private static long preference = BASE;

    /** The sum of time spent by status of the project's three issues (hours). */
    private static String options() {
        // The run and the saved report use the same options, so the dashboard's report gadget
        // shows the same numbers as the downloads. includeStatus limits the report to the two
        // statuses inserted in start().
        return selection("jql", "%p%" + BASE) + "," + selection("masterControlGroupings", "grouping.currentStatus") + ","
                + selection("masterControlViews", "queryView.timeSpent") + "," + selection("optionalDataViews", "statTotal") + ","
                + selection("reportChartFormat", "barChart") + "," + selection("includeStatus", BASE + 1 + "", BASE + 2 + "");
    }

    @BeforeAll
    static void start() throws Exception {
        host = HostUnderTest.start();
        HostLicences.installForTest(new DataplaneRestTest.TestLicence());
        // Registers the ADMINS group through the admin REST route before any report call is made
        // as ADMIN.
        assertEquals(200, host.postJson(REST + "/admin/groups", ADMIN, "[\"" + ADMINS + "\"]").statusCode());
        data = new HistoryFixture(host, BASE, "FXP");
        // Clears rows that an aborted earlier run may have left, so the inserts below do not
        // collide on their ids.
        removeRows();
        host.sql("INSERT INTO issuestatus (id, sequence, pname) VALUES ('" + (BASE + 1) + "', 1, 'FxOpen'), ('" + (BASE + 2) + "', 2, 'FxDone')",
                "INSERT INTO projectpermission (project_id, permission, group_id) VALUES (" + BASE + ", 10, '" + ADMINS + "')");
        // Issues BASE + 1 and BASE + 2 are FxOpen with 3600 s and 1800 s; BASE + 3 is FxDone with
        // 7200 s. That gives FxOpen 2 issues and 5400 s = 1.50 h, FxDone 1 issue and 2.00 h, and a
        // total of 3 issues and 3.50 h, which are the figures the export tests expect.
        data.update("INSERT INTO jiraissue (id, issuenum, project, issuestatus, summary, created, timespent) VALUES "
                + "(?, 1, ?, ?, 'One', now(), 3600), (?, 2, ?, ?, 'Two', now(), 1800), (?, 3, ?, ?, 'Three', now(), 7200)",
                BASE + 1, BASE, BASE + 1 + "", BASE + 2, BASE, BASE + 1 + "", BASE + 3, BASE, BASE + 2 + "");
        // Session "fx" runs the report once; the downloads only need the uuid of its stored result
        // set.
        uuid = read(host.postJson(REST + "/report/reportKey.currentStatSumReport/run", ADMIN,
                "{\"configSelections\":[" + options() + "],\"sessionUuid\":\"fx\"}"))
                .get("reportDataSet").get("dataSet").get("reportQueryResultSetUuid").get("value").getTextValue();
        // The returned reportId is what the dashboard's report gadget points at, and what stop()
        // deletes.
        savedReport = read(host.postJson(REST + "/report/config", ADMIN, "{\"reportPropertiesSelections\":["
                + selection("name", "Exported sums") + "," + selection("key", "reportKey.currentStatSumReport") + "],"
                + "\"reportConfigOptionsSelections\":[" + options() + "]}")).get("reportId").getTextValue();
    }

    @AfterAll
    static void stop() throws Exception {
        // Resets the licence and the property first, so they are cleared even if the database
        // cleanup below throws.
        HostLicences.installForTest(null);
        System.clearProperty(GADGET_EXPORT);
        try {
            // Null when start() failed before the report was saved.
            if (savedReport != null) {
                host.sql(SavedReportsTest.removeReport(savedReport));
            }
            removeRows();
            data.cleanUp();
        } finally {
            host.close();
        }
    }

    private static void removeRows() throws Exception {
        String range = " BETWEEN " + BASE + " AND " + (BASE + 999);
        // Deletes preferences, then gadgets, then pages, each before the rows they refer to.
        host.sql("DELETE FROM gadgetuserpreference WHERE id" + range, "DELETE FROM portletconfiguration WHERE id" + range,
                "DELETE FROM portalpage WHERE id" + range, "DELETE FROM projectpermission WHERE project_id = " + BASE,
                "DELETE FROM issuestatus WHERE id IN ('" + (BASE + 1) + "', '" + (BASE + 2) + "')");
    }

    /** A gadget on the dashboard with its preferences (key, value pairs), configured. */
    private static void gadget(long id, long dashboard, int column, String spec, String... preferences) throws Exception {
        // Stores GADGETS + spec as gadget_xml, the form in which the dashboard export finds the
        // gadget's kind.
        data.update("INSERT INTO portletconfiguration (id, portalpage, column_number, gadget_xml) VALUES (?, ?, ?, ?)",
                id, dashboard, column, GADGETS + spec);
        // Every gadget gets isConfigured = true first. The rest are read as key, value pairs, so
        // an odd number of preferences fails at values.get(i + 1).
        List<String> values = new ArrayList<>(List.of("isConfigured", "true"));
        values.addAll(List.of(preferences));
        for (int i = 0; i < values.size(); i += 2) {
            data.update("INSERT INTO gadgetuserpreference (id, portletconfiguration, userprefkey, userprefvalue) VALUES (?, ?, ?, ?)",
                    ++preference, id, values.get(i), values.get(i + 1));
        }
    }

    /**
     * Joins the extracted text of every page, which PdfReader numbers from 1, with a newline after
     * each page.
     */
    static String pdfText(byte[] pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
        }
        return text.toString();
    }

    @Test
    void theCsvHoldsTheReportsRows() throws Exception {
        HttpResponse<String> csv = host.get(REPORT + "csv&uuid=" + uuid, ADMIN);
        assertEquals(200, csv.statusCode());
        assertTrue(csv.headers().firstValue("Content-Type").orElse("").startsWith("text/csv"));
        // One header row and one row per status, ended by CRLF. Hours have two decimals: 5400 s
        // becomes 1.50.
        assertEquals("Status,Issues,Time spent\r\nFxOpen,2,1.50\r\nFxDone,1,2.00\r\n", csv.body());
    }

    @Test
    void theExcelWorkbookHoldsTheReportsRows() throws Exception {
        HttpResponse<byte[]> excel = host.getBytes(REPORT + "excel&uuid=" + uuid, ADMIN);
        assertEquals(200, excel.statusCode());
        // The Excel download is parsed as XML. Each Data cell becomes "ss:Type:text", taken in row
        // order.
        NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(excel.body()))
                .getElementsByTagName("Row");
        List<String> cells = new ArrayList<>();
        for (int r = 0; r < rows.getLength(); r++) {
            NodeList values = ((Element) rows.item(r)).getElementsByTagName("Data");
            for (int c = 0; c < values.getLength(); c++) {
                cells.add(((Element) values.item(c)).getAttribute("ss:Type") + ":" + values.item(c).getTextContent());
            }
        }
        // Unlike the CSV, the numbers keep no trailing zeros (1.5, 2), because they are typed
        // Number cells.
        assertEquals(List.of("String:Status", "String:Issues", "String:Time spent", "String:FxOpen", "Number:2", "Number:1.5",
                "String:FxDone", "Number:1", "Number:2"), cells);
    }

    @Test
    void thePdfShowsTheTitleAndTheNumbers() throws Exception {
        HttpResponse<byte[]> pdf = host.getBytes(REPORT + "pdf&uuid=" + uuid, ADMIN);
        assertEquals(200, pdf.statusCode());
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
        String text = pdfText(pdf.body());
        // The title comes from the report type, and the Total row adds both columns: 2 + 1 = 3
        // issues and 1.50 + 2.00 = 3.50 h.
        for (String shown : new String[] {"Current sum of a field", "FxOpen 2 1.50", "FxDone 1 2.00", "Total 3 3.50"}) {
            assertTrue(text.contains(shown), shown + " not in " + text);
        }
    }

    @Test
    void aDashboardExportsItsReportTextAndJiraChartGadgets() throws Exception {
        // Jira gadgets are exported only with this property on.
        System.setProperty(GADGET_EXPORT, "true");
        host.sql("INSERT INTO portalpage (id, username, pagename, description, layout) VALUES (" + BASE + ", '" + ADMIN
                + "', 'Export board', 'The exported board', 'AA')");
        gadget(BASE + 1, BASE, 0, "com.syverix.dataplane:arsenaleDataplaneGadget/gadgets/dataplane/gadget.xml", "report", savedReport,
                "show", "both");
        // The asserts below need the HTML reduced to its text: "Team" and "next line" shown, and
        // nothing of the script.
        gadget(BASE + 2, BASE, 1, "com.atlassian.jira.gadgets:text-gadget/gadgets/text-gadget.xml", "title", "Notes",
                "html", "<p>Team&nbsp;<b>notes</b><script>alert('x')</script><br>next line</p>");
        // A pie chart over project BASE, which is meant to appear in the PDF as an image.
        gadget(BASE + 3, BASE, 1, "com.atlassian.jira.gadgets:pie-chart-gadget/gadgets/piechart-gadget.xml",
                "projectOrFilterId", "project-" + BASE, "statType", "statuses");

        HttpResponse<byte[]> pdf = host.getBytes(DASHBOARD + BASE, ADMIN);
        assertEquals(200, pdf.statusCode());
        String text = pdfText(pdf.body());
        for (String shown : new String[] {"Export board", "Exported sums", "3.50", "FxOpen 2 1.50", "Notes", "Team", "next line"}) {
            assertTrue(text.contains(shown), shown + " not in " + text);
        }
        assertFalse(text.contains("alert"), text);
        // the Jira pie chart is an image of the page (the report's chart is drawn as vectors)
        PdfDictionary objects = new PdfReader(pdf.body()).getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        // Counts the XObjects of page 1 whose Subtype is Image.
        int images = 0;
        for (Object key : objects.getKeys()) {
            images += PdfName.IMAGE.equals(objects.getAsStream((PdfName) key).get(PdfName.SUBTYPE)) ? 1 : 0;
        }
        assertTrue(images > 0, "no image of the Jira chart");

        // the gadget's REST callback gives every value of a parameter its own pair
        assertEquals("statType=statuses&statType=priorities", new StubHttpServletRequest("http://localhost", "", "/rest/gadget",
                Map.of("statType", new String[] {"statuses", "priorities"})).getQueryString());
    }

    @Test
    void downloadsAnswerTheErrorsTheServletsGive() throws Exception {
        // An unknown uuid gives 404, unsupported formats give 501, an anonymous request gives 401,
        // and a dashboard id with no page gives 500.
        assertEquals(404, host.get(REPORT + "csv&uuid=no-such-result-" + BASE, ADMIN).statusCode());
        assertEquals(501, host.get(REPORT + "word&uuid=" + uuid, ADMIN).statusCode());
        assertEquals(501, host.get(REPORT + "html&uuid=" + uuid, ADMIN).statusCode());
        assertEquals(401, host.get(REPORT + "csv&uuid=" + uuid, null).statusCode());
        assertEquals(500, host.get(DASHBOARD + (BASE + 999), ADMIN).statusCode());
        // a dashboard of unsupported gadgets only: a page with the message
        host.sql("INSERT INTO portalpage (id, username, pagename, layout) VALUES (" + (BASE + 1) + ", '" + ADMIN + "', 'Unsupported', 'A')");
        // Id BASE + 11 avoids the gadgets BASE + 1 to BASE + 3 of the dashboard test, which stay
        // in the database whatever order the tests run in.
        gadget(BASE + 11, BASE + 1, 0, "com.atlassian.jira.gadgets:bubble-chart-gadget/gadgets/bubble-chart-gadget.xml");
        HttpResponse<byte[]> pdf = host.getBytes(DASHBOARD + (BASE + 1), ADMIN);
        assertEquals(200, pdf.statusCode());
        assertEquals("This dashboard has no gadgets that can be exported as PDF.", pdfText(pdf.body()).trim());
    }
}
