/*
 * Keeps a per-user list of recently opened saved reports in Active Objects and reads it back as
 * report properties. Entities are always fetched for one owner key with the newest access first,
 * and both addRecentReport and getRecentReports depend on that order.
 * addRecentReportForCurrentUser is the filtered entry point: it stores only non-template reports
 * whose properties can be loaded. addRecentReport then either refreshes the date of an existing
 * entry or inserts a new one, trimming the list to 10. getRecentReports maps the stored ids to
 * BasicReportProperties and silently drops ids whose report can't be read.
 */
package com.syverix.dataplane.report.recent;

import com.syverix.dataplane.ao.entities.RecentReportEntity;
import com.syverix.dataplane.Profiler;
import com.syverix.dataplane.report.BasicReportProperties;
import com.syverix.dataplane.report.ReportProperties;
import com.syverix.dataplane.report.ReportTemplateManager;
import com.syverix.dataplane.report.saved.InvalidSavedReportException;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.report.saved.SavedReportNotFoundException;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.PermissionException;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class RecentReportManager {
    private SavedReportManager savedReportManager;
    private ActiveObjects activeObjects;
    private AppUserManager appUserManager;
    private ReportTemplateManager reportTemplateManager;

    public RecentReportManager(SavedReportManager savedReportManager, AppUserManager appUserManager,
                               ReportTemplateManager reportTemplateManager, @ComponentImport ActiveObjects ao) {
        this.savedReportManager = savedReportManager;
        this.appUserManager = appUserManager;
        this.reportTemplateManager = reportTemplateManager;
        this.activeObjects = ao;
    }

    /**
     * Ordering by ACCESSED_DATE descending puts the least recently accessed entries last, which
     * the trimming in addRecentReport relies on.
     */
    private RecentReportEntity[] findRecentReportEntities(AppUser user) {
        return activeObjects.find(RecentReportEntity.class,
            Query.select().where("OWNER = ?", user.getKey()).order("ACCESSED_DATE DESC"));
    }

    /**
     * A null user is ignored. An id already present is only re-dated, so no second row is created
     * for the same owner and report.
     */
    public void addRecentReport(AppUser user, String reportId) {
        if (user == null) {
            return;
        }
        RecentReportEntity[] entityList = findRecentReportEntities(user);
        // If the report is already in the list, mark it as accessed
        for (int i = 0; i < entityList.length; i++) {
            if (entityList[i].getGuid().equals(reportId)) {
                entityList[i].setAccessedDate(new Date());
                entityList[i].save();
                return;
            }
        }
        // This needs to be added, so if we're at the 10 item limit, delete the extras
        if (entityList.length >= 10) {
            // Deletes index 9 onward so that 9 entries remain before the insert, keeping the total
            // at 10. Example: with 12 entries, indexes 11, 10 and 9 (the oldest) are removed.
            for (int i = entityList.length - 1; i >= 9; i--) {
                activeObjects.delete(entityList[i]);
            }
        }
        activeObjects.create(RecentReportEntity.class,
                new DBParam("GUID", reportId),
                new DBParam("OWNER", user.getKey()),
                new DBParam("ACCESSED_DATE", new Date()));
    }

    /**
     * Walks the entries newest first and stops once maxReports readable reports are collected.
     * Entries whose report is invalid, missing or not permitted are skipped and don't count. The
     * Profiler section is closed in finally, so it ends on every return path, including the early
     * null-user return.
     */
    public List<BasicReportProperties> getRecentReports(AppUser user, int maxReports) {
        Profiler.startSection("gadgetConfig", "getRecentReports");
        try {
            List<BasicReportProperties> items = new ArrayList<BasicReportProperties>();
            if (user == null) {
                return items;
            }
            int count = 0;
            for (RecentReportEntity entity : findRecentReportEntities(user)) {
                try {
                    items.add(savedReportManager.getBasicReportProperties(entity.getGuid()));
                    // The count rises only after a successful add. Example: with maxReports 10 and
                    // the 3rd entry missing, the 11th entry is read to fill the tenth slot.
                    if (++count >= maxReports) {
                        break;
                    }
                } catch (InvalidSavedReportException e) {
                    // ignore these
                } catch (SavedReportNotFoundException e) {
                    // ignore
                } catch (PermissionException e) {
                    // ignore
                }
            }

            return items;
        }
        finally {
            Profiler.endSection("gadgetConfig", "getRecentReports");
        }
    }

    /**
     * Returns without storing anything when there is no current user, when the id names a report
     * template, or when the report properties can't be loaded.
     */
    public void addRecentReportForCurrentUser(String reportId) {
        AppUser user = appUserManager.getCurrentUser();
        if (user == null) {
            return;
        }
        // If this is a template, don't store it
        if (reportTemplateManager.getTemplate(reportId) != null) {
            return;
        }
        // See if the report exists and the user has permission to view it, if not don't store it
        ReportProperties report = null;
        try {
            report = savedReportManager.getReportProperties(reportId);
        } catch (PermissionException e) {
        } catch (InvalidSavedReportException e) {
        } catch (SavedReportNotFoundException e) {
        }
        // Each of the three caught exceptions leaves report null, so every load failure ends here.
        if (report == null) {
            return;
        }
        addRecentReport(user, reportId);
    }
}
