package com.syverix.dataplane.util;

import com.syverix.dataplane.ChartDimensions;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.VersionInfo;
import com.syverix.dataplane.VersionParser;
import com.syverix.dataplane.query.views.QueryColumn;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Helpers used throughout the app: argument checks, quiet closing of JDBC and I/O resources, date truncation and
 * formatting, SQL column lists, thread helpers, URIs and file names. The component "appUtil" also answers questions
 * about the running Jira: its version and build, and paths within its home directory.
 */
@Component("appUtil")
public class AppUtil {
    private static final Logger log = LoggerFactory.getLogger(AppUtil.class);

    /** The vendor's web site, as in VendorInfo.defaultVendor. */
    private static final String WEBSITE_URL = "http://www.vendor.example";

    /** The directory within the Jira home that holds the app's own files. */
    private static final String DATAPLANE_HOME_DIRECTORY = "dataplane";

    /** The names of the threads that NativeAppTaskManager starts. */
    private static final String APP_THREAD_NAME_PREFIX = "dataplane-";

    /** The URI prefix of the files that PDF export customizers name, within the app's "export" directory. */
    private static final String EXPORT_FILE_URI_PREFIX = "file://dataplane/export/";

    /** The URI prefix of chart images fetched from Jira's gadgets, as RestImageElement builds it. */
    private static final String JIRA_CHART_URI_PREFIX = "file://dataplane/jirachart/";

    /**
     * Each entry is {name, portrait width in mm, portrait height in mm}. The name's spelling here
     * is the title that convertPageSizeNameToPageSize returns.
     */
    private static final String[][] PAGE_SIZES_IN_MM = {
        {"letter", "215.9", "279.4"},
        {"legal", "215.9", "355.6"},
        {"ledger", "279.4", "431.8"},
        {"A3", "297", "420"},
        {"A4", "210", "297"},
        {"A5", "148", "210"},
        {"B4", "250", "353"},
        {"B5", "176", "250"}
    };

    private final BuildUtilsInfo buildUtilsInfo;
    private final JiraHome jiraHome;

    public AppUtil(@ComponentImport BuildUtilsInfo buildUtilsInfo,
                   @ComponentImport JiraHome jiraHome) {
        // A missing component fails here, at construction, rather than on first use.
        this.buildUtilsInfo = Objects.requireNonNull(buildUtilsInfo);
        this.jiraHome = Objects.requireNonNull(jiraHome);
    }

    //
    // The running Jira
    //

    public String getJiraVersion() {
        return buildUtilsInfo.getVersion();
    }

    public int getJiraBuildNumber() {
        // Integer.parseInt throws NumberFormatException if the build number is not a plain
        // integer.
        return Integer.parseInt(buildUtilsInfo.getCurrentBuildNumber());
    }

    private boolean isJiraAtLeast(int major, int minor) {
        // The comparison is against major.minor.0, so every patch release of that minor version
        // counts.
        return VersionParser.parse(getJiraVersion()).isAtLeast(new VersionParser.DottedVersion(major, minor, 0));
    }

    public boolean isJira62Plus() {
        return isJiraAtLeast(6, 2);
    }

    public boolean isJira63Plus() {
        return isJiraAtLeast(6, 3);
    }

    public boolean isJira70Plus() {
        return isJiraAtLeast(7, 0);
    }

    /**
     * @return Whether streaming a plugin resource needs an executing HTTP request on the current thread, which Jira
     * 7.0 and later look for (so PDF rendering off the request thread installs a stand-in request).
     */
    public boolean isAffectedByARDP3369() {
        return isJira70Plus();
    }

    /**
     * @return RELATIVE while the current thread serves a request; ABSOLUTE on background threads, where no request
     * gives the context path.
     */
    public UrlMode getRelativeUrlModeForPossibleBackgroundThread() {
        return ExecutingHttpRequest.get() != null ? UrlMode.RELATIVE : UrlMode.ABSOLUTE;
    }

    /**
     * @return The path of the named file or directory within the Jira home directory, e.g. ("export", name).
     */
    public String getPathWithinJiraHomeDirectory(String... parts) {
        // Each part becomes one path segment below the home, in the order given.
        File file = jiraHome.getHome();
        for (String part : parts) {
            file = new File(file, part);
        }
        return file.getAbsolutePath();
    }

    /**
     * @return The path of the file in the given directory within the app's home directory (within the Jira home).
     */
    public String getPathWithinDataplaneHomeDirectory(String directory, String fileName) {
        return getPathWithinJiraHomeDirectory(DATAPLANE_HOME_DIRECTORY, directory, fileName);
    }

    /**
     * @return The path of the file directly within the app's home directory (within the Jira home).
     */
    public static String getPathWithinDataplaneHomeDirectory(JiraHome jiraHome, String fileName) {
        return new File(new File(jiraHome.getHome(), DATAPLANE_HOME_DIRECTORY), fileName).getAbsolutePath();
    }

    /**
     * @return The local path of a chart image fetched from a Jira gadget (URI "file://dataplane/jirachart/name"),
     * which Jira keeps in its charts directory; null for any other URI.
     */
    public String getJiraChartResourceAbsolutePath(String uri) {
        String fileName = fileNameAfterPrefix(uri, JIRA_CHART_URI_PREFIX);
        return fileName != null ? getPathWithinJiraHomeDirectory("tmp", "charts", fileName) : null;
    }

    /**
     * @return The local path of a file that a PDF export customizer names (URI "file://dataplane/export/name"), in
     * the app's "export" directory; null for any other URI.
     */
    public String getExportFileResourceAbsolutePath(String uri) {
        String fileName = fileNameAfterPrefix(uri, EXPORT_FILE_URI_PREFIX);
        return fileName != null ? getPathWithinDataplaneHomeDirectory("export", fileName) : null;
    }

    /**
     * @return The URI by which a PDF export refers to a file of the app's "export" directory.
     */
    public static String buildExportFileResourceUri(String fileName) {
        return EXPORT_FILE_URI_PREFIX + fileName;
    }

    /**
     * Returns null for a null URI, another prefix (case-sensitive), or a name that is empty, holds
     * a slash or backslash, or is "..". For example, ".../export/a/b" gives null.
     */
    private static String fileNameAfterPrefix(String uri, String prefix) {
        if (uri == null || !uri.startsWith(prefix)) {
            return null;
        }
        String fileName = uri.substring(prefix.length());
        // Only plain file names: nothing that could lead out of the directory
        if (fileName.isEmpty() || fileName.contains("/") || fileName.contains("\\") || fileName.equals("..")) {
            return null;
        }
        return fileName;
    }

    /**
     * @return The Jira build number that tests fix through the system property
     * com.syverix.dataplane.test.jiraBuildNumber, or null when it is not set.
     */
    public static Integer getStaticBuildNumberForTest() {
        // Integer.getInteger also returns null when the property is set but is not a number.
        return Integer.getInteger("com.syverix.dataplane.test.jiraBuildNumber");
    }

    /**
     * @return The git commit this build was made from, from the i18n key git.commit.id.abbrev; empty if the build
     * did not record it.
     */
    public static String getGitBuild(I18nResolver i18nResolver) {
        String key = "git.commit.id.abbrev";
        String text = i18nResolver.getText(key);
        // getText answers with the key itself when it has no text, and that counts as not
        // recorded.
        return (text == null || text.equals(key)) ? "" : text;
    }

    //
    // Argument checks
    //

    public static void verifyArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * This throws IndexOutOfBoundsException, not IllegalArgumentException, for callers that report
     * bad positions.
     */
    public static void verifyIndex(boolean condition, String message) {
        if (!condition) {
            throw new IndexOutOfBoundsException(message);
        }
    }

    /**
     * This always throws. A method that must return a value still needs a statement after the
     * call, as at the end of convertPageSizeNameToPageSize.
     */
    public static void invalidArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    /**
     * This is false when only one side is null; otherwise a's equals decides.
     */
    public static boolean nullPermittingEquals(Object a, Object b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    //
    // JDBC and I/O resources
    //

    public static void optionallyCloseStatementEatExceptions(Statement statement) {
        // Throwable is caught so that a close in a finally block never replaces the exception
        // already on its way out. The same holds for the helpers below.
        if (statement != null) {
            try {
                statement.close();
            } catch (Throwable t) {
                log.debug("Could not close statement", t);
            }
        }
    }

    public static void optionallyCloseResultSetEatExceptions(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (Throwable t) {
                log.debug("Could not close result set", t);
            }
        }
    }

    /**
     * Returns the connection to the pool, if there is one.
     */
    public static void optionallyCloseConnectionEatExceptions(PooledConnection connection) {
        if (connection != null) {
            try {
                connection.release();
            } catch (Throwable t) {
                log.error("Could not release connection", t);
            }
        }
    }

    /**
     * Closes a JDBC connection that was never handed out in a PooledConnection, if there is one.
     */
    public static void optionallyCloseConnectionEatExceptions(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Throwable t) {
                log.error("Could not close connection", t);
            }
        }
    }

    public static void optionallyCloseInputStreamEatExceptions(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable t) {
                log.debug("Could not close input stream", t);
            }
        }
    }

    public static void optionallyCloseOutputStreamEatExceptions(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable t) {
                log.debug("Could not close output stream", t);
            }
        }
    }

    public static void optionallyCloseReaderEatExceptions(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Throwable t) {
                log.debug("Could not close reader", t);
            }
        }
    }

    public static void commitAndEatExceptions(PooledConnection connection) {
        if (connection != null) {
            try {
                // A failed commit is only logged. The caller goes on as if it had succeeded.
                connection.getConnection().commit();
            } catch (Throwable t) {
                log.error("Could not commit transaction", t);
            }
        }
    }

    /**
     * @return The long in the given column, or null where it is SQL NULL.
     */
    public static Long getNullableLong(ResultSet rs, int column) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull must be asked right after this read.
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    //
    // Lists
    //

    /**
     * Splits the list into consecutive lists of at most size elements.
     */
    public static <T> List<List<T>> partitionList(List<T> list, int size) {
        // A size of zero or less throws. Five elements in size 2 give [2, 2, 1], and an empty list
        // gives no partitions.
        verifyArgument(size > 0, "Invalid partition size: " + size);
        List<List<T>> partitions = new ArrayList<List<T>>();
        for (int start = 0; start < list.size(); start += size) {
            // Each partition is copied out of the subList view, so the result stays valid if the
            // input list changes.
            partitions.add(new ArrayList<T>(list.subList(start, Math.min(start + size, list.size()))));
        }
        return partitions;
    }

    //
    // Dates
    //

    /**
     * @return A copy of the calendar set to the start of its day.
     */
    public static Calendar truncateDate(Calendar calendar) {
        // The clone keeps the caller's calendar unchanged, and its time zone decides where the day
        // starts.
        Calendar truncated = (Calendar) calendar.clone();
        truncated.set(Calendar.HOUR_OF_DAY, 0);
        truncated.set(Calendar.MINUTE, 0);
        truncated.set(Calendar.SECOND, 0);
        truncated.set(Calendar.MILLISECOND, 0);
        return truncated;
    }

    /**
     * @return The start of the date's day in the time zone, or null for null.
     */
    public static java.sql.Date truncateDate(Date date, TimeZone timeZone) {
        if (date == null) {
            return null;
        }
        // A null time zone means the JVM default.
        Calendar calendar = new GregorianCalendar(timeZone != null ? timeZone : TimeZone.getDefault());
        calendar.setTime(date);
        // The java.sql.Date holds the instant of midnight in that zone, which need not be midnight
        // in the JVM's zone.
        return new java.sql.Date(truncateDate(calendar).getTimeInMillis());
    }

    /**
     * @return A copy of the calendar set to the last millisecond of its day.
     */
    public static Calendar endOfDay(Calendar calendar) {
        Calendar end = (Calendar) calendar.clone();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 999);
        return end;
    }

    /**
     * @return The calendar's day as yyyy-MM-dd.
     */
    public static String isoDate(Calendar calendar) {
        // Calendar.MONTH counts from 0, hence the +1: month index 0 prints as "01".
        return String.format("%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * @return The date's day in the time zone as yyyy-MM-dd.
     */
    public static String isoDate(Date date, TimeZone timeZone) {
        // A new SimpleDateFormat is made on each call, since one instance must not be shared
        // between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        return format.format(date);
    }

    /**
     * @return The calendar's day as yyyyMMdd.
     */
    public static String isoDateNoDashes(Calendar calendar) {
        return String.format("%04d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * @return The id of the calendar's day in the date table (artdate): yyyyMMdd as a number.
     */
    public static int idForDate(Calendar calendar) {
        // year * 10000 + month * 100 + day, e.g. month 3, day 5 of year Y gives Y0305. Ids
        // therefore sort in date order.
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    //
    // SQL column lists
    //

    /**
     * Lists the columns for a SELECT clause ("expression AS name, ...").
     *
     * @param distinct whether repeated entries are skipped
     */
    public static String commaDelimitedColumns(List<QueryColumn> columns, boolean distinct) {
        return commaDelimitedColumns(columns, distinct, false);
    }

    /**
     * Lists the columns for a SELECT clause ("expression AS name, ...") or, with expressionsOnly, for a GROUP BY or
     * ORDER BY clause ("expression, ..."). The list ends with a space.
     *
     * @param distinct whether repeated entries are skipped
     */
    public static String commaDelimitedColumns(List<QueryColumn> columns, boolean distinct, boolean expressionsOnly) {
        List<String> items = new ArrayList<String>();
        for (QueryColumn column : columns) {
            addColumnItem(items, column.getExpression(), column.getName(), distinct, expressionsOnly);
        }
        // The trailing space lets callers append the next keyword directly. An empty list gives "
        // ".
        return StringUtils.join(items, ", ") + " ";
    }

    /**
     * Lists the columns of a query that selects from a subquery aliased innerAlias, which selected the given
     * columns. A column with an outer column stands for that (e.g. an aggregate over the subquery); a column that
     * must not be hoisted keeps its own expression (e.g. the date columns of a table joined to the outer query);
     * any other column is read from the subquery by its name.
     *
     * @param distinct whether repeated entries are skipped
     * @param expressionsOnly whether the list is for a GROUP BY or ORDER BY clause (no "AS name")
     */
    public static String commaDelimitedOuterColumns(List<QueryColumn> columns, boolean distinct, String innerAlias,
                                                    boolean expressionsOnly) {
        List<String> items = new ArrayList<String>();
        for (QueryColumn column : columns) {
            QueryColumn outerColumn = column.getOuterColumn();
            if (outerColumn != null) {
                addColumnItem(items, outerColumn.getExpression(), outerColumn.getName(), distinct, expressionsOnly);
            } else if (column.getDoNotHoist()) {
                addColumnItem(items, column.getExpression(), column.getName(), distinct, expressionsOnly);
            } else {
                // For example, innerAlias "t" and name "cnt" give "t.cnt AS cnt".
                addColumnItem(items, innerAlias + "." + column.getName(), column.getName(), distinct, expressionsOnly);
            }
        }
        return StringUtils.join(items, ", ") + " ";
    }

    private static void addColumnItem(List<String> items, String expression, String name, boolean distinct,
                                      boolean expressionsOnly) {
        // distinct compares whole items, so "a AS x" and "a AS y" are both kept unless
        // expressionsOnly is set.
        String item = expressionsOnly ? expression : expression + " AS " + name;
        if (!distinct || !items.contains(item)) {
            items.add(item);
        }
    }

    /**
     * Maps the canonical names of the columns (and of their outer columns) to their display names.
     */
    public static void addColumnI18nMappings(Map<String, I18nKey> mappings, List<QueryColumn> columns) {
        // A null list adds nothing. A later column with the same canonical name replaces the
        // earlier mapping.
        if (columns == null) {
            return;
        }
        for (QueryColumn column : columns) {
            mappings.put(column.getCanonicalName(), column.getDisplayName());
            QueryColumn outerColumn = column.getOuterColumn();
            if (outerColumn != null) {
                mappings.put(outerColumn.getCanonicalName(), outerColumn.getDisplayName());
            }
        }
    }

    //
    // Threads
    //

    /**
     * Waits until another thread calls stopWaitingOn for the monitor, or the timeout passes. An interrupt ends the
     * wait and is kept on the thread.
     */
    public static void waitOn(Object monitor, long timeoutMs) {
        synchronized (monitor) {
            try {
                // A timeout of 0 waits with no limit, and a negative one throws
                // IllegalArgumentException. The wait can also end without a notify, so callers
                // recheck their condition.
                monitor.wait(timeoutMs);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so that callers further up can still see the
                // interrupt.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Wakes all threads waiting on the monitor.
     */
    public static void stopWaitingOn(Object monitor) {
        synchronized (monitor) {
            monitor.notifyAll();
        }
    }

    /**
     * @return The live threads of the JVM.
     * @throws SecurityException if the JVM does not let us see them
     */
    public static Set<Thread> getAllThreads() {
        // The key set is copied, so callers may change the returned set.
        return new HashSet<Thread>(Thread.getAllStackTraces().keySet());
    }

    /**
     * @return The live threads that the app started, including those of an earlier install of the app (which run
     * classes of another class loader), found by their names.
     * @throws SecurityException if the JVM does not let us see them
     */
    public static Set<Thread> getAppThreads() {
        Set<Thread> threads = new HashSet<Thread>();
        for (Thread thread : getAllThreads()) {
            // Threads are matched by name rather than by class, because an earlier install's
            // threads run classes of another class loader.
            if (thread.isAlive() && thread.getName().startsWith(APP_THREAD_NAME_PREFIX)) {
                threads.add(thread);
            }
        }
        return threads;
    }

    public static String getPrintableStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    //
    // Strings, names and URIs
    //

    public static String getNewSessionUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * @return The SHA-256 digest of the string's UTF-8 bytes, in lower-case hex.
     */
    public static String sha256String(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // A negative byte formats as its unsigned value, e.g. -1 as "ff", so every byte
                // gives two digits and the result has 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /**
     * @return The string percent-encoded as UTF-8 (a space as %20), e.g. for a filename*= header parameter.
     */
    public static String uriEncode(String s) {
        // URLEncoder writes a space as "+", while a "+" in the input is already "%2B". Only spaces
        // change here: "a b+c" gives "a%20b%2Bc".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * @return The keywords without Lucene's query syntax characters, which are replaced by spaces.
     */
    public static String stripLuceneMetacharacters(String keywords) {
        // For example, "foo:bar" gives "foo bar", and "C++" gives "C" after the trim.
        return keywords.replaceAll("[+\\-&|!(){}\\[\\]^\"~*?:\\\\/]", " ").trim();
    }

    public static Language mapLocaleToLanguage(Locale locale) {
        // A null locale maps to OTHER.
        String language = locale != null ? locale.getLanguage() : "";
        if ("zh".equals(language)) {
            return Language.CHINESE;
        } else if ("ja".equals(language)) {
            return Language.JAPANESE;
        } else if ("ko".equals(language)) {
            return Language.KOREAN;
        }
        return Language.OTHER;
    }

    /**
     * @return "letter" where that paper is the norm (the United States, Canada, Mexico, Chile, Colombia, Venezuela,
     * the Philippines), else "A4".
     */
    public static String getDefaultPageSizeForLocale(Locale locale) {
        // A null locale, or one without a country, gets "A4".
        String country = locale != null ? locale.getCountry() : "";
        switch (country) {
            case "US":
            case "CA":
            case "MX":
            case "CL":
            case "CO":
            case "VE":
            case "PH":
                return "letter";
            default:
                return "A4";
        }
    }

    /**
     * @return The portrait size in pixels at the given resolution of a page size named as export customizers name
     * them (letter, legal, ledger, A3, A4, A5, B4, B5; any case), titled with the name.
     */
    public static ChartDimensions convertPageSizeNameToPageSize(String pageSizeName, double dotsPerInch) {
        for (String[] size : PAGE_SIZES_IN_MM) {
            if (size[0].equalsIgnoreCase(pageSizeName)) {
                // Millimetres / 25.4 give inches, which are then scaled by the resolution. A4 at
                // 72 dpi is 595.28 by 841.89.
                double width = Double.parseDouble(size[1]) / 25.4 * dotsPerInch;
                double height = Double.parseDouble(size[2]) / 25.4 * dotsPerInch;
                // The title takes the table's spelling, so "a4" comes back titled "A4".
                return new ChartDimensions(width, height, size[0]);
            }
        }
        // An unknown or null name throws. The return below only satisfies the compiler.
        invalidArgument("Unknown page size: " + pageSizeName);
        return null;
    }

    /**
     * @return The name without characters that file systems or the Content-Disposition header refuse, followed by
     * the extension (which includes its dot).
     */
    public static String getDownloadFilename(String name, String extension) {
        // Each refused character becomes "_", e.g. "Q1/Q2: sales" gives "Q1_Q2_ sales". A null or
        // all-blank name gives "report".
        String base = name != null ? name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim() : "";
        if (base.isEmpty()) {
            base = "report";
        }
        return base + extension;
    }

    /**
     * @return The frequency to give the plugin scheduler for a job meant to run every frequencyMs milliseconds; the
     * system property com.syverix.dataplane.scheduler.jobFrequencyMs overrides it.
     */
    public static long calcPluginSchedulerJobFrequencyMs(long frequencyMs) {
        Long override = Long.getLong("com.syverix.dataplane.scheduler.jobFrequencyMs");
        // An override that is zero, negative or not a number is ignored.
        return (override != null && override > 0) ? override : frequencyMs;
    }

    public static String getArsenaleWebsiteUrl(String page) {
        return WEBSITE_URL + "/" + page;
    }

    /**
     * @return The page of the vendor's web site for this major.minor version of the app.
     */
    public static String getVersionedArsenaleWebsiteUrl(String page) {
        return getArsenaleWebsiteUrl(page) + "?version=" + VersionInfo.getMajorVersion() + "."
                + VersionInfo.getMinorVersion();
    }

    public static String getAbsoluteUri(ApplicationProperties applicationProperties, String path) {
        return applicationProperties.getBaseUrl() + path;
    }

    public static String getReportDirectoryUri(String baseUrl) {
        return baseUrl + "/secure/DataplaneReportDirectory!default.jspa";
    }

    public static String getRunReportUri(String baseUrl, String reportId) {
        return baseUrl + "/secure/DataplaneReport!default.jspa?report=" + reportId + "&action=run";
    }
}
