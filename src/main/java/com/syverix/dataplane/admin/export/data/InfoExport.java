/*
 * Summary of an export's contents, serialized by XStream under info, holding only counts. Reports,
 * collections and schedules are counted at the top level, and a nested References block counts
 * users, groups, custom fields, projects, filters and boards. Counts are copied from list sizes
 * and ReferencesExport getters at construction and are not updated afterwards, so the summary must
 * be rebuilt whenever the underlying lists change.
 */
package com.syverix.dataplane.admin.export.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

@XStreamAlias("info")
public class InfoExport {

    /**
     * The aliases give each count a short element name, for example reports instead of numReports.
     */
    @XStreamAlias("reports")
    private long numReports;

    @XStreamAlias("collections")
    private long numCollections;

    @XStreamAlias("schedules")
    private long numSchedules;

    private References references;

    public static class References {

        @XStreamAlias("users")
        private long numUsers;

        @XStreamAlias("groups")
        private long numGroups;

        @XStreamAlias("customfields")
        private long numCustomFields;

        @XStreamAlias("projects")
        private long numProjects;

        @XStreamAlias("filters")
        private long numFilters;

        @XStreamAlias("boards")
        private long numBoards;

        /**
         * All-zero block, used by the empty InfoExport.
         */
        public References() {
            this(0, 0, 0, 0, 0, 0);
        }

        /**
         * Copies the current list sizes from refs; a null refs throws NullPointerException.
         */
        public References(ReferencesExport refs) {
            this(refs.getNumUsers(), refs.getNumGroups(), refs.getNumCustomFields(), refs.getNumProjects(),
                    refs.getNumFilters(), refs.getNumBoards());
        }

        public References(long numUsers, long numGroups, long numCustomFields, long numProjects, long numFilters,
                          long numBoards) {
            this.numUsers = numUsers;
            this.numGroups = numGroups;
            this.numCustomFields = numCustomFields;
            this.numProjects = numProjects;
            this.numFilters = numFilters;
            this.numBoards = numBoards;
        }

        public long getNumUsers() {
            return numUsers;
        }

        public long getNumGroups() {
            return numGroups;
        }

        public long getNumCustomFields() {
            return numCustomFields;
        }

        public long getNumProjects() {
            return numProjects;
        }

        public long getNumFilters() {
            return numFilters;
        }

        public long getNumBoards() {
            return numBoards;
        }
    }

    /**
     * Empty summary with zero counts and a zero References block, so toString has a references
     * object to read.
     */
    public InfoExport() {
        this.numReports = 0L;
        this.numCollections = 0L;
        this.numSchedules = 0L;
        this.references = new References();
    }

    /**
     * Sizes are read once, and later additions to the lists are not reflected. Example: 3 reports,
     * 1 collection and 0 schedules give counts 3, 1 and 0.
     */
    public InfoExport(List<SavedReportExport> reports,
                      List<SavedReportCollectionExport> collections,
                      List<ReportScheduleExport> schedules,
                      ReferencesExport references) {
        this.numReports = reports.size();
        this.numCollections = collections.size();
        this.numSchedules = schedules.size();
        this.references = new References(references);
    }

    public long getNumReports() {
        return numReports;
    }

    public long getNumCollections() {
        return numCollections;
    }

    public long getNumSchedules() {
        return numSchedules;
    }

    @Override
    public String toString() {
        // Example output: reports=3, collections=1, schedules=0 [references: users=2, groups=1,
        // customfields=0, projects=1, filters=0, boards=0].
        return  "reports=" + getNumReports() +
                ", collections=" + getNumCollections() +
                ", schedules=" + getNumSchedules() +
                " [references: users=" + references.getNumUsers() +
                ", groups=" + references.getNumGroups() +
                ", customfields=" + references.getNumCustomFields() +
                ", projects=" + references.getNumProjects() +
                ", filters=" + references.getNumFilters() +
                ", boards=" + references.getNumBoards() +
                "]";
    }
}
