/*
 * Builds the editable options shown when scheduling a saved report, and turns the user's
 * selections back into a ReportSchedule. buildReportScheduleConfigOptions reads the report's
 * properties and takes current values from its existing schedule or from defaults. It then emits
 * four options in order: subscribers, frequency, weekly days and time. buildTimeOptions fills the
 * time choices using a configurable minute step. parseConfigSelections reads the same option ids
 * back through selectSingleValue and selectMultipleValues, resolves subscriber names to users and
 * records the current user on the schedule.
 */
package com.syverix.dataplane.report.schedule;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.ReportSchedule;
import com.syverix.dataplane.report.ReportProperties;
import com.syverix.dataplane.report.config.ReportConfigOption;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.report.config.ReportConfigSelection;
import com.syverix.dataplane.report.saved.InvalidSavedReportException;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.report.saved.SavedReportNotFoundException;
import com.syverix.dataplane.util.AppContextAutowire;
import com.syverix.dataplane.util.AppPermissionsAndGroupsManager;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.I18nKey;
import com.syverix.dataplane.util.PermissionException;
import com.syverix.dataplane.util.UserDateHelper;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Generates report configuration options for scheduling reports.
 */
@Component
public class ReportScheduleConfigGenerator {
    private static final Logger log = LoggerFactory.getLogger(ReportScheduleConfigGenerator.class);

    private I18nResolver i18nResolver;
    private AppUserManager appUserManager;
    private AppPermissionsAndGroupsManager appPermissionsAndGroupsManager;
    private ReportScheduleManager reportScheduleManager;
    private SavedReportManager savedReportManager;
    private UserDateHelper userDateHelper;
    private ConfigManager configManager;

    /**
     * The I18n resolver, user manager and permissions manager are taken from AppContextAutowire
     * here; the other dependencies are injected directly.
     */
    public ReportScheduleConfigGenerator(AppContextAutowire appContextAutowire, ReportScheduleManager reportScheduleManager,
                                         SavedReportManager savedReportManager, UserDateHelper userDateHelper,
                                         ConfigManager configManager) {
        i18nResolver = appContextAutowire.getI18nResolver();
        appUserManager = appContextAutowire.getAppUserManager();
        appPermissionsAndGroupsManager = appContextAutowire.getAppPermissionsAndGroupsManager();
        this.reportScheduleManager = reportScheduleManager;
        this.savedReportManager = savedReportManager;
        this.userDateHelper = userDateHelper;
        this.configManager = configManager;
    }

    // Option ids
    private final static String FREQUENCY_ID = "frequency";
    /**
     * These ids key the options built below and are the same keys parseConfigSelections looks up,
     * so the two sides must stay in step.
     */
    private final static String TIME_ID = "time";
    private final static String DAYS_WEEKLY_ID = "daysWeekly";
    private final static String SUBSCRIBERS_ID = "subscribers";

    // Generates the configuration options used in configuring a report schedule.
    //
    // Each option gets the values currently selected for it: those of the report's existing schedule, or the
    // defaults if the report isn't scheduled yet (example: ["9:00"] or ["mon"]).
    public List<ReportConfigOption> buildReportScheduleConfigOptions(String reportId)
            throws PermissionException, SavedReportNotFoundException, InvalidSavedReportException, ReportScheduleNotFoundException, InvalidReportScheduleException {
        // Report read failures propagate to the caller. The isScheduled flag then decides whether
        // a stored schedule is loaded.
        ReportProperties reportProperties = savedReportManager.getReportProperties(reportId);

        // Each list holds an option's currently selected values. Frequency and time end up with
        // exactly one entry on either branch.
        List<String> frequencies = new ArrayList<String>();
        List<String> times = new ArrayList<String>();
        List<String> daysWeekly = new ArrayList<String>();
        List<String> daysMonthly = new ArrayList<String>();

        List<String> subscribers = new ArrayList<String>();
        List<ReportConfigOptionValue> subscriberOptions = new ArrayList<ReportConfigOptionValue>();

        // Default values
        daysWeekly.add("mon");
        daysMonthly.add("1");


        // If the report is currently scheduled, use those values as current settings (default)
        if (reportProperties.isScheduled()) {
            // Schedule lookup failures propagate through the method's throws clause.
            ReportSchedule schedule = reportScheduleManager.getSchedule(reportId);
            frequencies.add(schedule.getFrequency());
            times.add(schedule.getTime());

            // Stored days replace the mon default only for the matching frequency. A weekly
            // schedule on tue and thu yields [tue, thu], while a daily schedule keeps [mon] as the
            // weekly pre-selection.
            if ("weekly".equals(schedule.getFrequency())) {
                daysWeekly.clear();
                daysWeekly.addAll(schedule.getDays());
            }
            else if ("monthly".equals(schedule.getFrequency())) {
                daysMonthly.clear();
                daysMonthly.addAll(schedule.getDays());
            }

            // Each subscriber is selected by user name and offered as a choice labelled with the
            // display name.
            for (AppUser user : schedule.getSubscribers()) {
                subscribers.add(user.getName());
                subscriberOptions.add(new ReportConfigOptionValue(user.getName(), user.getDisplayName()));
            }
        }
        // Default to current user
        else {
            // Start with a default time (9:00am)
            frequencies.add("daily");
            times.add("9:00");

            // Unscheduled reports start with the current user as the only subscriber. getName is
            // called on the result, so a current user must exist on this path.
            AppUser currentUser = appUserManager.getCurrentUser();
            subscribers.add(currentUser.getName());
            subscriberOptions.add(new ReportConfigOptionValue(currentUser.getName(), currentUser.getDisplayName()));
        }

        // Schedule config options
        List<ReportConfigOption> reportScheduleConfigOptions = new ArrayList<ReportConfigOption>();

        // Check if the current user can browse other users, in which case we want to modify the description

        boolean canBrowseUsers = appPermissionsAndGroupsManager.hasGlobalPermission(
                27,
                appUserManager.getCurrentUser());

        // canBrowseUsers only switches which description key is used; every other argument of the
        // subscriber option is the same either way.
        reportScheduleConfigOptions.add(new ReportConfigOption(SUBSCRIBERS_ID, subscriberOptions, subscribers,
                new I18nKey("com.syverix.dataplane.scheduleReport.subscribers.label"),
                new I18nKey(canBrowseUsers ? "com.syverix.dataplane.scheduleReport.subscribers.description.canBrowseUsers" :
                        "com.syverix.dataplane.scheduleReport.subscribers.description.cannotBrowseUsers"),
                new I18nKey("com.syverix.dataplane.scheduleReport.subscribers.emptyPrompt"),
                "MultiUserPicker", true, false,
                new I18nKey("com.syverix.dataplane.scheduleReport.subscribers.noSubscibersError")));

        // The value strings daily, weekly and monthly are what parseConfigSelections compares
        // against; only the labels are localized.
        reportScheduleConfigOptions.add(new ReportConfigOption(FREQUENCY_ID,
                new ArrayList<ReportConfigOptionValue>(Arrays.asList(
                    new ReportConfigOptionValue("daily",    i18nResolver.getText("com.syverix.dataplane.common.daily")),
                    new ReportConfigOptionValue("weekly",   i18nResolver.getText("com.syverix.dataplane.common.weekly")),
                    new ReportConfigOptionValue("monthly",  i18nResolver.getText("com.syverix.dataplane.common.monthly")))),
                frequencies,
                new I18nKey("com.syverix.dataplane.scheduleReport.frequency.label"),
                "ScheduleFrequencyOptionView"));

        // Day values are lowercase three-letter codes, matching the mon default set above.
        reportScheduleConfigOptions.add(new ReportConfigOption(DAYS_WEEKLY_ID,
                new ArrayList<ReportConfigOptionValue>(Arrays.asList(
                        new ReportConfigOptionValue("mon", i18nResolver.getText("com.syverix.dataplane.common.monday")),
                        new ReportConfigOptionValue("tue", i18nResolver.getText("com.syverix.dataplane.common.tuesday")),
                        new ReportConfigOptionValue("wed", i18nResolver.getText("com.syverix.dataplane.common.wednesday")),
                        new ReportConfigOptionValue("thu", i18nResolver.getText("com.syverix.dataplane.common.thursday")),
                        new ReportConfigOptionValue("fri", i18nResolver.getText("com.syverix.dataplane.common.friday")),
                        new ReportConfigOptionValue("sat", i18nResolver.getText("com.syverix.dataplane.common.saturday")),
                        new ReportConfigOptionValue("sun", i18nResolver.getText("com.syverix.dataplane.common.sunday")))),
                daysWeekly,
                new I18nKey("com.syverix.dataplane.scheduleReport.daysWeekly.label"),
                null, new I18nKey("com.syverix.dataplane.scheduleReport.daysWeekly.emptyPrompt"),
                "CheckboxOptionView", true, true,
                new I18nKey("com.syverix.dataplane.scheduleReport.subscribers.noDaysSelectedError")));

        // Time is the last option, and its current value is the single entry in times.
        reportScheduleConfigOptions.add(buildTimeOptions(times));

        return reportScheduleConfigOptions;
    }

    /**
     * Builds one choice per minute step within each hour. With the default step of 15 that is 0,
     * 15, 30 and 45 past each hour, 96 choices in all; a step of 20 gives 72. Each value comes
     * from ReportSchedule.formatTime, and its label is the same time formatted for the current
     * user.
     */
    private ReportConfigOption buildTimeOptions(List<String> time) {
        // Only the hour and minute fields are changed between iterations; the other calendar
        // fields keep their values from construction.
        Calendar cal = new GregorianCalendar();

        List<ReportConfigOptionValue> timeList = new ArrayList<ReportConfigOptionValue>();
        int minuteIncrement = configManager.getIntegerSystemProperty(
                "com.syverix.dataplane.schedule.minIncrement", 15);
        for (int hour = 0; hour < 24; hour++) {
            for (int min = 0; min < 60; min += minuteIncrement) {
                String time2 = ReportSchedule.formatTime(hour, min);
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, min);
                String timeStr = userDateHelper.formatTimeForCurrentUser(cal.getTime());
                timeList.add(new ReportConfigOptionValue(time2, timeStr));
            }
        }
        return new ReportConfigOption(TIME_ID, timeList, time,
                new I18nKey("com.syverix.dataplane.scheduleReport.time.label"),
                "AdvancedDropdownOptionView");
    }

    /**
     * Takes the first selected value for a key, or returns null when getSelectedValues returns
     * null.
     */
    private static String selectSingleValue(List<ReportConfigSelection> selections, String key) {
        List<String> values = ReportConfigSelection.getSelectedValues(selections, key);
        return (values != null) ? values.get(0) : null;
    }

    private static List<String> selectMultipleValues(List<ReportConfigSelection> selections, String key) {
        List<String> values = ReportConfigSelection.getSelectedValues(selections, key);
        return (values != null) ? values : null;
    }

    /**
     * Example: frequency weekly with days [mon, fri] gives days [mon, fri]. Frequency monthly
     * gives an empty day list, and any other frequency gives null days.
     */
    public ReportSchedule parseConfigSelections(String reportId, List<ReportConfigSelection> selections) {
        String frequency  = selectSingleValue(selections, FREQUENCY_ID);
        String time = selectSingleValue(selections, TIME_ID);
        List<String> daysWeekly = selectMultipleValues(selections, DAYS_WEEKLY_ID);
        List<String> subscriberNames = selectMultipleValues(selections, SUBSCRIBERS_ID);
        List<String> daysMonthly = new ArrayList<String>();

        List<String> days = (frequency.equals("weekly")) ? daysWeekly :
                            (frequency.equals("monthly")) ? daysMonthly : null;

        List<AppUser> subscriberUsers = new ArrayList<AppUser>();
        // Names that don't resolve to a user are dropped rather than failing the parse.
        for (String name : subscriberNames) {
            AppUser user = appUserManager.getUserByUserName(name);
            if (user != null) {
                subscriberUsers.add(user);
            }
        }
        // The current user and their key are recorded on the schedule; with no current user, both
        // are passed as null.
        AppUser currentUser = appUserManager.getCurrentUser();
        return new ReportSchedule(frequency, time, days, currentUser,
                (currentUser != null) ? currentUser.getKey() : null, reportId, subscriberUsers);
    }
}
