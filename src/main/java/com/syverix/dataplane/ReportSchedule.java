/*
 * Holds one user's delivery schedule for a report: a frequency, a time of day, the weekdays for
 * weekly runs, the owner and the subscribers. The weekday abbreviations are mapped to
 * Calendar.DAY_OF_WEEK numbers, and those numbers drive two things: the localized summary built by
 * describe and the next run instant computed by nextScheduledDate. The time string is parsed with
 * pattern "H:mm", falling back to 9:00 on a parse error. The static sundayLast flag is read when
 * weekdays are ordered for display, while scheduling always uses the plain Calendar order.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.I18nKey;
import com.syverix.dataplane.util.UserDateHelper;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportSchedule {
	private static final Logger LOG = LoggerFactory.getLogger(ReportSchedule.class);
	/**
	 * Expected values are "once", "daily", "weekly" and "monthly"; any other value makes
	 * nextScheduledDate return the largest representable instant.
	 */
	private String frequency;
	/**
	 * Time of day in the "H:mm" form, as produced by formatTime.
	 */
	private String time; 
	/**
	 * Lowercase three-letter day abbreviations, which must be keys of dayNumbersByName.
	 */
	private List<String> days;
	private AppUser user;
	private String ownerKey;
	private String reportId;
	private List<AppUser> subscribers;

	/**
	 * Empties both lists instead of setting them to null, so toString and describe can iterate
	 * them straight away.
	 */
	public void reset() {
		this.frequency = null;
		this.time = null;
		this.days = new ArrayList<String>();
		this.user = null;
		this.ownerKey = null;
		this.reportId = null;
		this.subscribers = new ArrayList<AppUser>();
	}

	public ReportSchedule() {
		this.reset();
	}

	/**
	 * The days list is stored as given, while a null subscribers list is replaced by an empty one.
	 */
	public ReportSchedule(String frequency, String time, List<String> days,
			AppUser user, String ownerKey, String reportId, List<AppUser> subscribers) {
		this.frequency = frequency;
		this.time = time;
		this.days = days;
		this.user = user;
		this.ownerKey = ownerKey;
		this.reportId = reportId;
		this.subscribers = (subscribers != null ? subscribers : new ArrayList<AppUser>());
	}

	/**
	 * Lists subscribers by their key rather than by the whole object.
	 */
	@Override
	public String toString() {
		List<String> subs = new ArrayList<String>();
		for (AppUser subscriber : subscribers) {
			subs.add(subscriber.getKey());
		}
		return frequency + ", " + time + ", " + days + ", " + user.getKey() + ", " + reportId + ", " + subs;
	}

	/**
	 * The minute is zero-padded and the hour is not, so (9, 5) becomes "9:05", which
	 * parseTimeOfDay reads back with "H:mm".
	 */
	public static String formatTime(int hourOfDay, int minute) {
		return String.format("%d:%02d", hourOfDay, minute);
	}

	public AppUser getUser() { return user; }
	public String getOwnerKey() { return ownerKey; }
	public List<AppUser> getSubscribers() { return subscribers; }
	public String getReportId() { return reportId; }
	public String getFrequency() { return frequency; }
	public String getTime() { return time; }
	/**
	 * Returns the current date in the JVM default zone with the hour and minute replaced. Seconds
	 * are left as they are, and callers read only HOUR_OF_DAY and MINUTE.
	 */
	private Calendar parseTimeOfDay() {
		int hourOfDay = 9, minute = 0;
		Calendar cal = new GregorianCalendar();
		SimpleDateFormat fmt = new SimpleDateFormat("H:mm");
		try {
			Date date = fmt.parse(time);
			// The deprecated getters and SimpleDateFormat both use the default zone, so "14:30"
			// yields 14 and 30.
			hourOfDay = date.getHours();
			minute = date.getMinutes();
		}
		catch (ParseException e) { } // unparsable time falls back to 9:00
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);
		return cal;
	}
	/**
	 * Today's date at the scheduled time, which describe formats for the current user.
	 */
	private Date getScheduledDate() { return parseTimeOfDay().getTime();}

	public List<String> getDays() { return days; }

	/**
	 * StringUtils.split treats ", " as a set of separator characters, so both "mon, wed" and
	 * "mon,wed" give [mon, wed].
	 */
	public static List<String> splitDays(String value) {
		final String delimiter = ", ";
		return new ArrayList<String>(Arrays.asList(StringUtils.split(value, delimiter)));
	}

	public TimeZone resolveTimeZone(AppUserManager userManager)
	{
		return userManager.getUserTimeZone(user);
	}

	/**
	 * Ascending Calendar order with Sunday (1) first, which daysUntilNext relies on.
	 */
	private int[] sortedDayNumbers()
	{
		return getDayNumbers(false);
	}

	/**
	 * Display order, which puts Sunday last only while the static sundayLast flag is true.
	 */
	private int[] sortedDayNumbersSundayLast()
	{
		return getDayNumbers(sundayLast);
	}

	/**
	 * With sundayLast set, "sun" is written to the final slot and only the first i slots are
	 * sorted. For example, [sun, wed, mon] gives {2, 4, 1}; with the flag cleared the same list
	 * gives {1, 2, 4}.
	 */
	private int[] getDayNumbers(boolean sundayLast)
	{
		int[] dayNumbers = new int[days.size()];
		if (dayNumbers.length > 0)
		{
			int sundayIndex = dayNumbers.length - 1;
			int i = 0;
			for (String d : days) {
				Integer value = dayNumbersByName.get(d);
				if (sundayLast && value == 1) {
					dayNumbers[sundayIndex] = 1;
				}
				else {
					dayNumbers[i++] = value;
				}
			}
			Arrays.sort(dayNumbers, 0, i);
		}
		return dayNumbers;
	}

	// Calendar.DAY_OF_WEEK numbers by day abbreviation
	private static final Map<String, Integer> dayNumbersByName = new HashMap<String, Integer>() {{
		put("mon", 2);
		put("tue", 3);
		put("wed", 4);
		put("thu", 5);
		put("fri", 6);
		put("sat", 7);
		put("sun", 1);
	}};

	/**
	 * Public and mutable; it is read only by sortedDayNumbersSundayLast.
	 */
	public static boolean sundayLast = true;

	/**
	 * Same i18n keys as dayNameKeysByNumber, indexed by abbreviation instead of by number.
	 */
	private static final Map<String, I18nKey> dayNameKeysByName = new HashMap<String, I18nKey>() {{
		put("mon", new I18nKey("com.syverix.dataplane.common.monday"));
		put("tue", new I18nKey("com.syverix.dataplane.common.tuesday"));
		put("wed", new I18nKey("com.syverix.dataplane.common.wednesday"));
		put("thu", new I18nKey("com.syverix.dataplane.common.thursday"));
		put("fri", new I18nKey("com.syverix.dataplane.common.friday"));
		put("sat", new I18nKey("com.syverix.dataplane.common.saturday"));
		put("sun", new I18nKey("com.syverix.dataplane.common.sunday"));
	}};

	/**
	 * Indexed by the Calendar day numbers that getDayNumbers returns.
	 */
	private static final Map<Integer, I18nKey> dayNameKeysByNumber = new HashMap<Integer, I18nKey>() {{
		put(2, new I18nKey("com.syverix.dataplane.common.monday"));
		put(3, new I18nKey("com.syverix.dataplane.common.tuesday"));
		put(4, new I18nKey("com.syverix.dataplane.common.wednesday"));
		put(5, new I18nKey("com.syverix.dataplane.common.thursday"));
		put(6, new I18nKey("com.syverix.dataplane.common.friday"));
		put(7, new I18nKey("com.syverix.dataplane.common.saturday"));
		put(1, new I18nKey("com.syverix.dataplane.common.sunday"));
	}};

	public String describe(I18nResolver i18n, UserDateHelper helper)
	{
		return describe(i18n, helper, false);
	}

	/**
	 * The frequency selects the i18n key. The message receives the time formatted for the current
	 * user and, for weekly schedules only, the joined day names.
	 */
	public String describe(I18nResolver i18n, UserDateHelper helper, boolean isEmail)
	{
		String key = "";
		String timeInTimeZone = helper.formatTimeForCurrentUser(getScheduledDate());
		String daysListInTimeZone = "";
		if ("daily".equals(frequency)) {
			key = "com.syverix.dataplane.reportSchedule.shortDescription.daily";
		}
		else if ("weekly".equals(frequency)) {
			key = "com.syverix.dataplane.reportSchedule.shortDescription.weekly";
			List<String> dayNames = new ArrayList<String>();
			// Numbers missing from the map are skipped instead of added as blanks.
			for (int i : sortedDayNumbersSundayLast()) {
				I18nKey dayKey = dayNameKeysByNumber.get(i);
				if (dayKey != null) {
					dayNames.add(dayKey.toText(i18n));
				}
			}
			daysListInTimeZone = ReportValueFormatter.joinValues(dayNames);
		}
		else if ("monthly".equals(frequency)) {
			key = "com.syverix.dataplane.reportSchedule.shortDescription.monthly";
		}
		String result = i18n.getText(key, new Serializable[] { timeInTimeZone, daysListInTimeZone });

		// The subscriber count is added only outside e-mails and only when there are at least two
		// subscribers.
		if (!isEmail && subscribers.size() > 1) {
			String subscriberCountNotice = i18n.getText("com.syverix.dataplane.reportSchedule.shortDescription.subscriberCount",
					new Serializable[] { Integer.valueOf(subscribers.size()) });
			result = result + " " + subscriberCountNotice;
		}

		return result;
	}

	/**
	 * Works in the owner's time zone and finds the first run at or after now. A non-null
	 * startDateTimeZone changes only the zone the result is expressed in, not the instant.
	 */
	public Calendar nextScheduledDate(AppUserManager userManager, TimeZone startDateTimeZone) {
		TimeZone userTimeZone = resolveTimeZone(userManager);
		Calendar cal = new GregorianCalendar(userTimeZone);
		// A one-off schedule runs now, so the current time is returned without applying the time
		// of day.
		if ("once".equals(frequency))
		{
			if (startDateTimeZone != null)
			{
				cal.setTimeZone(startDateTimeZone);
			}
			return cal;
		}
		Calendar time = parseTimeOfDay();
		// The clone keeps cal as the reference "now" for the comparisons below.
		Calendar sched = (Calendar) cal.clone();
		sched.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		sched.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
		sched.set(Calendar.SECOND, 0);
		sched.set(Calendar.MILLISECOND, 0);
		if ("daily".equals(frequency)) {
			// If today's slot has already passed, the run moves to tomorrow.
			if (sched.compareTo(cal) < 0) {
				sched.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		else if ("weekly".equals(frequency)) {
			// For days mon and wed at 9:00, and now Wednesday at 10:00: the first offset is 0, but
			// 9:00 has passed. daysUntilNext(5) then returns 7-5+2=4, and adding 1+4 gives the
			// following Monday.
			int dowCurrent = cal.get(Calendar.DAY_OF_WEEK);
			int scheduleOffset = daysUntilNext(dowCurrent);
			sched.add(Calendar.DAY_OF_MONTH, scheduleOffset);
			if (sched.compareTo(cal) < 0) {
				// The search starts from tomorrow, wrapping Saturday to Sunday, and the extra 1
				// accounts for that shifted start.
				int scheduleOffset2 = daysUntilNext((dowCurrent == Calendar.SATURDAY) ? Calendar.SUNDAY : dowCurrent+1);
				sched.add(Calendar.DAY_OF_MONTH, 1 + scheduleOffset2);
			}
		}
		else if ("monthly".equals(frequency)) {
			// Monthly runs fall on day 1; on the 15th that date has passed, so the run moves to
			// the 1st of the next month.
			sched.set(Calendar.DAY_OF_MONTH, 1);
			if (sched.compareTo(cal) < 0) {
				sched.add(Calendar.MONTH, 1);
			}
		}
		else
		{
			// The largest representable instant sorts after every real date.
			sched.setTimeInMillis(Long.MAX_VALUE);
		}
		LOG.debug("For schedule: " + getFrequency() + ", " + getDays() + ", " + getTime() + ", " + userTimeZone.getDisplayName() + " ...next scheduled date after \"" + cal.getTime() + "\" is \"" + sched.getTime());
		if (startDateTimeZone != null)
		{
			sched.setTimeZone(startDateTimeZone);
		}
		return sched;
	}

	/**
	 * Counts the days from dow to the first scheduled weekday on or after it, in Sunday-first
	 * order. For days {2, 4}, dow 3 returns 1 and dow 4 returns 0.
	 */
	private int daysUntilNext(int dow)
	{
		int[] numbers = sortedDayNumbers();
		for (int i = 0; i < numbers.length; i++)
		{
			if (numbers[i] >= dow)
			{
				return numbers[i] - dow;
			}
		}
		// No remaining day falls this week, so the count wraps into next week: for days {2, 4} and
		// dow 6, it gives 7-6+2=3.
		return 7 - dow + numbers[0];
	}
}
