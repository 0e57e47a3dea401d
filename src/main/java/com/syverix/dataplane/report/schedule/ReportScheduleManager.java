/*
 * Keeps per-user report email schedules in ActiveObjects and sends the ones that fall due. Each
 * schedule is a ReportScheduleEntity row keyed by owner key and report id, with one
 * ReportSubscriberEntity child row per subscriber. startup registers a recurring plugin-scheduler
 * job. sendNextScheduledReports finds rows whose next scheduled date has passed, mails each
 * through ReportMailer, then either moves the next date forward or deletes the schedule. Saving
 * goes through persistSchedule, which updates the single existing row for an owner and report or
 * creates one, and always rewrites its subscriber rows. Lookups by owner and report expect at most
 * one row, and the shutdown flag stops the send loop before its next schedule.
 */
package com.syverix.dataplane.report.schedule;

import com.syverix.dataplane.ao.entities.ReportScheduleEntity;
import com.syverix.dataplane.ao.entities.ReportSubscriberEntity;
import com.syverix.dataplane.FileConstants;
import com.syverix.dataplane.ReportSchedule;
import com.syverix.dataplane.Shutdownable;
import com.syverix.dataplane.report.ReportGenerator;
import com.syverix.dataplane.report.ReportMailer;
import com.syverix.dataplane.report.saved.InvalidSavedReportException;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.report.saved.SavedReportNotFoundException;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.AuthorizationManager;
import com.syverix.dataplane.util.PermissionException;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.scheduling.PluginScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ReportScheduleManager implements Shutdownable {
  /****************************************************************************/
  /** DATA MEMBERS ************************************************************/
  /****************************************************************************/
  private static final Logger logger = LoggerFactory.getLogger(ReportScheduleManager.class);
  private PluginScheduler pluginScheduler;
  private AppUserManager appUserManager;
  private ActiveObjects activeObjects;
  private I18nResolver i18nResolver;
  private ReportMailer reportMailer;
  private AuthorizationManager authorizationManager;
  /**
   * Volatile because shutdown sets it on one thread while the send loop may read it on another;
   * the language guarantees the loop sees the new value.
   */
  private volatile boolean shuttingDown;
  private boolean scheduleEnabled = false;
  private boolean jobRunning = false;

  /****************************************************************************/
  /** CONSTRUCTORS ************************************************************/
  /****************************************************************************/
  public ReportScheduleManager(@ComponentImport PluginScheduler pluginScheduler,
                               AppUserManager appUserManager,
                               @ComponentImport ActiveObjects activeObjects,
                               @ComponentImport I18nResolver i18nResolver,
                               ReportMailer reportMailer,
                               AuthorizationManager authorizationManager) {
    this.pluginScheduler = pluginScheduler;
    this.appUserManager = appUserManager;
    this.activeObjects = activeObjects;
    this.i18nResolver = i18nResolver;
    this.reportMailer = reportMailer;
    this.authorizationManager = authorizationManager;
    this.shuttingDown = false;
  }


  /****************************************************************************/
  /** METHODS *****************************************************************/
  /****************************************************************************/
  public void startup() {
    // enableJob first unschedules any job under the same name, so calling startup again
    // re-registers the job instead of adding a second one.
    enableJob();
  }

  @Override
  public void shutdown() {
    logger.debug("Shutting down ReportScheduleManager");
    // The flag is set before the job is unscheduled, so a send pass that is already running stops
    // at its next schedule instead of finishing the whole list.
    shuttingDown = true;

    // Cancel any remaining tasks
    disableJob();
  }

  public boolean isShuttingDown() {
    return shuttingDown;
  }

  private void enableJob() {
    // Clears any earlier registration under the same job name; disableJob swallows the error
    // raised when nothing was scheduled.
    disableJob();

    logger.debug("Enabling job Dataplane Report Schedule Job");

    // Schedule the first run at the start of the next full interval.
    Calendar calendar = new GregorianCalendar();
    long minute = calendar.get(Calendar.MINUTE);

    // Dividing and multiplying by 1 leaves the minute unchanged, so nextScheduled is always minute
    // + 1 and the gap below always starts at 1.
    int nextScheduled = (int) ((minute / 1L) * 1L + 1L);
    int elapsedMinutesTillScheduledNext = nextScheduled - (int)minute;
    // Avoid starting the job too close to now.
    if (elapsedMinutesTillScheduledNext <= 1) {
      elapsedMinutesTillScheduledNext += 1L;
    }
    calendar.add(Calendar.MINUTE, elapsedMinutesTillScheduledNext);
    // Zeroing seconds and milliseconds puts the first run exactly on a minute boundary.
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    Map<String, Object> jobDataMap = new HashMap<String, Object>();

    Date scheduledExecutionTime = calendar.getTime();
    // The job carries no data in its map. The repeat interval is derived by AppUtil from 60000 ms,
    // which is one minute to match the log line.
    pluginScheduler.scheduleJob("Dataplane Report Schedule Job",
            ReportScheduleJob.class, jobDataMap, scheduledExecutionTime, AppUtil.calcPluginSchedulerJobFrequencyMs(60000L));

    logger.debug("Ok - Job Dataplane Report Schedule Job enabled (start: " + scheduledExecutionTime +
                 ", frequency: 1 min)");
  }

  private void disableJob() {
    try {
      logger.debug("Disabling job Dataplane Report Schedule Job");
      pluginScheduler.unscheduleJob("Dataplane Report Schedule Job");
      logger.debug("Ok - Job Dataplane Report Schedule Job disabled");
    } catch (IllegalArgumentException e) {
      logger.debug("Ignored - Job Dataplane Report Schedule Job wasn't scheduled");
    } catch (RuntimeException e) {
      logger.error("Error disabling job Dataplane Report Schedule Job");
    }
  }

  /**
   * Any PermissionException from the authorization check means the user is not a report
   * administrator; in every other case the result is true.
   */
  private Boolean isReportAdministrator(AppUser user) {
    try {
      authorizationManager.verifyReportAdministratorAuthorization(user);
      return true;
    } catch (PermissionException e) {
      return false;
    }
  }

  public void upgradeReportSchedules() {
  }

  public List<ReportScheduleEntity> getAllReportScheduleEntities() {
    // The null check below guards the array returned by ActiveObjects; the result is copied into a
    // new ArrayList so callers can add or remove entries.
    ReportScheduleEntity[] schedules = activeObjects.find(ReportScheduleEntity.class);
    if (schedules == null) {
      logger.error("Internal error - null array returned for schedules");
      return new ArrayList<ReportScheduleEntity>();
    }

    return new ArrayList<ReportScheduleEntity>(Arrays.asList(schedules));
  }

  public Integer getNumReportSchedules() {
    return activeObjects.count(ReportScheduleEntity.class);
  }

  public List<ReportScheduleEntity> getAllReportScheduleEntities(String reportId) {
    // A blank id returns an empty list without querying, so deleteAllSchedules deletes nothing for
    // it.
    if (StringUtils.isBlank(reportId)) {
      return new ArrayList<ReportScheduleEntity>();  // No results for empty reportId
    }

    Query query = Query.select()
            .where("REPORT_ID = ?", reportId);
    ReportScheduleEntity[] schedules = activeObjects.find(ReportScheduleEntity.class, query);
    if (schedules == null) {
      logger.error("Internal error - null array returned for schedules for: " + reportId);
      return new ArrayList<ReportScheduleEntity>();
    }

    return new ArrayList<ReportScheduleEntity>(Arrays.asList(schedules));
  }

  /**
   * Returns whether or not a schedule exists for the given user and report.
   * @return True if this user has a schedule for the report, false otherwise
   */
  private boolean scheduleExists(AppUser user, String reportId) {
    if (StringUtils.isBlank(reportId)) {
      return false;
    }

    // A missing user or blank key counts as "no schedule" here, while findSchedulesByOwner throws
    // on a blank report id.
    if (user == null || StringUtils.isBlank(user.getKey())) {
      return false;
    }

    Query query = Query.select()
            .where("OWNER = ? AND REPORT_ID = ?",
                   user.getKey(), reportId);
    return activeObjects.count(ReportScheduleEntity.class, query) > 0;
  }

  private ReportScheduleEntity[] findSchedules(AppUser user, String reportId) throws InvalidReportScheduleException {
    // A null user or blank key gives an empty array, so getOptionalSchedule returns null instead
    // of throwing.
    if (user == null || StringUtils.isBlank(user.getKey())) {
      return new ReportScheduleEntity[0];
    }

    return findSchedulesByOwner(user.getKey(), reportId);
  }

  private ReportScheduleEntity[] findSchedulesByOwner(String ownerKey, String reportId) throws InvalidReportScheduleException {
    // A null owner key gives an empty array. getSingleSchedule then reports this as not found,
    // which is how a null user reaches findSchedule.
    if (ownerKey == null) {
      return new ReportScheduleEntity[0];
    }
    if (StringUtils.isBlank(reportId)) {
      throw new InvalidReportScheduleException("Empty reportId: " + reportId);
    }

    Query query = Query.select()
            .where("OWNER = ? AND REPORT_ID = ?",
                   ownerKey, reportId);
    return activeObjects.find(ReportScheduleEntity.class, query);
  }

  private ReportScheduleEntity findSchedule(AppUser user, String reportId)
          throws ReportScheduleNotFoundException, InvalidReportScheduleException {
    String ownerKey = user != null ? user.getKey() : null;
    return getSingleSchedule(ownerKey, reportId);
  }

  /**
   * Requires exactly one row for the owner and report: none, several, or a null array all raise
   * ReportScheduleNotFoundException, and a blank report id raises InvalidReportScheduleException.
   */
  private ReportScheduleEntity getSingleSchedule(String ownerKey, String reportId)
          throws ReportScheduleNotFoundException, InvalidReportScheduleException {
    ReportScheduleEntity[] schedules = findSchedulesByOwner(ownerKey, reportId);
    if (schedules == null) {
      throw new ReportScheduleNotFoundException("Internal error - null array returned for: " + ownerKey + ", " + reportId);
    }

    if (schedules.length > 1) {
      throw new ReportScheduleNotFoundException("Internal error - multiple report schedules for: " + ownerKey + ", " + reportId);
    }

    if (schedules.length == 0) {
      throw new ReportScheduleNotFoundException("Internal error - no schedule found for: " + ownerKey + ", " + reportId);
    }

    return schedules[0];
  }

  /**
   * Subscriber rows are deleted before the schedule row they reference, so no subscriber row is
   * left pointing at a deleted schedule.
   */
  private void deleteScheduleEntity(ReportScheduleEntity schedule) {
    removeSubscribers(schedule);
    activeObjects.delete(schedule);
  }

  private AppUser requireCurrentUser() throws PermissionException {
    AppUser user = appUserManager.getCurrentUser();
    if (user == null) {
      // A request with no logged-in user fails with a localized PermissionException, so every
      // public method that calls this requires a login.
      throw new PermissionException(i18nResolver.getText("com.syverix.dataplane.error.mustBeLoggedInNoUrl"));
    }

    return user;
  }

  /**
   * Complain if user is not the owner of the schedule.
   */
  private void checkOwnership(AppUser user, ReportSchedule sched) throws PermissionException {
    // Keys are compared ignoring case, so "Alice" and "alice" count as the same owner.
    if (!user.getKey().equalsIgnoreCase(sched.getUser().getKey())) {
      throw new PermissionException(i18nResolver.getText("com.syverix.dataplane.reportSchedule.noPermission"));
    }
  }

  private AppUser getSubscriberUser(ReportSubscriberEntity subscriber) {
    return appUserManager.getUserByKey(subscriber.getSubscriber());
  }

  private List<AppUser> getSubscriberUsers(List<ReportSubscriberEntity> subscribers) {
    List<AppUser> users = new ArrayList<AppUser>();
    for (ReportSubscriberEntity subscriber : subscribers) {
      AppUser user = getSubscriberUser(subscriber);
      // Subscribers whose key no longer resolves to a user are dropped silently, so the schedule
      // may list fewer users than it has subscriber rows.
      if (user != null) {
        users.add(user);
      }
    }

    return users;
  }

  /**
   * Days are stored as a comma separated list.
   */
  private ReportSchedule toSchedule(ReportScheduleEntity entity) {
    // The owner key is passed along even when the lookup returns null for a deleted user, so
    // sendDueReports can still find and remove the row by key.
    String ownerKey = entity.getOwner();
    AppUser owner = appUserManager.getUserByKey(ownerKey);

    return new ReportSchedule(entity.getFrequency(), entity.getTime(), splitDays(entity.getDays()),
            owner,
            ownerKey,
            entity.getReportId(),
            getSubscriberUsers(Arrays.asList(entity.getSubscribers())));
  }

  private List<ReportSchedule> toSchedules(List<ReportScheduleEntity> entities) {
    List<ReportSchedule> schedules = new ArrayList<ReportSchedule>();
    for (ReportScheduleEntity entity : entities) {
      schedules.add(toSchedule(entity));
    }

    return schedules;
  }

  /**
   * Return whether or not the current user has a schedule for the given report.
   * @return True if this user has a schedule for the report, false otherwise
   */
  public boolean haveSchedule(String reportId) throws PermissionException {
    // Throws PermissionException when nobody is logged in instead of answering false.
    return haveSchedule(requireCurrentUser(), reportId);
  }

  public boolean haveSchedule(AppUser owner, String reportId) {
    return scheduleExists(owner, reportId);
  }

  /**
   * Get the schedule for the given owner and the given report.
   * If one does not exist, it will throw an ReportScheduleNotFoundException
   */
  public ReportSchedule getSchedule(AppUser owner, String reportId)
          throws ReportScheduleNotFoundException, InvalidReportScheduleException {
    ReportScheduleEntity schedule = findSchedule(owner, reportId);
    return toSchedule(schedule);
  }

  /**
   * Get the schedule for the given owner and the given report.
   * If there is not exactly one, it will return null.
   */
  @Nullable
  public ReportSchedule getOptionalSchedule(AppUser owner, String reportId) throws InvalidReportScheduleException {
    // Zero matches and several matches both give null; only a blank report id with a valid user
    // throws.
    ReportScheduleEntity[] schedules = findSchedules(owner, reportId);
    if(schedules.length != 1) {
      return null;
    }

    ReportScheduleEntity schedule = schedules[0];
    return toSchedule(schedule);
  }

  /**
   * Get the schedule for the current user and the given report.
   * If one does not exist, it will throw an ReportScheduleNotFoundException
   */
  public ReportSchedule getSchedule(String reportId)
          throws PermissionException, ReportScheduleNotFoundException, InvalidReportScheduleException {
    return getSchedule(requireCurrentUser(), reportId);
  }

  /**
   * Creates or updates the schedule. Only owners may update the schedule, but admins may import it.
   */
  private void persistSchedule(ReportSchedule sched)
          throws ReportScheduleNotFoundException, InvalidReportScheduleException {
    AppUser owner = sched.getUser();
    String reportId = sched.getReportId();
    Date today = new Date();
    // The next run time is worked out by ReportSchedule in the server's default time zone and is
    // stored on both the update and the create path.
    Calendar calendar = sched.nextScheduledDate(appUserManager, TimeZone.getDefault());

    if (scheduleExists(owner, reportId)) {
      // If more than one row exists for this owner and report, this throws
      // ReportScheduleNotFoundException and nothing is updated.
      ReportScheduleEntity entity = findSchedule(owner, reportId);
      entity.setFrequency(sched.getFrequency());
      entity.setTime(sched.getTime());
      entity.setDays(joinDays(sched.getDays()));
      entity.setNextScheduledDate(calendar.getTime());
      entity.setModifiedDate(today);
      entity.save();

      // Subscribers are replaced wholesale: all old rows are deleted, then one row is created per
      // user in the new list, so removed subscribers disappear.
      removeSubscribers(entity);
      addSubscribers(entity, sched.getSubscribers());
    } else {
      // owner must be non-null here because its key becomes the OWNER column, and the created and
      // modified dates are both set to the same moment.
      ReportScheduleEntity entity = activeObjects.create(ReportScheduleEntity.class,
              new DBParam("OWNER", owner.getKey()),
              new DBParam("REPORT_ID", sched.getReportId()),
              new DBParam("FREQUENCY", sched.getFrequency()),
              new DBParam("TIME", sched.getTime()),
              new DBParam("DAYS", joinDays(sched.getDays())),
              new DBParam("CREATED_DATE", today),
              new DBParam("MODIFIED_DATE", today),
              new DBParam("NEXT_SCHEDULED_DATE", calendar.getTime()));
      addSubscribers(entity, sched.getSubscribers());
    }
  }

  public void saveSchedule(ReportSchedule sched)
          throws PermissionException, ReportScheduleNotFoundException, InvalidReportScheduleException {
    AppUser user = requireCurrentUser();
    // Only the owner may save; an administrator who is not the owner gets a PermissionException
    // here and must use importSchedule.
    checkOwnership(user, sched);
    persistSchedule(sched);
  }

  /**
   * Used to import schedules to this instance. It does not check the owner. Users with
   * admin permissions can import schedules even for other users.
   */
  public void importSchedule(ReportSchedule sched)
          throws PermissionException, ReportScheduleNotFoundException, InvalidReportScheduleException {
    AppUser user = requireCurrentUser();
    if (!isReportAdministrator(user)) {
      throw new PermissionException(i18nResolver.getText("com.syverix.dataplane.error.must-be-administrator"));
    }

    persistSchedule(sched);
  }

  private void addSubscribers(ReportScheduleEntity entity, List<AppUser> subscribers) {
    for (AppUser subscriber : subscribers) {
      // One row is created and saved per list entry; the list is not deduplicated, so a user
      // listed twice gets two subscriber rows.
      ReportSubscriberEntity subscriberEnt = activeObjects.create(ReportSubscriberEntity.class);
      subscriberEnt.setSubscriber(subscriber.getKey());
      subscriberEnt.setReportSchedule(entity);
      subscriberEnt.save();
    }
  }

  private void removeSubscribers(ReportScheduleEntity entity) {
    activeObjects.delete(entity.getSubscribers());
  }

  private void updateNextRunDate(ReportSchedule schedule)
          throws ReportScheduleNotFoundException, InvalidReportScheduleException {
    // Looks up by the owner user, so this needs a resolvable owner; sendDueReports only calls it
    // when the owner is not null.
    ReportScheduleEntity entity = findSchedule(schedule.getUser(), schedule.getReportId());
    Calendar calendar = schedule.nextScheduledDate(appUserManager, TimeZone.getDefault());
    entity.setNextScheduledDate(calendar.getTime());
    entity.save();
    logger.debug("Report \"" + schedule.getReportId() + "\" for " + schedule.getUser() + ", next scheduled: " + calendar.getTime());
  }

  /**
   * Join the days with commas; a null list gives an empty string.
   */
  private String joinDays(List<String> days) {
    // For example, ["MON", "WED"] becomes "MON,WED".
    return days != null ? StringUtils.join(days, ",") : "";
  }

  /**
   * Split the comma separated days; a null string gives the default list.
   */
  private List<String> splitDays(String day) {
    // Commons Lang split returns null for a null string and merges adjacent commas, so "MON,,WED"
    // gives [MON, WED].
    String[] days = StringUtils.split(day, ",");
    // A null column value returns FileConstants.emptyList itself rather than a new list.
    return days != null ? new ArrayList<String>(Arrays.asList(days)) : FileConstants.emptyList;
  }

  /**
   * Deletes the schedule associated with the given user and report id.
   */
  public void deleteSchedule(String reportId, AppUser owner)
          throws ReportScheduleNotFoundException, InvalidReportScheduleException {
    // Throws ReportScheduleNotFoundException unless exactly one row matches; the subscriber rows
    // are removed together with the schedule.
    ReportScheduleEntity scheduleEnt = findSchedule(owner, reportId);
    deleteScheduleEntity(scheduleEnt);
  }

  public void deleteAllSchedules(String reportId) {
    List<ReportScheduleEntity> reports = getAllReportScheduleEntities(reportId);

    logger.debug("Deleting {} schedules associated with report {}", reports.size(), reportId);
    for (ReportScheduleEntity report : reports) {
      deleteScheduleEntity(report);
    }
  }

  private List<ReportSchedule> findDueSchedules() {
    Date today = new Date();
    Query query = Query.select()
            .where("NEXT_SCHEDULED_DATE <= ?", today);
    ReportScheduleEntity[] scheduleEntities = activeObjects.find(ReportScheduleEntity.class, query);
    if (scheduleEntities == null) {
      logger.error("Internal error - null array returned for schedules");
      return new ArrayList<ReportSchedule>();
    }

    List<ReportSchedule> schedules = toSchedules(Arrays.asList(scheduleEntities));
    if (schedules.size() == 0) {
      logger.debug("No reports scheduled to run.");
    }

    for (ReportSchedule schedule : schedules) {
      logger.debug("Ready to run report \"" + schedule.getReportId() + "\" for " + schedule.getUser());
    }

    return schedules;
  }

  public void sendNextScheduledReports(SavedReportManager savedReportManager,
                                       ReportGenerator reportGenerator) {
    if (isShuttingDown()) {
      logger.debug("Skipping sending reports while shutting down.");
      return;
    }

    int numSent = 0;
    try {
      // numSent is only assigned when sendDueReports returns normally, so the mailer is flushed
      // only after a normal return that sent at least one report.
      numSent = sendDueReports(savedReportManager, reportGenerator);
    } finally {
      if (numSent > 0) {
        reportMailer.flush();
      }
    }
  }

  private int sendDueReports(SavedReportManager savedReportManager, ReportGenerator reportGenerator) {
    int numSent = 0;

    for (ReportSchedule schedule : findDueSchedules()) {
      boolean delete = false;
      // Checked before every schedule. A shutdown midway returns 0, so the caller does not flush
      // even for reports already sent in this pass.
      if (isShuttingDown()) {
        logger.debug("Skipping sending reports while shutting down.");
        return 0;
      }

      // A null user means the owner key no longer resolves, so the schedule is deleted without
      // trying to send.
      if (schedule.getUser() == null) {
        logger.warn("A report schedule for {} has a deleted owner ({}), so the schedule is being removed.",
            schedule.getReportId(), schedule.getOwnerKey());
        delete = true;
      }

      try {
        if (!delete) {
          reportMailer.sendReport(schedule, savedReportManager, reportGenerator);
          numSent++;
        }
      } catch (SavedReportNotFoundException e) {
        logger.error("Error sending email", e);
        delete = true;
      } catch (InvalidSavedReportException e) {
        logger.error("Error sending email", e);
        delete = true;
      } catch (PermissionException e) {
        logger.debug("Error sending email", e);
        // The schedule is kept and only rescheduled.
      } finally {
        // Runs whether or not sending succeeded. If sendReport throws any other exception, the
        // next run date is still moved forward before that exception leaves the loop.
        try {
          if (delete) {
            // Looks the row up again by owner key rather than by user, because the user is null
            // when the owner was deleted.
            deleteScheduleEntity(getSingleSchedule(schedule.getOwnerKey(), schedule.getReportId()));
            schedule.reset();
          } else {
            // Moving the next date forward keeps the row out of the next query, so a kept schedule
            // is not sent again every minute.
            updateNextRunDate(schedule);
          }
        } catch (ReportScheduleNotFoundException e) {
          logger.error("Error updating report schedule for \"" + schedule.getReportId() + "\"", e);
        } catch (InvalidReportScheduleException e) {
          logger.error("Error updating report schedule for \"" + schedule.getReportId() + "\"", e);
        }
      }
    }

    return numSent;
  }
}
