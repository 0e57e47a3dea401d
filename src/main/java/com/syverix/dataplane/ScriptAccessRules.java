/*
 * Holds the static access rules for scripts: type arrays grouped as bindable or report types,
 * class names kept as strings, a set of permitted annotation names, and a map from class to
 * permitted method names. The map is filled once, while this class initializes, by an anonymous
 * MethodRegistry. Its initializer calls allow with explicit names, or allowReflected, which
 * gathers names by walking a type and its interfaces through collectMethodNames. Registration
 * order matters because each call replaces the earlier entry for the same class.
 * getAnnotationNames and getAllowedMethods return the same static set and map instances to every
 * caller.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.customizer.ConfigCustomizerImpl;
import com.syverix.dataplane.customizer.CountAndIssueList;
import com.syverix.dataplane.customizer.PivotAggregateAverage;
import com.syverix.dataplane.customizer.PivotAggregateFunction;
import com.syverix.dataplane.customizer.PivotAggregateSumDouble;
import com.syverix.dataplane.customizer.PivotAggregateSumLong;
import com.syverix.dataplane.customizer.QueryCustomizer;
import com.syverix.dataplane.customizer.RenderCustomizerImpl;
import com.syverix.dataplane.customizer.ReportAggregationPeriod;
import com.syverix.dataplane.customizer.ReportCustomizerImpl;
import com.syverix.dataplane.customizer.ResultCustomizerImpl;
import com.syverix.dataplane.customizer.ViewCustomizer;
import com.syverix.dataplane.groovy.CustomAggregateFunction;
import com.syverix.dataplane.groovy.GroovyCalculatedValueScript;
import com.syverix.dataplane.query.result.AnnotatedDataColumn;
import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.query.result.MatrixAggregateAverage;
import com.syverix.dataplane.query.result.MatrixAggregateCommaSplice;
import com.syverix.dataplane.query.result.MatrixAggregateCount;
import com.syverix.dataplane.query.result.MatrixAggregateFunction;
import com.syverix.dataplane.query.result.MatrixAggregateNone;
import com.syverix.dataplane.query.result.MatrixAggregatePercentile;
import com.syverix.dataplane.query.result.MatrixAggregateSetDrilldown;
import com.syverix.dataplane.query.result.MatrixAggregateSumDouble;
import com.syverix.dataplane.query.result.MatrixAggregateSumLong;
import com.syverix.dataplane.query.result.MatrixFactory;
import com.syverix.dataplane.query.result.MatrixImpl;
import com.syverix.dataplane.query.result.MatrixMetadataKey;
import com.syverix.dataplane.query.result.MatrixRow;
import com.syverix.dataplane.query.result.MatrixSortDef;
import com.syverix.dataplane.query.result.MatrixSortDefImpl;
import com.syverix.dataplane.query.result.QueryResult;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.report.templates.util.BuiltInSoyTemplates;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnSortOrder;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.MapMap;
import com.syverix.dataplane.util.SoyTemplate;
import com.syverix.dataplane.util.Sprint;
import com.atlassian.core.util.DateUtils;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.fugue.Option;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.comparator.KeyComparator;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.option.LazyLoadedOption;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.SimpleStatus;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.Script;
import groovy.transform.CompileStatic;
import groovy.transform.TimedInterrupt;
import groovy.util.DelegatingScript;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.Hours;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Partial;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.joda.time.Weeks;
import org.joda.time.YearMonth;
import org.joda.time.Years;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.Log4jLoggerAdapter;

public class ScriptAccessRules {

    private static final Logger log = LoggerFactory.getLogger(ScriptAccessRules.class);

    /**
     * Types grouped as bindable: primitives and their arrays, boxed numbers and strings, the
     * Script and DelegatingScript bases with both sandboxed variants, closures, matrix result
     * types, SQL and Joda date and period types, and Binding; Date here is java.sql.Date because
     * of the import.
     */
    static final Class[] BINDABLE_TYPES = {
            // primitives
            byte.class, int.class, long.class, short.class, double.class, float.class, boolean.class, char.class,
            // primitive arrays
            byte[].class, int[].class, long[].class, short[].class, double[].class, float[].class, boolean[].class, char[].class,
            // general arrays
            String[].class,
            // Box types
            Byte.class, String.class, Integer.class, Long.class, Short.class, Boolean.class, Float.class, Double.class, Number.class, BigDecimal.class,
            // collections
            ArrayList.class,
            // scripts
            Script.class, SandboxedScript.class,
            // arrays, loggers and misc
            Object[].class, Log4jLoggerAdapter.class, PrimitiveArray[].class, TimeUnit.class,
            // matrix types
            MatrixImpl.class, MatrixSortDefImpl.class, MatrixRow.class, AnnotatedDataColumn.class,
            // scripts
            DelegatingScript.class, SandboxedDelegatingScript.class, GroovyCalculatedValueScript.class,
            Closure.class,
            // date types
            Date.class, Timestamp.class, Locale.class, TimeZone.class,
            // Joda classes
            DateTime.class, Years.class, YearMonth.class, Months.class, Weeks.class, Days.class, Hours.class, Minutes.class, Seconds.class,
            Interval.class, LocalDate.class, LocalDateTime.class, Duration.class, Interval.class, Period.class, Partial.class,
            Binding.class,
            // CF types
            LazyLoadedOption.class
    };

    /**
     * Types grouped for reports: query results, matrix columns, rows, aggregates and factory, the
     * customizer classes, formatting and template helpers, a few java.util and math utilities, and
     * several issue data types; java.util.Date is spelled out here because the imported Date is
     * java.sql.Date.
     */
    static final Class[] REPORT_TYPES = {
            // query types
            QueryResult.class, QueryResultSet.class, QueryResultUtils.class, StringUtils.class,
            java.util.Date.class,
            // arrays
            PrimitiveArray.class, DoubleArray.class, BoxedDoubleArray.class,
            // matrix utils
            DataColumn.class, DataColumnType.class, DataColumnSortOrder.class,
            // utils
            ReportValueFormatter.class, NamedItem.class, ReportScriptUtils.class,
            // ui types
            ReportCustomizerImpl.class, ResultCustomizerImpl.class, ConfigCustomizerImpl.class, QueryCustomizer.class,
            RenderCustomizerImpl.class, ViewCustomizer.class,
            // loggers
            LoggerFactory.class,
            // maps and sets
            MapMap.class, HashMap.class, HashSet.class,
            // matrix annotations
            MatrixMetadataKey.class, DataColumnSortOrder.class, MatrixFactory.class,
            // soy templates
            BuiltInSoyTemplates.class, StringBuilder.class,
            // matrix aggregates
            CustomAggregateFunction.class, MatrixAggregateSumDouble.class, MatrixAggregateSumLong.class,
            MatrixAggregateCount.class, MatrixAggregateCommaSplice.class, MatrixAggregateSetDrilldown.class,
            MatrixAggregatePercentile.class, MatrixAggregateNone.class, MatrixAggregateAverage.class,
            PivotAggregateSumDouble.class, PivotAggregateSumLong.class, PivotAggregateAverage.class,
            // matrix rows
            MatrixRow.class, MatrixRowIterator.class, KeyComparator.class, CountAndIssueList.class,
            // matrix util types
            ReportAggregationPeriod.class,
            // java.util, math and formatting
            Collections.class, Math.class, SoyTemplate.class, Calendar.class, GregorianCalendar.class,
            NumberFormat.class, DataViewFormat.class, Random.class,
            // dataplane util
            Sprint.class, VersionInfo.class,
            AppUser.class, Label.class, Attachment.class, ChangeItemBean.class, DateUtils.class, Option.class
    };

    /**
     * Guava set implementations, user and group implementations, service desk SLA model types and
     * a rank type, held as name strings so no Class object for them is loaded when this class
     * initializes.
     */
    static final String[] CLASS_NAMES = {
            // Guava collections
            "com.google.common.collect.RegularImmutableSet", "com.google.common.collect.SingletonImmutableSet",
            // users and groups
            "com.atlassian.jira.user.BridgedDirectoryUser", "com.atlassian.crowd.embedded.ofbiz.OfBizUser", "com.atlassian.crowd.embedded.impl.ImmutableGroup",
            // sd sla
            "com.atlassian.servicedesk.internal.sla.model.SLAValue", "com.atlassian.servicedesk.internal.sla.model.SLAValue", "com.atlassian.servicedesk.internal.sla.model.CompleteSLAData",
            "com.atlassian.servicedesk.internal.sla.model.OngoingSLAData", "com.atlassian.servicedesk.internal.sla.model.Timeline", "com.atlassian.servicedesk.internal.sla.model.TimelineEventType",
            "com.atlassian.servicedesk.internal.sla.model.ThresholdData", "com.atlassian.servicedesk.internal.sla.goal.view.GoalSummaryViewData",
            // sd vp
            "com.atlassian.servicedesk.internal.customfields.origin.VpOrigin",
            // rank types
            "com.atlassian.greenhopper.model.lexorank.LexoRank" };


    /**
     * Fully qualified annotation names compared as strings, built by an anonymous HashSet subclass
     * whose instance initializer adds the three names.
     */
    private static final Set<String> ANNOTATION_NAMES = new HashSet<String>() {
        {
            add("groovy.transform.CompileStatic");
            add("groovy.transform.BaseScript");
            add("java.lang.Override");
        }
    };

    /**
     * The anonymous subclass's instance initializer runs during static initialization and
     * registers every rule; a later call for the same class overwrites the earlier one instead of
     * merging.
     */
    private static final MethodRegistry ALLOWED_METHODS = new MethodRegistry() {
        {
            // The interface declares no methods, so reflection would yield nothing and these two
            // names are registered explicitly.
            allow(AllowedAccessMarker.class, "allowedMethod", "getAllowedProperty");

            // Each reflected entry holds every method name the type and its superinterfaces
            // declare, whatever the overloads; allowReflected never reads the marker argument.
            allowReflected(User.class, marker);
            allowReflected(ApplicationUser.class, marker);
            allowReflected(Comment.class, marker);
            allowReflected(ProjectRole.class, marker);
            allowReflected(Group.class, marker);
            allowReflected(IssueType.class, marker);

            allowReflected(Status.class, marker);
            allowReflected(SimpleStatus.class, marker);
            allowReflected(IssueConstant.class, marker);

            allowReflected(Priority.class, marker);

            allowReflected(Project.class, marker);
            allowReflected(ProjectComponent.class, marker);
            allowReflected(Version.class, marker);

            // This is the field Option type, which is distinct from the customfield Option on the
            // next line.
            allowReflected(com.atlassian.jira.issue.fields.option.Option.class, marker);
            // This reflected entry lasts only until the allow call for the same class further
            // down, which overwrites it with eight explicit names.
            allowReflected(com.atlassian.jira.issue.customfields.option.Option.class, marker);
            // Comparable declares only compareTo, so this entry becomes the set {compareTo}.
            allowReflected(Comparable.class, marker);

            allowReflected(FieldLayoutItem.class, marker);

            allowReflected(LinkCollection.class, marker);
            allowReflected(IssueLinkType.class, marker);

            // Issue gets only these listed names rather than a reflected set, so any Issue method
            // whose name is not listed is absent from its entry.
            allow(Issue.class, "getProject", "getProjectObject", "getProjectId",
                    "getIssueType", "getIssueTypeObject", "getIssueTypeId",
                    "getSummary",
                    "getAssigneeUser", "getAssignee", "getAssigneeId",
                    "getComponentObjects", "getComponents",
                    "getReporterUser", "getReporter", "getReporterId",
                    "getCreator", "getCreatorId", "getDescription", "getEnvironment",
                    "getAffectedVersions", "getFixVersions", "getDueDate",
                    "getSecurityLevel", "getSecurityLevelId",
                    "getPriority", "getPriorityObject",
                    "getResolutionId", "getResolution", "getResolutionObject",
                    "getKey", "getNumber", "getVotes", "getWatches",
                    "getCreated", "getUpdated", "getResolutionDate", "getWorkflowId",
                    "getCustomFieldValue",
                    "getStatus", "getStatusId", "getStatusObject",
                    "getOriginalEstimate", "getEstimate", "getTimeSpent",
                    "getExternalFieldValue",
                    "isSubTask", "getParentId", "isCreated", "getParentObject", "getParent", "getSubTasks", "getSubTaskObjects",
                    "isEditable", "getIssueRenderContext",
                    "getAttachments",
                    "getLabels", "getGenericValue"
            );

            allow(CustomFieldType.class, "getKey", "getName", "getDescription",
                    "getStringFromSingularObject", "getSingularObjectFromString", "getValueFromIssue", "getDefaultValue",
                    "getChangelogValue", "getChangelogString", "isRenderable", "valuesEqual"
            );

            // getRelevantConfig is listed twice, but the HashSet inside allow stores it once.
            allow(CustomField.class, "isInScope", "isInScopeForSearch",
                    "getGenericValue", "compare", "getValue", "getDescription",
                    "getUntranslatedDescription", "getFieldName", "getUntranslatedName",
                    "getDescriptionProperty", "getUntranslatedDescriptionProperty",
                    "getCustomFieldSearcher", "isEditable", "getIdAsLong",
                    "getConfigurationSchemes", "getOptions", "getRelevantConfig",
                    "getAssociatedProjectObjects", "getAssociatedIssueTypes", "getAssociatedIssueTypeObjects",
                    "isGlobal", "isAllProjects", "isAllIssueTypes",
                    "isEnabled", "getCustomFieldType", "isRelevantForIssueContext", "getRelevantConfig",
                    "getClauseNames"
            );

            // Replaces the reflected set registered above for this class; moving this line above
            // that call would leave the full reflected set in place instead.
            allow(com.atlassian.jira.issue.customfields.option.Option.class, "getSequence", "getDisabled",
                    "getGenericValue", "getRelatedCustomField", "getParentOption", "getValue",
                    "getChildOptions", "getOptionId");

            // Only the level method names are stored, so each level's overloads, with or without
            // arguments, share one entry.
            allow(Logger.class, "trace", "debug", "info", "warn", "error", "fatal");

            // getCustomFieldObjects is listed twice and stored once.
            allow(CustomFieldManager.class, "getCustomFieldObjectsByName", "getCustomFieldObjectByName", "getCustomFieldObject", "isCustomField",
                    "exists", "getCustomFieldObjects", "getGlobalCustomFieldObjects", "getCustomFieldObjects"
                    , "getCustomFieldTypes", "getCustomFieldType", "getCustomFieldSearchers", "getCustomFieldSearcher"
                    , "getDefaultSearcher", "getCustomFieldInstance", "getCustomFieldSearcherClass"
            );

            allow(CommentManager.class, "getLastComment", "getComments", "isUserCommentAuthor");

            // With no names given, Matrix maps to an empty set, so the class is a key with no
            // method name listed.
            allow(Matrix.class);


            // These annotation types are registered the same way as Matrix, each mapped to an
            // empty set.
            allow(TimedInterrupt.class);
            allow(groovy.util.logging.Slf4j.class);
            allow(CompileStatic.class);
        }
    };

    /**
     * Returns the static set instance itself, not a copy.
     */
    public static Set<String> getAnnotationNames() {
        return ANNOTATION_NAMES;
    }

    /**
     * Hands out the registry's own HashMap built at class initialization, so every caller shares
     * that one instance.
     */
    public static Map<Class, Set<String>> getAllowedMethods() {
        return ALLOWED_METHODS.getMethodsByClass();
    }

    /**
     * Shared zero-length Class array.
     */
    static final Class[] NO_CLASSES = new Class[0];

    /**
     * Two aggregate function interfaces and the sort definition interface held together; unlike
     * the arrays above, this field is not declared final.
     */
    static Class[] AGGREGATE_INTERFACES = {PivotAggregateFunction.class, MatrixAggregateFunction.class, MatrixSortDef.class};

    /**
     * Maps each class to one set of method names; registering a class again replaces its set.
     */
    static class MethodRegistry {

        private Map<Class, Set<String>> methodsByClass = new HashMap<Class, Set<String>>();

        /**
         * Copies the varargs names into a fresh HashSet and puts it under c, discarding any
         * previous set; with no names, c maps to an empty set.
         */
        public void allow(Class c, String... m) {
            Set set = new HashSet<String>();
            set.addAll(Arrays.asList(m));
            methodsByClass.put(c, set);
        }

        // allows every method declared by the class and its interfaces
        public void allowReflected(Class c, Marker marker) {
            // The result depends only on c; marker is passed in but not used.
            methodsByClass.put(c, methodNamesOf(c));
        }

        /**
         * Static field passed as allowReflected's second argument; this class never assigns it.
         */
        public static Marker marker;

        /**
         * Empty inner class that gives marker and allowReflected's second parameter their type.
         */
        public class Marker {

        }

        /**
         * Package-private accessor returning the map field directly.
         */
        Map<Class, Set<String>> getMethodsByClass() {
            return methodsByClass;
        }
    }

    private static void collectMethodNames(Class c, Class d, Set<String> methodNames) {
        Class[] interfaces = d.getInterfaces();
        // getDeclaredMethods leaves out inherited methods, which is why interfaces are walked
        // separately below.
        for (Method m : d.getDeclaredMethods()) {
            methodNames.add(m.getName());
        }
        for (Class i : interfaces) {
            collectMethodNames(c, i, methodNames);
        }
    }

    /**
     * Starts the walk with c as both root and current type and builds a new set on each call, so
     * callers never share a result.
     */
    public static Set<String> methodNamesOf(Class c) {
        HashSet<String> methodNames = new HashSet<String>();
        collectMethodNames(c, c, methodNames);
        return methodNames;
    }

    /**
     * Package-private constructor with an empty body; all of this class's rules live in static
     * members.
     */
    ScriptAccessRules() {
    }

}
