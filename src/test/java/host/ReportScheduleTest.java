/*
 * Checks report schedules and report mail on a host started over a fresh temporary Jira home, with
 * an SMTP server row whose messages the tests read back as .eml files from the home's outbox
 * directory. start sets the home and the log-mail properties before the host starts, installs a
 * test licence and sets the admin and user groups; stop restores or clears each of them and
 * deletes the temporary home. Each report a test creates is recorded in reports, and removeReports
 * deletes its subscribers, schedules and report, plus the default time zone, after every test.
 * Helpers put schedules through REST, read next runs from REPORT_SCHEDULE, and take mails apart
 * into recipients, HTML body and PDF text.
 */
package host;

import static host.HistoryFixture.await;
import static host.HostUnderTest.ADMIN;
import static host.HostUnderTest.ADMINS;
import static host.HostUnderTest.USER;
import static host.HostUnderTest.USERS;
import static host.SavedReportsTest.REST;
import static host.SavedReportsTest.read;
import static host.SavedReportsTest.selection;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.scheduling.PluginScheduler;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * Report subscriptions and report mail on a Jira home of its own, with a mail server whose messages
 * land in the outbox: the schedule routes, the schedule job, send now, the log mail; then the
 * next-run rules and time zones.
 */
class ReportScheduleTest {
    /**
     * Prefix of the two system properties the log monitor reads: the recipient address and the
     * lowest level mailed.
     */
    private static final String NOTIFY = "com.syverix.dataplane.notification.";
    /**
     * The log mail's only recipient, checked against its To header.
     */
    private static final String LOG_WATCHER = "dp-log-watch@example.com";
    /**
     * Used as the mail server row id, the HistoryFixture base and the suffix of the missing report
     * id.
     */
    private static final long BASE = 972000;
    private static Path home;
    /**
     * The jira.home value before this class set its own, or null if none; stop puts it back.
     */
    private static String formerHome;
    private static HostUnderTest host;
    /**
     * JUnit makes a new instance for each test by default, so this list holds only the current
     * test's reports.
     */
    private final List<String> reports = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("dp-schedule-home");
        // System.setProperty answers the former value; the property must be set before the host
        // starts for the host to use this home.
        formerHome = System.setProperty("jira.home", home.toString());
        System.setProperty(NOTIFY + "email", LOG_WATCHER);
        System.setProperty(NOTIFY + "threshold", "WARN");
        host = HostUnderTest.start();
        HostLicences.installForTest(new DataplaneRestTest.TestLicence());
        // Deleting the id first lets the insert succeed when an earlier run left the row behind.
        host.sql("DELETE FROM mailserver WHERE id = " + BASE,
                "INSERT INTO mailserver (id, name, server_type, mailfrom, prefix) VALUES (" + BASE + ", 'Outbox', 'smtp', 'jira@example.com', '[JIRA]')");
        // Sets the admin and user groups through the admin route; anything but 200 stops the
        // class.
        assertEquals(200, host.postJson(REST + "/admin/groups", ADMIN, "[\"" + ADMINS + "\",\"" + USERS + "\"]").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        HostLicences.installForTest(null);
        System.clearProperty(NOTIFY + "email");
        System.clearProperty(NOTIFY + "threshold");
        // The finally block restores jira.home and deletes the home even when closing the host
        // fails.
        try {
            host.sql("DELETE FROM mailserver WHERE id = " + BASE);
            host.close();
        } finally {
            if (formerHome == null) {
                System.clearProperty("jira.home");
            } else {
                System.setProperty("jira.home", formerHome);
            }
            try (Stream<Path> files = Files.walk(home)) {
                // Reverse order visits the deepest paths first, so each directory is already empty
                // when it is deleted.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @AfterEach
    void removeReports() throws Exception {
        // Clears the default time zone that nextRun sets, so later tests use the host's own zone.
        host.sql("DELETE FROM applicationproperty WHERE propertykey = 'jira.default.timezone'");
        for (String id : reports) {
            host.sql(removeSchedules("'" + id + "'"));
            host.sql(SavedReportsTest.removeReport(id));
        }
    }

    /**
     * Takes a comma-separated list of quoted ids; subscribers are deleted first through a subquery
     * because they refer to the schedule rows.
     */
    private static String[] removeSchedules(String reportIds) {
        return new String[] {
            "DELETE FROM \"REPORT_SUBSCRIBER\" WHERE \"REPORT_SCHEDULE_ID\" IN (SELECT \"ID\" FROM \"REPORT_SCHEDULE\" WHERE \"REPORT_ID\" IN ("
                    + reportIds + "))",
            "DELETE FROM \"REPORT_SCHEDULE\" WHERE \"REPORT_ID\" IN (" + reportIds + ")",
        };
    }

    /**
     * Plain saved report, for tests that never generate it; the job test uses one as the report
     * that fails to generate.
     */
    private String report(String name) throws Exception {
        String id = SavedReportsTest.create(host, ADMIN, name);
        reports.add(id);
        return id;
    }

    /** Saves a report of this week's closures, which the mail can generate. */
    private String runnableReport(String name) throws Exception {
        // The period is this week, so the mail's run has a date range it can compute.
        String body = "{\"reportPropertiesSelections\":[" + selection("name", name) + "," + selection("key", SavedReportsTest.KEY) + "],"
                + "\"reportConfigOptionsSelections\":[" + selection(SavedReportsTest.PERIOD, "com.syverix.dataplane.timePeriod.this.week") + "]}";
        String id = read(host.postJson(REST + "/report/config", ADMIN, body)).get("reportId").getTextValue();
        reports.add(id);
        return id;
    }

    /**
     * Answers the HTTP status; every schedule subscribes both the admin and the plain user, and
     * time is a string like 9:00.
     */
    private static int schedule(String id, String user, String frequency, String time, String... days) throws Exception {
        String body = "{\"configSelections\":[" + selection("frequency", frequency) + "," + selection("time", time) + ","
                + selection("daysWeekly", days) + "," + selection("subscribers", ADMIN, USER) + "]}";
        return host.send("PUT", REST + "/report/" + id + "/schedule", user, body).statusCode();
    }

    /** The stored next runs of the report's schedules. */
    private static List<Instant> nextRuns(String id) throws Exception {
        // One entry per schedule row of the report, in no set order; an empty list means the
        // report has no schedule.
        List<Instant> runs = new ArrayList<>();
        try (Connection connection = host.handle().getDatabase().getConnection();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT \"NEXT_SCHEDULED_DATE\" FROM \"REPORT_SCHEDULE\" WHERE \"REPORT_ID\" = '" + id + "'")) {
            while (rs.next()) {
                runs.add(rs.getTimestamp(1).toInstant());
            }
        }
        return runs;
    }

    /** The mails in the outbox whose subject holds the text. */
    private static List<MimeMessage> mails(String subjectPart) throws Exception {
        List<MimeMessage> found = new ArrayList<>();
        Path outbox = home.resolve("outbox");
        // Before the first mail is sent, the outbox directory may not exist.
        if (!Files.isDirectory(outbox)) {
            return found;
        }
        try (Stream<Path> files = Files.list(outbox)) {
            for (Path eml : files.filter(f -> f.toString().endsWith(".eml")).collect(Collectors.toList())) {
                try (InputStream in = Files.newInputStream(eml)) {
                    // A session with empty properties is enough to parse a stored message.
                    MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), in);
                    if (mail.getSubject().contains(subjectPart)) {
                        found.add(mail);
                    }
                }
            }
        }
        return found;
    }

    private static String recipients(MimeMessage mail) throws Exception {
        // Joins the To headers into one string, split by commas.
        return mail.getHeader("To", ",");
    }

    /** The mail's HTML body: the alternative part of the report mail's first part. */
    private static String html(MimeMessage mail) throws Exception {
        // Part 0 of the mixed mail is the alternative part; its part 1 is read as the HTML text.
        Multipart alternative = (Multipart) ((Multipart) mail.getContent()).getBodyPart(0).getContent();
        return (String) alternative.getBodyPart(1).getContent();
    }

    /** The mail's attachment, checked to be the report's PDF: answers the PDF's text. */
    private static String attachedPdfText(MimeMessage mail) throws Exception {
        Multipart mixed = (Multipart) mail.getContent();
        // Exactly two parts: the mail body and the PDF.
        assertEquals(2, mixed.getCount());
        BodyPart attachment = mixed.getBodyPart(1);
        assertTrue(attachment.isMimeType("application/pdf"), attachment.getContentType());
        assertTrue(attachment.getFileName().endsWith(".pdf"), attachment.getFileName());
        try (InputStream in = attachment.getInputStream()) {
            return FileExportsTest.pdfText(in.readAllBytes());
        }
    }

    /**
     * The host's scheduler is cast to its test type, which can run a job by key at once.
     */
    private static void runJob(String key) throws Exception {
        ((HostPluginScheduler) host.handle().getContext().getBean(PluginScheduler.class)).runNow(key);
    }

    @Test
    void aScheduleIsSavedShownAndDeletedByItsOwnerOrTheAdminForm() throws Exception {
        String id = report("Subscribed report");
        // Weekly on Monday and Wednesday at 9:00, owned by the admin.
        assertEquals(200, schedule(id, ADMIN, "weekly", "9:00", "mon", "wed"));
        JsonNode options = read(host.get(REST + "/report/" + id + "/schedule", ADMIN)).get("configOptions");
        // The config options come in this order: subscribers, frequency, days, time.
        assertEquals("[\"dp-test-admin\",\"dp-test-user\"]", options.get(0).get("defaultValue").toString());
        assertEquals("[\"weekly\"]", options.get(1).get("defaultValue").toString());
        assertEquals("[\"mon\",\"wed\"]", options.get(2).get("defaultValue").toString());
        assertEquals("[\"9:00\"]", options.get(3).get("defaultValue").toString());
        JsonNode properties = read(host.get(REST + "/report/" + id, ADMIN)).get("reportProperties");
        assertTrue(properties.get("isScheduled").getBooleanValue());
        assertTrue(properties.get("scheduleDescription").getTextValue().startsWith("Weekly on Monday, Wednesday at 9:00"),
                properties.toString());

        // read checks that the first delete succeeds; the second finds no schedule and answers
        // 404.
        read(host.send("DELETE", REST + "/report/" + id + "/schedule", ADMIN, null));
        assertEquals(404, host.send("DELETE", REST + "/report/" + id + "/schedule", ADMIN, null).statusCode());
        assertEquals(List.of(), nextRuns(id));

        assertEquals(200, schedule(id, ADMIN, "daily", "9:00"));
        // The admin route refuses the plain user with 403; the admin deletes the schedule by
        // naming its owner.
        assertEquals(403, host.get(REST + "/report/" + id + "/schedule/admin?deleteScheduleForUsername=" + ADMIN, USER).statusCode());
        read(host.get(REST + "/report/" + id + "/schedule/admin?deleteScheduleForUsername=" + ADMIN, ADMIN));
        assertEquals(List.of(), nextRuns(id));
    }

    @Test
    void theJobMailsTheDueSchedulesAndSetsTheirNextRun() throws Exception {
        // One issue in the RSJ project gives the due report's run some data.
        HistoryFixture data = new HistoryFixture(host, BASE, "RSJ");
        try {
            data.issue(BASE + 1, "1", "1", null, null, "2024-01-02 10:00");
            data.buildAll(BASE + 1);
            // The nanoTime suffix makes each subject unique, so mails picks only this test's
            // messages.
            String dueName = "Due report " + System.nanoTime();
            String failingName = "Failing report " + System.nanoTime();
            String laterName = "Later report " + System.nanoTime();
            String due = runnableReport(dueName);
            String failing = report(failingName);
            String later = report(laterName);
            assertEquals(200, schedule(due, ADMIN, "daily", "9:00"));
            assertEquals(200, schedule(failing, ADMIN, "daily", "9:00"));
            assertEquals(200, schedule(later, ADMIN, "daily", "9:00"));
            // Kept to show that the job leaves a schedule that is not yet due unchanged.
            List<Instant> laterRun = nextRuns(later);
            // Moves two schedules one minute into the past, so the job treats them as due.
            host.sql("UPDATE \"REPORT_SCHEDULE\" SET \"NEXT_SCHEDULED_DATE\" = now() - interval '1 minute' WHERE \"REPORT_ID\" IN ('" + due
                    + "', '" + failing + "')");
            // a due schedule of a report that is gone
            host.sql(removeSchedules("'gone-" + BASE + "'"));
            // Adds a due schedule and a subscriber for a report id with no saved report.
            host.sql("INSERT INTO \"REPORT_SCHEDULE\" (\"OWNER\", \"REPORT_ID\", \"FREQUENCY\", \"TIME\", \"DAYS\", \"NEXT_SCHEDULED_DATE\","
                    + " \"CREATED_DATE\", \"MODIFIED_DATE\") VALUES ('" + ADMIN + "', 'gone-" + BASE + "', 'daily', '9:00', '', now() - interval '1 minute', now(), now())",
                    "INSERT INTO \"REPORT_SUBSCRIBER\" (\"SUBSCRIBER\", \"REPORT_SCHEDULE_ID\") SELECT '" + ADMIN + "', \"ID\" FROM \"REPORT_SCHEDULE\""
                    + " WHERE \"REPORT_ID\" = 'gone-" + BASE + "'");

            // The job mails in the background, so the wait polls the outbox and the stored next
            // runs.
            runJob("Dataplane Report Schedule Job");
            // Waits for one mail per subscriber of the due report, the failure mail, and both next
            // runs moved past now.
            await(() -> mails(dueName).size() == 2 && !mails(failingName).isEmpty() && nextRuns(due).get(0).isAfter(Instant.now())
                    && nextRuns(failing).get(0).isAfter(Instant.now()));
            // each subscriber gets the report as PDF
            List<String> to = new ArrayList<>();
            for (MimeMessage mail : mails(dueName)) {
                to.add(recipients(mail));
                assertTrue(attachedPdfText(mail).contains(dueName));
                assertTrue(html(mail).contains("report=" + due));
            }
            // Sorted so the comparison does not depend on mail order.
            to.sort(null);
            assertEquals(List.of("ada@example.com", "bob@example.com"), to);
            // a report (a custom period without dates) that cannot be generated: the error goes to its owner only, nothing attached
            MimeMessage mail = mails(failingName).get(0);
            assertEquals(1, mails(failingName).size());
            assertEquals("ada@example.com", recipients(mail));
            // A single part: the error mail carries no attachment.
            assertEquals(1, ((Multipart) mail.getContent()).getCount());
            assertEquals(List.of(), mails(laterName));
            assertEquals(laterRun, nextRuns(later));
            // The job deleted the schedule of the missing report.
            assertEquals(List.of(), nextRuns("gone-" + BASE));
        } finally {
            host.sql(removeSchedules("'gone-" + BASE + "'"));
            data.cleanUp();
        }
    }

    @Test
    void sendMailsTheReportToTheUserAtOnce() throws Exception {
        String name = "Sent report " + System.nanoTime();
        String id = runnableReport(name);
        // The plain user is refused with 403 and nothing is mailed.
        assertEquals(403, host.send("PUT", REST + "/report/" + id + "/send", USER, null).statusCode());
        assertEquals(List.of(), mails(name));

        // The outbox is read without waiting, so the mail is written before the send call answers.
        assertTrue(read(host.send("PUT", REST + "/report/" + id + "/send", ADMIN, null)).get("success").getBooleanValue());
        MimeMessage mail = mails(name).get(0);
        assertEquals("ada@example.com", recipients(mail));
        // The sender shows as the sending user's full name plus "(Jira)", with the server's from
        // address.
        assertEquals("\"Ada Admin (Jira)\" <jira@example.com>", mail.getHeader("From", ","));
        // The subject starts with the mail server's prefix and ends with the report name.
        assertTrue(mail.getSubject().startsWith("[JIRA] ") && mail.getSubject().endsWith(": " + name), mail.getSubject());
        assertTrue(html(mail).contains("report=" + id));
        assertTrue(attachedPdfText(mail).contains(name));
    }

    @Test
    void theLogMonitorJobMailsTheBufferedEntriesAtTheThreshold() throws Exception {
        // A first run before logging, so the second run's mail covers the entries logged below.
        runJob("dataplaneDebugLogMailer");
        String warning = "Log mail warning " + System.nanoTime();
        String info = "Log mail info " + System.nanoTime();
        // Only the warning meets the WARN threshold on a logger under the watched package; the
        // info line is below it and the error is under another package.
        LoggerFactory.getLogger("com.syverix.dataplane.test").warn(warning);
        LoggerFactory.getLogger("com.syverix.dataplane.test").info(info);
        LoggerFactory.getLogger("org.example.test").error(warning + " elsewhere");

        runJob("dataplaneDebugLogMailer");
        String body = null;
        // Several log mails may share the subject, so the one holding this warning is picked.
        for (MimeMessage mail : mails("Dataplane log messages for http://localhost:")) {
            if (((String) mail.getContent()).contains(warning)) {
                assertEquals(LOG_WATCHER, recipients(mail));
                body = (String) mail.getContent();
            }
        }
        assertTrue(body != null && body.contains("WARN"), "no log mail with the warning");
        // The body must hold neither the info line nor the other package's error.
        assertFalse(body.contains(info) || body.contains(warning + " elsewhere"), body);
    }

    /** Saves a schedule of the report in the owner's time zone; answers its next run there. */
    private ZonedDateTime nextRun(String id, ZoneId zone, String frequency, ZonedDateTime at, DayOfWeekSet days) throws Exception {
        // The owner's zone here is Jira's default time zone property, replaced before each
        // schedule.
        host.sql("DELETE FROM applicationproperty WHERE propertykey = 'jira.default.timezone'",
                "INSERT INTO applicationproperty (propertykey, propertyvalue) VALUES ('jira.default.timezone', '" + zone.getId() + "')");
        // The time goes as the hour without padding and two-digit minutes, so 9:05 stays 9:05.
        assertEquals(200, schedule(id, ADMIN, frequency, at.getHour() + ":" + String.format("%02d", at.getMinute()), days.names));
        // The stored instant is read back in the same zone for comparison.
        return nextRuns(id).get(0).atZone(zone);
    }

    /** Day names of the schedule form for the days of the given times. */
    private static final class DayOfWeekSet {
        final String[] names;

        DayOfWeekSet(ZonedDateTime... times) {
            // Each time's weekday becomes the form's short lower-case name, such as wed for a
            // Wednesday.
            names = Stream.of(times).map(t -> t.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toLowerCase(Locale.ENGLISH))
                    .toArray(String[]::new);
        }
    }

    @Test
    void theNextRunIsTheFirstScheduledTimeAfterNow() throws Exception {
        String id = report("Next run rules");
        ZoneId zone = ZoneId.of("Asia/Kolkata");
        // Truncated to minutes because a schedule time keeps only hour and minute.
        ZonedDateTime ahead = ZonedDateTime.now(zone).plusHours(1).truncatedTo(ChronoUnit.MINUTES);
        ZonedDateTime past = ZonedDateTime.now(zone).minusHours(1).truncatedTo(ChronoUnit.MINUTES);

        // Daily: an hour ahead runs today; an hour past runs tomorrow at the same time.
        assertEquals(ahead, nextRun(id, zone, "daily", ahead, new DayOfWeekSet()));
        assertEquals(past.plusDays(1), nextRun(id, zone, "daily", past, new DayOfWeekSet()));
        // Weekly on today's weekday: ahead runs today, past waits a full week.
        assertEquals(ahead, nextRun(id, zone, "weekly", ahead, new DayOfWeekSet(ahead)));
        assertEquals(past.plusDays(7), nextRun(id, zone, "weekly", past, new DayOfWeekSet(past)));
        // Of the days today, today plus 2 and today plus 4, the first one after now is today plus
        // 2, since today's time has passed.
        assertEquals(past.plusDays(2), nextRun(id, zone, "weekly", past, new DayOfWeekSet(past.plusDays(4), past, past.plusDays(2))));
        // A day two days back in the week next comes 5 days ahead, 7 minus 2.
        assertEquals(past.plusDays(5), nextRun(id, zone, "weekly", past, new DayOfWeekSet(past.minusDays(2))));

        ZonedDateTime firstOfMonth = ahead.withDayOfMonth(1);
        // Monthly runs on the 1st: this month's 1st at the ahead time if it is still to come, else
        // next month's.
        ZonedDateTime monthly = firstOfMonth.isBefore(ZonedDateTime.now(zone)) ? firstOfMonth.plusMonths(1) : firstOfMonth;
        assertEquals(monthly, nextRun(id, zone, "monthly", ahead, new DayOfWeekSet()));
    }

    @Test
    void theScheduledTimeIsInTheOwnersTimeZone() throws Exception {
        String id = report("Time zones");
        // Only the hour and minute are used, so the seconds left in place do not matter.
        ZonedDateTime nine = ZonedDateTime.now().withHour(9).withMinute(0);
        for (String zoneId : new String[] {"Asia/Kolkata", "America/Los_Angeles", "Pacific/Auckland"}) {
            ZonedDateTime run = nextRun(id, ZoneId.of(zoneId), "daily", nine, new DayOfWeekSet());
            assertEquals(9, run.getHour(), zoneId);
            assertEquals(0, run.getMinute(), zoneId);
            // In each zone the next 9:00 is within the next 24 hours.
            assertTrue(run.toInstant().isAfter(Instant.now()) && run.toInstant().isBefore(Instant.now().plusSeconds(86_400)), zoneId + " " + run);
        }
    }
}
