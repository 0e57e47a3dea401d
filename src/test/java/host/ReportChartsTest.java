/*
 * Checks the charts the reports draw and the datasets behind them. chart() runs a report, fetches
 * the PNG from the run's imageUri and checks its size, then runs the same options again exported
 * as SVG and collects the element hints. It waits for the drill-down result set to be ready and
 * resolves each image-map link to issue keys through the dataplaneReport JQL function. It also
 * reads the legend colours and requires the SVG hints to equal the image-map entries. dated() puts
 * a custom period range in front of a report's options, and the last two tests drive the
 * time-table and category datasets directly.
 */
package host;

import static host.HistoryFixture.await;
import static host.ReportFixture.REST;
import static host.ReportFixture.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.jira.user.util.UserManager;
import com.syverix.dataplane.ChartSeries;
import com.syverix.dataplane.SeriesComparator;
import com.syverix.dataplane.Tally;
import com.syverix.dataplane.chart.jfreechart.datasets.CategoryDatasetWithReferences;
import com.syverix.dataplane.chart.jfreechart.datasets.TimeTableXYDatasetWithReferences;
import com.syverix.dataplane.query.jql.JqlConverter;
import com.syverix.dataplane.util.AppUser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.jfree.data.time.Month;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The chart of each chart class, drawn from a report run on the fixture's issues (plus RCH-4, Low, created 2024-01-10,
 * Done since 2024-02-11): the PNG the chart servlet serves with its image map (tooltip and drill-down of each
 * item), the SVG of the exported run with its element hints; then the rules of the chart datasets.
 */
class ReportChartsTest {
    /**
     * BASE seeds the fixture and is stripped from tooltips and legend labels so that the
     * expectations do not depend on it.
     */
    private static final long BASE = 979000;
    /**
     * Groups are the area's shape, its coords, its data-desc tooltip and an optional data-id link;
     * an area without data-id is an item without a drill-down.
     */
    private static final Pattern AREA = Pattern.compile("<area shape=\"(\\w+)\" coords=\"([\\d,]+)\" data-desc=\"([^\"]*)\" alt=\"\""
            + "(?: data-id=\"([^\"]*)\")?");
    /**
     * Captures the JSON object of a hint attribute, whose quotes appear escaped as &quot; in the
     * SVG text.
     */
    private static final Pattern HINT = Pattern.compile("jfreesvg:ref=\"(\\{[^\"]*)\"");
    private static HostUnderTest host;
    private static ReportFixture data;

    @BeforeAll
    static void start() throws Exception {
        data = ReportFixture.startLicensed(BASE, "RCH");
        host = data.host;
        data.data.issue(BASE + 4, data.id(2), data.id(2), data.id(1), null, "2024-01-10 10:00");
        data.data.change(BASE + 2, BASE + 4, "2024-02-11 10:00", "status", data.id(1), data.id(2));
        // Building starts after the extra issue and its status change, so the reports see them.
        data.data.buildAll(BASE + 4);
    }

    @AfterAll
    static void stop() throws Exception {
        data.stop();
    }

    /** A drawn chart: its map areas (tooltip to the issue keys of its drill-down, "-" without one), legend and image. */
    private record Chart(Map<String, String> items, Map<String, Color> legend, BufferedImage image, List<String[]> areas) {
    }

    /**
     * Runs the report as the report page does, as PNG and exported (SVG): the PNG is served by the chart servlet
     * in the size the run names, and the SVG hints the same items, with the same links, as the image map.
     */
    private static Chart chart(String report, int width, String... picked) throws Exception {
        // The project JQL comes first and the caller's picked options follow in order.
        String[] options = new String[picked.length + 1];
        options[0] = "jql=project = RCH";
        System.arraycopy(picked, 0, options, 1, picked.length);
        JsonNode run = data.run(report, options);
        JsonNode chart = run.get("reportChart");
        HttpResponse<byte[]> png = host.getBytes(chart.get("imageUri").getTextValue(), HostUnderTest.ADMIN);
        assertEquals(200, png.statusCode());
        assertEquals("image/png", png.headers().firstValue("Content-Type").orElse(""));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png.body()));
        // Both the served image and the size the run reports must be the requested width by 450.
        assertEquals(width + "x450", image.getWidth() + "x" + image.getHeight());
        assertEquals(width + "x450", chart.get("imageWidth").getIntValue() + "x" + chart.get("imageHeight").getIntValue());

        ObjectNode exported = data.selections(report, "svg-" + BASE, options);
        exported.put("renderAsVector", true);
        // The export repeats the same options with renderAsVector set and reads the chart from the
        // run's dataSet.
        JsonNode svgChart = read(host.postJson(REST + "/report/" + report + "/run", HostUnderTest.ADMIN, exported.toString()))
                .get("reportDataSet").get("dataSet").get("reportChart");
        TreeSet<String> hinted = new TreeSet<>();
        Matcher hint = HINT.matcher(svgChart.get("svgElement").getTextValue());
        while (hint.find()) {
            JsonNode key = new ObjectMapper().readTree(hint.group(1).replace("&quot;", "\""));
            // A hint's t and d are paired as tooltip and link; a hint without d gives "null",
            // which matches an area without data-id, whose link concatenates as "null".
            hinted.add(key.get("t").getTextValue() + " " + (key.has("d") ? key.get("d").getTextValue() : null));
        }
        String uuid = run.get("reportQueryResultSetUuid").get("value").getTextValue();
        // Links are resolved only once the drill-down endpoint reports ready.
        await(() -> read(host.get(REST + "/queryResultSet/" + uuid + "/drilldown", HostUnderTest.ADMIN)).get("ready").getBooleanValue());
        JqlConverter jql = host.handle().getContext().getBean(JqlConverter.class);
        AppUser user = AppUser.toAppUser(host.handle().getContext().getBean(UserManager.class).getUserByName(HostUnderTest.ADMIN));
        Map<String, String> items = new TreeMap<>();
        List<String[]> areas = new ArrayList<>();
        TreeSet<String> mapped = new TreeSet<>();
        Matcher area = AREA.matcher(chart.get("imageMapHtml").getTextValue());
        while (area.find()) {
            // The tooltip is stored without BASE for the expectations, while mapped keeps the raw
            // text to compare with the raw SVG hints.
            String tooltip = area.group(3).replace(String.valueOf(BASE), "");
            String link = area.group(4);
            // An item without a link maps to "-"; otherwise its drill-down keys are sorted, and a
            // link with no issues gives "[]".
            items.put(tooltip, link == null ? "-" : new TreeSet<>(jql.getIssueKeysFromJql(user,
                    "issue in dataplaneReport(\"" + uuid + "\", \"" + link + "\")")).toString());
            areas.add(new String[] {area.group(2), tooltip});
            mapped.add(area.group(3) + " " + link);
        }
        Map<String, Color> legend = new TreeMap<>();
        for (JsonNode item : chart.get("seriesLegendItems")) {
            // Legend colours come as CSS colour strings that Color.decode turns into RGB.
            legend.put(item.get("label").getTextValue().replace(String.valueOf(BASE), ""), Color.decode(item.get("cssColor").getTextValue()));
        }

        assertEquals(mapped, hinted);
        return new Chart(items, legend, image, areas);
    }

    /** A chart of the periods (day, week ...) from 2024-01-01 to the date. */
    private static Chart dated(String report, int width, String to, String period, String... picked) throws Exception {
        // The four fixed period options take the first slots and the caller's options follow.
        String[] options = new String[picked.length + 4];
        options[0] = "masterControlMetaTimePeriod=com.syverix.dataplane.timePeriod.custom";
        options[1] = "masterControlDateFrom=2024-01-01";
        options[2] = "masterControlDateTo=" + to;
        options[3] = "masterControlTimePeriod=" + period;
        System.arraycopy(picked, 0, options, 4, picked.length);
        return chart(report, width, options);
    }

    @Test
    void aHorizontalBarChartStacksTheSeriesInTheirLegendColours() throws Exception {
        Chart chart = chart("reportKey.issueStatusesReport", 710, "includeResolvedIssues=1",
                "reportChartFormat=barChart", "masterControlGroupings=grouping.currentPriority");
        assertEquals("{Done, High=[RCH-2], Done, Low=[RCH-4], Open, High=[RCH-1], Open, Low=[RCH-3]}", chart.items().toString());
        assertEquals("[High, Low]", chart.legend().keySet().toString());
        for (String[] area : chart.areas()) {
            // Rectangle coords are x1,y1,x2,y2, so the pixel sampled is the bar's centre.
            String[] xy = area[0].split(",");
            Color pixel = new Color(chart.image().getRGB((Integer.parseInt(xy[0]) + Integer.parseInt(xy[2])) / 2,
                    (Integer.parseInt(xy[1]) + Integer.parseInt(xy[3])) / 2));
            // The series is the part of the tooltip after ", ", so "Done, High" looks up the
            // legend colour of High.
            Color series = chart.legend().get(area[1].substring(area[1].indexOf(", ") + 2));
            // the series colour at the renderer's alpha (200) over the white plot
            for (int[] channel : new int[][] {{pixel.getRed(), series.getRed()}, {pixel.getGreen(), series.getGreen()},
                    {pixel.getBlue(), series.getBlue()}}) {
                // Alpha 200 over white gives c * 200 / 255 + 55 per channel, within 3: a channel
                // of 255 stays 255 and a channel of 0 becomes 55.
                assertEquals(channel[1] * 200 / 255 + 55, channel[0], 3, area[1]);
            }
        }
        // the servlet serves only the plug-in's chart files
        assertEquals(404, host.getBytes("/plugins/servlet/dataplane/chart?filename=../dataplane.log", HostUnderTest.ADMIN).statusCode());
    }

    @Test
    void aPieChartHasASectionPerValueAndItsOverflowDrillsDownToAllItsRows() throws Exception {
        Chart chart = chart("reportKey.issuePrioritiesReport", 710, "includeResolvedIssues=1", "reportChartFormat=pieChart");
        // Each priority has two of the four issues, hence 50% each.
        assertEquals("{High: 50%=[RCH-1, RCH-2], Low: 50%=[RCH-3, RCH-4]}", chart.items().toString());
        // one category kept, the others put together
        Chart limited = chart("reportKey.issueStatusesReport", 710, "includeResolvedIssues=1", "reportChartFormat=pieChart",
                "masterControlGroupings=grouping.currentPriority", "maxCategories=1");
        // With maxCategories=1, only Done / High (1 of 4, 25%) is kept; the other three issues
        // form Other at 75%, and its drill-down lists all three.
        assertEquals("{Done / High: 25%=[RCH-2], Other: 75%=[RCH-1, RCH-3, RCH-4]}", limited.items().toString());
    }

    @Test
    void aMultiplePieChartHasAPiePerCategory() throws Exception {
        Chart chart = chart("reportKey.issueStatusesReport", 710, "includeResolvedIssues=1",
                "reportChartFormat=multiPieChart", "masterControlGroupings=grouping.currentPriority");
        assertEquals("{Done, High: 50%=[RCH-2], Done, Low: 50%=[RCH-4], Open, High: 50%=[RCH-1], Open, Low: 50%=[RCH-3]}",
                chart.items().toString());
    }

    @Test
    void aColumnChartHasAColumnPerPeriodAndSeriesWithTheMissingOnesZero() throws Exception {
        Chart chart = dated("reportKey.issuesCreatedByDateReport", 710, "2024-02-29", "month", "reportChartFormat=columnChart",
                "masterControlGroupings=grouping.currentPriority");
        // High has no issue created in February, so its zero-filled column has no link and shows
        // "-".
        assertEquals("{Feb 2024, High=-, Feb 2024, Low=[RCH-3], Jan 2024, High=[RCH-1, RCH-2], Jan 2024, Low=[RCH-4]}", chart.items().toString());
    }

    @Test
    void anAreaChartStacksTheSeriesOverThePeriods() throws Exception {
        Chart chart = dated("reportKey.issuesCreatedByDateReport", 710, "2024-03-31", "quarter", "reportChartFormat=areaChart",
                "masterControlGroupings=grouping.currentPriority");
        assertEquals("{Q1 2024, High=[RCH-1, RCH-2], Q1 2024, Low=[RCH-3, RCH-4]}", chart.items().toString());
    }

    @Test
    void aLineChartHasAPointPerWeek() throws Exception {
        Chart chart = dated("reportKey.issuesCreatedByDateReport", 920, "2024-01-20", "week", "reportChartFormat=lineChart");
        // A week with no created issue still has a link, which resolves to an empty key list,
        // unlike the zero-filled column above.
        assertEquals("{Dec 31 2023=[RCH-1, RCH-2], Jan 14 2024=[], Jan 7 2024=[RCH-4]}", chart.items().toString());
    }

    @Test
    void aMaxMinChartHasTheAverageTimeOfEachPeriod() throws Exception {
        // RCH-2 and RCH-4, both Open since January, were Open 912 and 768 hours
        Chart chart = dated("reportKey.timeFromStatusDirectToStatus", 920, "2024-02-29", "month", "reportChartFormat=maxMinChart",
                "fromStatus=" + data.id(1), "toStatus=" + data.id(2));
        // The January point averages the two durations: (912 + 768) / 2 = 840 hours.
        assertEquals("{Feb 2024: 0.00=[], Jan 2024: 840.00=[RCH-2, RCH-4]}", chart.items().toString());
    }

    private static ChartSeries series(String name, double sortValue) {
        // The name fills every label slot, so series differ only by name and sortValue.
        return new ChartSeries(new String[] {name}, name, name, name, sortValue, 0L, null);
    }

    @Test
    void theTimeTableKeepsPeriodsAndSeriesInOrderAndZeroFillsTheMissingOnes() {
        ChartSeries high = series("High", 1);
        ChartSeries low = series("Low", 2);
        TimeTableXYDatasetWithReferences dataset = new TimeTableXYDatasetWithReferences(TimeZone.getTimeZone("UTC"), Locale.US,
                new SeriesComparator(Locale.US, true));
        dataset.add(new Month(2, 2024), 1, low, List.of("%r0"), new Tally(1));
        dataset.add(new Month(1, 2024), 2, high, List.of("%r1"), new Tally(2));
        // a second row of the same cell: the chart passes the sum, the references add up
        dataset.add(new Month(1, 2024), 5, high, List.of("%r2"), new Tally(5));
        dataset.zeroFillMissingValues();

        assertEquals(List.of(high, low), List.of(dataset.getSeriesKey(0), dataset.getSeriesKey(1)));
        assertEquals(List.of(new Month(1, 2024), new Month(2, 2024)), List.of(dataset.getTimePeriod(0), dataset.getTimePeriod(1)));
        // Series 0 is High (sortValue 1) and series 1 is Low: High has 5 in the first period and a
        // zero fill in the second, Low the reverse with 1.
        assertEquals("[5.0, 0.0, 0.0, 1.0]", List.of(dataset.getY(0, 0), dataset.getY(0, 1), dataset.getY(1, 0), dataset.getY(1, 1)).toString());
        assertEquals(List.of("%r1", "%r2"), dataset.getReferences(new Month(1, 2024), high));
        assertEquals(5, dataset.getTally(new Month(1, 2024), high).getValue());
        // Zero-filled cells have no references or tally, so both lookups return null.
        assertNull(dataset.getReferences(new Month(1, 2024), low));
        assertNull(dataset.getTally(new Month(2, 2024), high));

        // a series removed from every period leaves the chart
        dataset.remove(new Month(1, 2024), low);
        dataset.remove(new Month(2, 2024), low);
        assertEquals(1, dataset.getSeriesCount());
        // Removing Low from both periods drops the series, while both periods remain as items of
        // High.
        assertEquals(2, dataset.getItemCount());
    }

    @Test
    void theCategoryDatasetSumsACellsRowsAndOrdersTheSeriesAsAsked() {
        ChartSeries high = series("High", 1);
        ChartSeries low = series("Low", 2);
        // The same rows are added with sorting on and off: sorted follows the comparator (High
        // before Low), unsorted keeps the order of first insertion (Low first).
        for (boolean sorted : new boolean[] {true, false}) {
            CategoryDatasetWithReferences dataset = new CategoryDatasetWithReferences(sorted, new SeriesComparator(Locale.US, true));
            dataset.addValue(1, low, "Open", List.of("%r0"), new Tally(1));
            dataset.addValue(2, high, "Open", List.of("%r1"), new Tally(2));
            dataset.addValue(3, low, "Open", List.of("%r2"), new Tally(3));
            assertEquals(sorted ? List.of(high, low) : List.of(low, high), dataset.getRowKeys());
            // Unlike the time table, the category dataset sums a cell's rows: 1 + 3 gives 4 for
            // Low / Open, and its tally and references add up likewise.
            assertEquals(4.0, dataset.getValue(low, "Open"));
            assertEquals(List.of("%r0", "%r2"), dataset.getReferences(low, "Open"));
            assertEquals(4, dataset.getTally("Open", low).getValue());
        }
    }
}
