/*
 * Turns custom field descriptors into reusable query pieces: SQL select expressions paired with
 * LEFT JOIN fragments that keep bracketed tokens such as [LONG:...] and %CFRID...% markers, which
 * are then wrapped into QueryGrouping and QueryView objects. Current values go through
 * buildColumnSpec, historical and transition values through buildHistorySpec over state tables,
 * and calculated values through buildValueSpec; each yields a ColumnSpec that the grouping and
 * view builders copy into QueryColumn arrays. The public list builders loop over a descriptor map,
 * skip or filter entries by type, and wrap results with the template. The historical builders
 * first resolve a numeric field id through CustomFieldIdTable on the given connection.
 * normalizeValues separately rewrites stored CustomFieldKey values per field type, and every
 * method shares only the static logger, regex and picker set.
 */
package com.syverix.dataplane.query.customfield;

import com.syverix.dataplane.CustomFieldKey;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.ViewType;
import com.syverix.dataplane.ColumnDescriptor;
import com.syverix.dataplane.FixedJoinClause;
import com.syverix.dataplane.JoinClause;
import com.syverix.dataplane.CustomFieldIdTable;
import com.syverix.dataplane.GroupingEntry;
import com.syverix.dataplane.ViewEntry;
import com.syverix.dataplane.QueryTemplate;
import com.syverix.dataplane.ReportParameters;
import com.syverix.dataplane.BuiltinQueryViews;
import com.syverix.dataplane.CommonI18nKeys;
import com.syverix.dataplane.query.QueryType;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryColumnFlag;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.query.views.QueryView.Flag;
import com.syverix.dataplane.query.views.QueryViewType;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.DataColumnSortOrder;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;
import com.syverix.dataplane.util.tempo.TempoWorklogAttribute;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.DateRangeSearcher;
import com.atlassian.jira.issue.customfields.searchers.DateTimeRangeSearcher;
import com.atlassian.jira.issue.customfields.searchers.ExactNumberSearcher;
import com.atlassian.jira.issue.customfields.searchers.NumberRangeSearcher;
import com.atlassian.sal.api.message.I18nResolver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryCustomFieldUtil
{
    private static final Logger log = LoggerFactory.getLogger(QueryCustomFieldUtil.class);
    
    /**
     * Normalizes values from custom fields so that they can be referenced as simple text.
     */
    public static CustomFieldKey[] normalizeValues(String fieldType, String fieldName, CustomFieldKey key)
    {
        // Dispatches on the field type key and edits the key in place; the multi-select branch is
        // the only one that may return zero or several keys, every other path returns a
        // one-element array. Cascading example: label "Parent values: A(10). Level 1 values:
        // B(11)." matches with group 1 "A" and group 4 "B", so the label becomes "A - B"; "Parent
        // values: A(10)" alone becomes "A".
        if (fieldType.equals("com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect")) {
            if (!StringUtils.isEmpty(key.getLabel())) {
                Matcher m = cascadingPattern.matcher(key.getLabel());
                if (m.matches()) {
                    String replValue = m.group(1);
                    // Groups 3 and 4 are both optional in the pattern, so a parent-only label
                    // leaves them null and only the parent text is kept.
                    if (m.group(3) != null && m.group(4) != null) {
                        replValue += " - "+m.group(4);//parent value followed by the level 1 value
                    }
                    key.setLabel(replValue);
                }
                else {
                    // A label that does not match is left unchanged; only a warning is logged, and
                    // the key is still returned.
                    log.warn("Could not parse cascading select pattern for field "
                        + "'"+fieldName+"': "+key.getLabel());
                }
            }
        }
        else if (fieldType.equals("com.atlassian.jira.plugin.system.customfieldtypes:multiselect") ||
            fieldType.equals("com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes"))
        {
            List<CustomFieldKey> items = new ArrayList<CustomFieldKey>();
            // Owner and label hold parallel comma-separated lists that are paired by index; the
            // shorter side is padded with "". Example: owner "1,2" and label "Red" give two keys,
            // ("1","Red") and ("2",""). When both are empty or null the result is an empty array,
            // and a comma inside a single value would split it into two keys.
            if (!StringUtils.isEmpty(key.getLabel()) || !StringUtils.isEmpty(key.getOwner())) {
                String[] label = key.getLabel() != null ? key.getLabel().split(",") : new String[0];
                String[] owners = key.getOwner() != null ? key.getOwner().split(",") : new String[0];
                int num = label.length;
                if (num < owners.length) {
                    num = owners.length;
                }
                for (int i = 0; i < num; i++) {
                    CustomFieldKey sub = new CustomFieldKey((i < owners.length) ? owners[i] : "",
                        (i < label.length) ? label[i] : "");
                    items.add(sub);
                }
            }
            return items.toArray(new CustomFieldKey[items.size()]);
        }
        else if (fieldType.equals("com.atlassian.jira.plugin.system.customfieldtypes:textfield") ||
            fieldType.equals("com.atlassian.jira.plugin.system.customfieldtypes:url"))
        {
            // Only a null label triggers the move; an empty label is kept and the owner is left in
            // place.
            if (key.getLabel() == null) {
                //text values arrive in the owner instead of the label, move them over to the label
                key.setLabel(key.getOwner());
                key.setOwner((String) null);
            }
        }
        else if (fieldType.equals("com.atlassian.jira.plugin.system.customfieldtypes:float") && key.getOwner() ==
            null) {
            key.setOwner(key.getLabel());
            key.setLabel(null);
        }
        return new CustomFieldKey[]{key};
    }
    
    /**
     * Immutable bundle describing how one value is read: the select expression, an optional delta
     * expression used by transition views, the join fragment it needs, an optional parent view,
     * flags, and at most one of two ids. primaryId is set for specs keyed by a custom field rid
     * and secondaryId for specs keyed by a calculated value rid (see buildSpec).
     */
    static class ColumnSpec
    {
        private String                expression;
        private String                deltaExpression;
        private JoinClause            join;
        private QueryView             view;
        private QueryColumnFlag       columnFlag;
        private DataColumnType        type;
        private Flag[]                flags;
        private Long                  primaryId;
        private Long                  secondaryId;
        private ColumnSpec(String expression, String deltaExpression, DataColumnType type, QueryColumnFlag columnFlag,
            JoinClause join, QueryView view, Flag... flags)
        {
            // Specs built through this constructor carry neither id.
            this(expression, deltaExpression, type, columnFlag, join, view, null, null, flags);
        }
        
        private ColumnSpec(String expression, String deltaExpression, DataColumnType type, QueryColumnFlag columnFlag,
            JoinClause join, QueryView view, Long primaryId, Long secondaryId, Flag... flags)
        {
            this.expression = expression;
            this.deltaExpression = deltaExpression;
            this.type = type;
            this.columnFlag = columnFlag;
            this.join = join;
            this.view = view;
            this.primaryId = primaryId;
            this.secondaryId = secondaryId;
            // Only a null array or one with no elements falls back to PRIMARY. A call passing
            // (Flag)null produces a one-element array holding null, which is stored as is, while
            // (Flag[])null gets PRIMARY; containsFlag can therefore rely on the array never being
            // null.
            this.flags = (flags == null || flags.length == 0) ? new Flag[]{Flag.PRIMARY} : flags;
        }
        public DataColumnType getType()
        {
            return type;
        }
        public QueryColumnFlag getColumnFlag()
        {
            return columnFlag;
        }
        public String getExpression()
        {
            return expression;
        }
        public String getDeltaExpression()
        {
            return deltaExpression;
        }
        public JoinClause getJoin()
        {
            return join;
        }
        public QueryView getView()
        {
            return view;
        }
        /**
         * Private but still reached from the enclosing class, which passes these flags into
         * grouping and view constructors and checks them for MANY_TO_ONE.
         */
        private Flag[] getFlags()
        {
            return flags;
        }
        
        public Long getPrimaryId()
        {
            return primaryId;
        }
        
        public Long getSecondaryId()
        {
            return secondaryId;
        }
        
    }
    
    /**
     * Group 1 lazily takes the parent text before its "(digits)" suffix, an optional ". " follows,
     * group 3 optionally holds the whole "Level 1 values: ...(digits)" part with group 4 as its
     * text, and a final period is optional.
     */
    private static Pattern cascadingPattern = Pattern.compile("Parent values: (.*?)\\([0-9]+\\)(\\. ){0,1}" +
        "(Level 1 values: (.*)\\([0-9]+\\)){0,1}\\.{0,1}$");
    
    /**
     * Chooses SQL by comparing the descriptor's display name against custom field type keys. Table
     * aliases are built from the prefix, a few letters and the field id, so several fields can be
     * joined into one query without collisions; useSearcher switches the prefix from "CF" to
     * "CFS", giving aliases distinct from the same field's plain spec. Type keys not matched by an
     * explicit branch fall through to the generic string branch or to the side value tables at the
     * end.
     */
    private static ColumnSpec buildColumnSpec(ColumnDescriptor column, boolean useSearcher)
    {
        long id = column.getId();
        String keyPrefix = useSearcher ? "CFS" : "CF";
        String type = column.getDisplayName();
        if (type.equals("com.atlassian.jira.plugin.system.customfieldtypes:select") ||
            type.equals("com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons") ||
            type.equals("com.pyxis.greenhopper.jira:gh-epic-status"))
        {
            // Single-choice fields keep the option id as text in stringvalue, so it is cast with
            // [LONG:...] and joined to the option table; the shown value is the option's
            // customvalue. For id 10200 and prefix "CF" the expression is "CFO10200.customvalue".
            return new ColumnSpec(keyPrefix+"O"+id+".customvalue", null, DataColumnType.TEXT, QueryColumnFlag.DEFAULT,
                new FixedJoinClause("LEFT JOIN [customfieldvalue] "+keyPrefix+"V"+id+" ON "+keyPrefix+"V"+id+".customfield="+id+
                ". AND "+keyPrefix+"V"+id+".issue=JI.id "+
                "LEFT JOIN [customfieldoption] "+keyPrefix+"O"+id+" ON "+keyPrefix+"O"+id+".id=[LONG:"+keyPrefix+"V"+id+".stringvalue] "), null,
                (Flag)null);
                
        }
        // Cascading values live in two value rows for the same issue: the parent choice has a null
        // parentkey and the child choice a non-null one, and each is resolved through its own
        // option join.
        if (type.equals("com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect")) {
            String vAlias = keyPrefix+"V"+id;
            String vpAlias = keyPrefix+"VP"+id;
            String oAlias = keyPrefix+"O"+id;
            String opAlias = keyPrefix+"OP"+id;
            StringBuilder expression =  new StringBuilder();
            // Concatenates parent, a " - " separator only when a child option exists, and the
            // child or ''. Example: parent "A", child "B" gives "A - B"; with no child row the
            // result is "A".
            expression.append("[CONCAT3:"+opAlias+".customvalue,CASE WHEN "+oAlias+
                ".customvalue IS NOT NULL THEN ' - ' ELSE '' END,coalesce("+oAlias+".customvalue,'')]");
            return new ColumnSpec(expression.toString(), null, DataColumnType.TEXT, QueryColumnFlag.DEFAULT,
                new FixedJoinClause("LEFT JOIN [customfieldvalue] "+vAlias+" ON "+vAlias+".customfield="+id+" AND "
                    + ""+vAlias+".issue=JI.id AND "+vAlias+".parentkey IS NOT NULL " +
                        "LEFT JOIN [customfieldvalue] "+vpAlias+" ON "+vpAlias+".customfield="+id+" AND "+vpAlias+
                        ".issue=JI.id AND "+vpAlias+".parentkey IS NULL " +
                        "LEFT JOIN [customfieldoption] "+oAlias+" ON "+oAlias+".id=[LONG:"+vAlias+".stringvalue] " +
                        		"LEFT JOIN [customfieldoption] "+opAlias+" ON "+opAlias+".id=[LONG:"+vpAlias+".stringvalue] "), null,
                (Flag)null);
        }
        else if (type.equals("com.atlassian.jira.plugin.system.customfieldtypes:labels")) {
            // Labels are read from the label table with a fixed "CL" prefix that ignores
            // useSearcher; an issue can have several labels, hence MANY_TO_ONE.
            return new ColumnSpec("CL"+id+".label", null, DataColumnType.TEXT, QueryColumnFlag.DEFAULT,
                new FixedJoinClause("LEFT JOIN [label] CL"+id+" ON CL"+id+".fieldid="+id+" AND "
                    + "CL"+id+".issue=JI.id "), null,
                Flag.MANY_TO_ONE);
        }
        else if (type.equals("com.atlassian.jira.plugin.system.customfieldtypes:multiselect") ||
            type.equals("com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes"))
        {
            // Each selected option is its own value row, so one issue can yield several rows; the
            // MANY_TO_ONE flag later makes buildFieldView mark the column for pivoting.
            return new ColumnSpec(keyPrefix+"MSO"+id+".customvalue", null, DataColumnType.TEXT, QueryColumnFlag.DEFAULT,
                new FixedJoinClause("LEFT JOIN [customfieldvalue] "+keyPrefix+"MSV"+id+" ON "+keyPrefix+"MSV"+id
                    + ".customfield="+id+" AND "
                    +keyPrefix+"MSV"+id+".issue=JI.id " +
                    "LEFT JOIN [customfieldoption] "+keyPrefix+"MSO"+id+" ON "+keyPrefix+"MSO"+id+".id=[LONG:"+keyPrefix+"MSV"+id
                    +
                    ".stringvalue] "), null,
                Flag.MANY_TO_ONE);
        }
        else if (type.equals("com.atlassian.jira.plugin.system.customfieldtypes:datepicker")) {
            // Date pickers are wrapped in [TODATE:...] and typed DATE, while the datetime branch
            // below keeps the raw datevalue typed DATE_TIME.
            return new ColumnSpec("[TODATE:"+keyPrefix+"V"+id+".datevalue]", null, DataColumnType.DATE, QueryColumnFlag.DEFAULT,
                new FixedJoinClause("LEFT JOIN [customfieldvalue] "+keyPrefix+"V"+id+" ON "+keyPrefix+"V"+id+
                    ".customfield="+id+" AND "
                    +keyPrefix+"V"+id+".issue=JI.id "), null,
                (Flag)null);
        }
        else if (type.equals("com.atlassian.jira.plugin.system.customfieldtypes:datetime")) {
            return new ColumnSpec(keyPrefix+"V"+id+".datevalue", null, DataColumnType.DATE_TIME, QueryColumnFlag.DEFAULT,
                new FixedJoinClause("LEFT JOIN [customfieldvalue] "+keyPrefix+"V"+id+" ON "+keyPrefix+"V"+id+".customfield="+id+" AND "
                    +keyPrefix+"V"+id+".issue=JI.id "), null,
                (Flag)null);
        }
        else if (type.equals("com.atlassian.jira.plugin.system.customfieldtypes:float")) {
            return new ColumnSpec(keyPrefix+"V"+id+".numbervalue", null, DataColumnType.FLOAT, QueryColumnFlag.DEFAULT,
                new FixedJoinClause("LEFT JOIN [customfieldvalue] "+keyPrefix+"V"+id+" ON "+keyPrefix+"V"+id+".customfield="+id+" AND "
                    +keyPrefix+"V"+id+".issue=JI.id "), null,
                (Flag)null);
        }
        else if (type.equals("com.pyxis.greenhopper.jira:gh-sprint")) {
            // Sprint ids are stored as text and cast with [INT:...] to join the sprint table;
            // several value rows per issue are possible, so the spec is MANY_TO_ONE.
            String vAlias = keyPrefix+"V"+id;
            String rankAlias = keyPrefix+"CSPR"+id;
            return new ColumnSpec(keyPrefix+"CSPR"+id+".[AOCOL:NAME]",
                null, DataColumnType.TEXT, QueryColumnFlag.DEFAULT,
                new FixedJoinClause("LEFT JOIN [customfieldvalue] "+vAlias+" ON "+vAlias+".customfield="+id+" AND "
                    +vAlias+".issue=JI.id "+
                    "LEFT JOIN [AO_60DB71_SPRINT] "+rankAlias+" ON "+rankAlias+".[AOCOL:ID]=[INT:"+vAlias+".stringvalue] "), null,
                Flag.MANY_TO_ONE);
        }
        else if (type.equals("com.pyxis.greenhopper.jira:gh-epic-link") && column.getCachedRid() != null) {
            Long linkField = column.getCachedRid();
            String linkTable = keyPrefix+"LK"+id;
            String vAlias = keyPrefix+"V"+id;
            String epicIssue = keyPrefix+"EPIC"+id;
            // Path: issue links whose destination is the current issue and whose link type style
            // is 'jira_gh_epic_story', then the source issue of that link, then that issue's value
            // row for linkField; the stringvalue of that row is the result.
            return new ColumnSpec(""+vAlias+".stringvalue", null, DataColumnType.TEXT, QueryColumnFlag.DEFAULT,
                new FixedJoinClause("LEFT JOIN [issuelink] "+linkTable+" ON "+linkTable+".destination=JI.id AND "
                    + ""+linkTable+".linktype IN (SELECT id FROM [issuelinktype] WHERE pstyle LIKE 'jira_gh_epic_story') "
                    + "LEFT JOIN [jiraissue] "+epicIssue+" ON "+epicIssue+".id="+linkTable+".source "
                    + "LEFT JOIN [customfieldvalue] "+vAlias+" ON "+vAlias+".customfield="+linkField+" AND "
                    + ""+vAlias+".issue="+epicIssue+".id "), null,
                (Flag)null);
        }
        else if (type.equals("com.pyxis.greenhopper.jira:gh-lexo-rank")) {
            // Rank is read from a table keyed by issue id and this field's id, without going
            // through the generic value table.
            String rankAlias = keyPrefix+"LR"+id;
            return new ColumnSpec(rankAlias+".[AOCOL:RANK]",
                null, DataColumnType.TEXT, QueryColumnFlag.DEFAULT,
                new FixedJoinClause("LEFT JOIN [AO_60DB71_LEXORANK] "+rankAlias+" ON "+rankAlias+".[AOCOL:ISSUE_ID]=JI.id " +
                		"AND "+rankAlias+".[AOCOL:FIELD_ID]="+id+" "), null,
                (Flag)null);
        }
        else if (type.equals("com.tempoplugin.tempo-teams:team.customfield")) {
            // Team ids are stored as text in stringvalue and cast with [LONG:...]; the account
            // branch below joins on numbervalue instead, and both reuse the alias prefix "CF" plus
            // id for the value row.
            String idVerKey = keyPrefix+"TT"+id;
            String fieldAlias = keyPrefix+"CF"+id;
            return new ColumnSpec(idVerKey+".[AOCOL:NAME]",
                null, DataColumnType.TEXT, QueryColumnFlag.DEFAULT,
                new FixedJoinClause("LEFT JOIN [customfieldvalue] "+fieldAlias+" ON "+fieldAlias+".customfield="+id+" AND "
                    +fieldAlias+".issue=JI.id "+
                    "LEFT JOIN [AO_AEFED0_TEAM_V2] "+idVerKey+" ON "+idVerKey+".[AOCOL:ID]=[LONG:"+fieldAlias+".stringvalue] "), null,
                (Flag)null);
        }
        else if (type.equals("com.tempoplugin.tempo-accounts:accounts.customfield")) {
            String idVerKey = keyPrefix+"TA"+id;
            String fieldAlias = keyPrefix+"CF"+id;
            return new ColumnSpec(idVerKey+".[AOCOL:NAME]",
                null, DataColumnType.TEXT, QueryColumnFlag.DEFAULT,
                new FixedJoinClause("LEFT JOIN [customfieldvalue] "+fieldAlias+" ON "+fieldAlias+".customfield="+id+" AND "
                    +fieldAlias+".issue=JI.id "+
                    "LEFT JOIN [AO_C3C6E8_ACCOUNT_V1] "+idVerKey+" ON "+idVerKey+".[AOCOL:ID]="+fieldAlias+".numbervalue "), null,
                (Flag)null);
        }
        else if (!type.equals("com.valiantys.jira.plugins.SQLFeed:"+
      		  "com.valiantys.jira.plugins.sqlfeed.customfield.type") 
      		  && !type.equals("com.onresolve.jira.groovy.groovyrunner:scripted-field")
      		  && !column.isEnabled()) {
            DataColumnType cType = DataColumnType.TEXT;
            if (type.equals("com.atlassian.jira.plugin.system.customfieldtypes:userpicker") || type.equals("com.keplerrominfo.jira.plugins.usergrouppicker:kgrp_userpicker")) {
                cType = DataColumnType.USERNAME;
            }
            else if (type.equals("com.atlassian.jira.plugin.system.customfieldtypes:url")) {
                cType = DataColumnType.URL;
            }
            return new ColumnSpec(keyPrefix+"V"+id+".stringvalue", null, cType, QueryColumnFlag.DEFAULT,
                new FixedJoinClause("LEFT JOIN [customfieldvalue] "+keyPrefix+"V"+id+" ON "+keyPrefix+"V"+id+
                    ".customfield="+id+" AND "
                    + "CFV"+id+".issue=JI.id "), null,
                (Flag)null);
        }
        
        // Remaining descriptors (enabled ones and the two script/feed types) read from side value
        // tables chosen by the resolved type. Example: a FLOAT field with id 7 gets alias "CFT7",
        // table "arttdbl" and column "dbl", giving expression "CFT7.dbl".
        String vAlias = keyPrefix+"T"+id;
        DataColumnType fType = resolveColumnType(type, column);
        String valueTable = tableAlias(fType);
        String linkJoin = valueTableSuffix(fType);
        boolean isMultiValued = false;
        // For the two script/feed types only FLOAT and DATE values follow the descriptor's
        // multi-value setting; any other type of theirs is always treated as many-to-one.
        if (type.equals("com.valiantys.jira.plugins.SQLFeed:"+
        		  "com.valiantys.jira.plugins.sqlfeed.customfield.type") 
        		  || type.equals("com.onresolve.jira.groovy.groovyrunner:scripted-field")){
          if(fType == DataColumnType.FLOAT || fType == DataColumnType.DATE){
        	  isMultiValued = column.isMultiValued();
          }else{
        	  isMultiValued = true;
          }
        }else
        	isMultiValued = column.isMultiValued();
        Flag[] flags;
        if (isMultiValued) {
        	flags = new Flag[]{Flag.MANY_TO_ONE};
        }
        else {
        	// An empty array makes the ColumnSpec constructor fall back to PRIMARY.
        	flags = new Flag[0];
        }
        return buildJoinSpec(valueTable, linkJoin, fType, id, vAlias, flags);
    }

	/**
	 * Precedence: numeric searchers, the calculated-number key or a FLOAT descriptor type give
	 * FLOAT; date and date-time range searchers, the calculated-date key or a DATE type give DATE;
	 * HTML stays HTML; anything else is TEXT. The result is therefore always one of the four types
	 * tableAlias and valueTableSuffix accept.
	 */
	private static DataColumnType resolveColumnType(String fieldDisplayName, ColumnDescriptor column) {
		CustomFieldSearcher finder = column.getCustomField().getCustomFieldSearcher();
		DataColumnType alt =column.getType();
		if ((finder instanceof ExactNumberSearcher
				|| finder instanceof NumberRangeSearcher)
				|| fieldDisplayName.equals("com.innovalog.jmcf.jira-misc-custom-fields:calculated-number-field")
				|| alt == DataColumnType.FLOAT) {
			return DataColumnType.FLOAT;
		} else if (finder instanceof DateRangeSearcher
				|| finder instanceof DateTimeRangeSearcher
				|| fieldDisplayName.equals("com.innovalog.jmcf.jira-misc-custom-fields:calculated-date-field")
				|| alt == DataColumnType.DATE) {
			return DataColumnType.DATE;
		} else if (alt == DataColumnType.HTML) {
			return DataColumnType.HTML;
		}
		return DataColumnType.TEXT;
	}
    
    /**
     * Field-keyed variant: the join matches the custom field rid token and the spec's primaryId is
     * the given id.
     */
    private static ColumnSpec buildJoinSpec(String table, String typePrefix, DataColumnType type, long fieldId, String alias, Flag[] flags)
    {
        return buildSpec(table, typePrefix, type, fieldId, alias, flags, false);
    }
    
    /**
     * Calculated-value variant: the join matches the calculated value rid token and the id is
     * stored as secondaryId.
     */
    private static ColumnSpec buildValueSpec(String table, String typePrefix, DataColumnType type, long valueId, String alias, Flag[] flags)
    {
        return buildSpec(table, typePrefix, type, valueId, alias, flags, true);
    }
    
    /**
     * Produces a marker placed in join SQL instead of a literal rid, e.g. rid 42 gives
     * "%CFRID42%"; the value form below gives "%CVRID42%".
     */
    public static String customFieldRidToken(long rid) {
    	return "%CFRID"+rid+"%";
    }
    
    public static String customValueRidToken(long rid) {
    	return "%CVRID"+rid+"%";
    }
    
    private static ColumnSpec buildSpec(String table, String typePrefix, DataColumnType type, long fieldId, String alias,
        Flag[] flags, boolean isCalculated)
    {
        // Joins the side table on issue id and rid marker; exactly one of the two ids is non-null.
        // Example: table "arttdbl", suffix "dbl", id 7, alias "CFT7", not calculated gives
        // "CFT7.dbl" with "LEFT JOIN [arttdbl] CFT7 ON CFT7.id=JI.id AND CFT7.rid=%CFRID7% " and
        // primaryId 7.
        return new ColumnSpec(""+alias+"."+typePrefix, null, type, QueryColumnFlag.DEFAULT, new FixedJoinClause("LEFT JOIN "
            + "["+table+"] "+alias+" ON "+alias+".id=JI.id AND "+alias+".rid="+(isCalculated ? customValueRidToken(fieldId) : customFieldRidToken(fieldId))+" "), null,
            isCalculated ? null : fieldId, isCalculated ? fieldId : null, flags);
    }
    
    /**
     * Groups by a calculated value: the id string is parsed to a number, the side table is aliased
     * "CVI"+id, and buildGroupingFromSpec names the column "calc"+id. Types other than TEXT, HTML,
     * FLOAT and DATE throw from tableAlias.
     */
    public static QueryGrouping buildGrouping(String calculatedValueId, String dispayKey, DataColumnType type)
    {
        String table = tableAlias(type);
        String typePrefix = valueTableSuffix(type);
        final long valueId = ReportParameters.parseCalculatedValueId(calculatedValueId);
        return buildGroupingFromSpec(buildValueSpec(table, typePrefix, type, valueId, "CVI"+valueId, new Flag[0]), valueId, calculatedValueId, new I18nKey(dispayKey), ViewType.CALCULATED);
    }
    
    public static QueryGrouping buildTextGrouping(String calculatedValueId, String displayKey)
    {
        return buildGrouping(calculatedValueId, displayKey, DataColumnType.TEXT);
    }
    
    public static QueryView buildView(String calculatedValueId, String dispayKey, DataColumnType type, QueryViewType viewType)
    {
        String table = tableAlias(type);
        String typePrefix = valueTableSuffix(type);
        // The parsed id is used both in the alias and as the calculated rid marker, so all three
        // stay consistent for the same input string.
        final long valueId = ReportParameters.parseCalculatedValueId(calculatedValueId);
        final String prefix = "CVVI";
        ColumnSpec ret = buildValueSpec(table, typePrefix, type, valueId, prefix+valueId, new Flag[0]);
        QueryColumnFlag[] flags = new QueryColumnFlag[0];
        QueryColumn mainCol;
        String expression = ret.getExpression();
        // SUM wraps the value in sum(coalesce(...,0)) so issues without a value count as zero;
        // UNCONFIGURED_SUM keeps the bare expression.
        if (viewType == QueryViewType.SUM) {
            expression = "sum(coalesce("+expression+",0))";
        }
        // The column is named prefix plus id only for CURRENT; every other view type names it
        // "statsum".
        mainCol = new QueryColumn(expression,
            viewType == QueryViewType.CURRENT ? prefix+valueId : "statsum", new I18nKey(dispayKey),
            ret.getType(), null, null,
            DataColumnSortOrder.ASCENDING, ret.getPrimaryId(), ret.getSecondaryId(), flags);
        
        JoinClause join = ret.getJoin();
        QueryColumn[] cols;
        // An unconfigured sum becomes a standalone view: an issue id column is added first and the
        // join is prefixed with "FROM [jiraissue] JI", which supplies the JI alias the join refers
        // to.
        if (viewType == QueryViewType.UNCONFIGURED_SUM) {
            cols = new QueryColumn[]{new QueryColumn("JI.id", "id", CommonI18nKeys.issueIdKey, DataColumnType.LONG),
                mainCol};
            if (join instanceof FixedJoinClause) {
                join = new FixedJoinClause("FROM [jiraissue] JI "+((FixedJoinClause)ret.getJoin()).getSql());
            }
            else {
                throw new IllegalArgumentException("Requies a DirectQueryJoin only");
            }
        }
        else {
            cols = new QueryColumn[]{mainCol};
        }
        // The view id is the raw calculated value id string, not the parsed number.
        return new QueryView(calculatedValueId, new I18nKey(dispayKey),
            cols, join, ViewType.CALCULATED);
    }
    
    public static QueryView buildCurrentView(String calculatedValueId, String dispayKey, DataColumnType type)
    {
        return QueryCustomFieldUtil.buildView(calculatedValueId, dispayKey, type, QueryViewType.CURRENT);
    }
    
    public static QueryView buildTextView(String calculatedValueId, String displayKey)
    {
        return QueryCustomFieldUtil.buildView(calculatedValueId, displayKey, DataColumnType.TEXT, QueryViewType.CURRENT);
    }
    
    /**
     * Must stay in step with valueTableSuffix: each supported type maps to one table here and its
     * column name there; DATE_TIME, LONG, URL and other types throw.
     */
    private static String tableAlias(DataColumnType type) {
        if (type == DataColumnType.TEXT || type == DataColumnType.HTML) {
            return "arttm";
        }
        else if (type == DataColumnType.FLOAT) {
            return "arttdbl";
        }
        else if (type == DataColumnType.DATE) {
            return "arttdt";
        }
        else {
            throw new IllegalArgumentException("Unsupported data column type: "+type);
        }
    }
    
    private static String valueTableSuffix(DataColumnType type) {
        if (type == DataColumnType.TEXT || type == DataColumnType.HTML) {
            return "cfd";
        }
        else if (type == DataColumnType.FLOAT) {
            return "dbl";
        }
        else if (type == DataColumnType.DATE) {
            return "dt";
        }
        else {
            throw new IllegalArgumentException("Unsupported data column type: "+type);
        }
    }

    /**
     * Custom field types whose history is read as text from the item string of the state data.
     */
    private static final Set<String> pickerTypes = new HashSet<String>(Arrays.asList(
        "com.atlassian.jira.plugin.system.customfieldtypes:select", "com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons",
        "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect", "com.atlassian.jira.plugin.system.customfieldtypes:userpicker",
        "com.keplerrominfo.jira.plugins.usergrouppicker:kgrp_userpicker",
        "com.atlassian.jira.plugin.system.customfieldtypes:grouppicker"
    ));

    /**
     * Wraps a state expression in a "[NAME:expr]" token. A non-null data type replaces the type
     * the caller passed, so DATE and DATETIME fix the result type, while CHAR keeps the caller's
     * type.
     */
    enum TypeConversion {
    	CHAR("CHAR", null), 
    	DATE("TODATE", DataColumnType.DATE),
    	DATETIME("TODATETIME", DataColumnType.DATE_TIME);
    	
    	private String queryTransformerString;
    	private DataColumnType type;
    	
    	TypeConversion(String queryTransformerString, DataColumnType type) {
    		this.queryTransformerString = queryTransformerString;
    		this.type = type;
    	}
    	
    	public String getQueryTransformerString() {
	   		return queryTransformerString;    		
    	}
    	
    	public DataColumnType getDataType() {
    		return type; 
    	}
    }
    
    /**
     * Reads one field's value at a state: the state link row is matched to alias AST, which this
     * join does not define, so the enclosing SQL must provide it. isMulti is unboxed, so a null
     * would throw. Example: fieldId 10200 with CHAR gives "[CHAR:ASCFD10200.itemstring]" and delta
     * "ASCF10200.stateid_delta".
     */
    private static ColumnSpec buildStateSpec(long fieldId, long artFieldId, DataColumnType type,
        QueryView parent, String valueColumn, Boolean isMulti, TypeConversion typeConversion) {
        String expr = ""+"ASCFD" + fieldId + "." + valueColumn+"";
        String deltaExpr = "ASCF"+fieldId+".stateid_delta";
        if (typeConversion != null) {
        	expr = "["+typeConversion.getQueryTransformerString()+":"+expr+"]";
        }
        // When isMulti is false the flag argument becomes a one-element array holding null rather
        // than PRIMARY (see the ColumnSpec constructor).
        return new ColumnSpec(""+expr+"", deltaExpr, typeConversion != null && typeConversion.getDataType() != null ? typeConversion.getDataType() : type, 
            QueryColumnFlag.DEFAULT, new FixedJoinClause("LEFT"
            + " JOIN [artstatecf] ASCF" + fieldId + " ON ASCF" + fieldId + ".stateid=AST" +
            ".id AND ASCF" + fieldId + ".field_id=" + artFieldId + " LEFT JOIN [artstatecfdata] ASCFD" + fieldId +
            " ON ASCFD" + fieldId + ".id=ASCF" + fieldId + ".cfdata_id "), parent, isMulti ? Flag.MANY_TO_ONE : null);
    }
    
    /**
     * Chooses the state data column by type: itemstring for pickers, text, url and multi-selects,
     * itemvalue for dates, itemnumeric for floats. returnChar converts every type except float to
     * CHAR; otherwise dates get TODATE or TODATETIME. A parent view is attached only for
     * HISTORICAL queries, so a null queryType gives none; unknown types throw RuntimeException.
     */
    private static ColumnSpec buildHistorySpec(QueryType queryType, final ColumnDescriptor column, long artFieldId, boolean returnChar)
    {
        long id = column.getId();
        QueryView parentView = queryType == QueryType.HISTORICAL ? BuiltinQueryViews.commonHistoricalStateView : null;
        if (pickerTypes .contains(column.getDisplayName())) {
            return buildStateSpec(id, artFieldId, DataColumnType.TEXT, parentView, "itemstring", false, returnChar ? TypeConversion.CHAR : null);
        }
        else if (column.getDisplayName().equals("com.atlassian.jira.plugin.system.customfieldtypes:textfield")) {
            return buildStateSpec(id, artFieldId, DataColumnType.TEXT, parentView, "itemstring", false, returnChar ? TypeConversion.CHAR : null);
        }
        else if (column.getDisplayName().equals("com.atlassian.jira.plugin.system.customfieldtypes:url")) {
            return buildStateSpec(id, artFieldId, DataColumnType.URL, parentView, "itemstring", false, returnChar ? TypeConversion.CHAR : null);
        }
        else if (column.getDisplayName().equals("com.atlassian.jira.plugin.system.customfieldtypes:datepicker")) {
            return buildStateSpec(id, artFieldId, DataColumnType.DATE, parentView, "itemvalue", false, returnChar ? TypeConversion.CHAR : TypeConversion.DATE);
        }
        else if (column.getDisplayName().equals("com.atlassian.jira.plugin.system.customfieldtypes:datetime")) {
            return buildStateSpec(id, artFieldId, DataColumnType.DATE_TIME, parentView, "itemvalue", false, returnChar ? TypeConversion.CHAR : TypeConversion.DATETIME);
        }
        else if (column.getDisplayName().equals("com.atlassian.jira.plugin.system.customfieldtypes:float")) {
            return buildStateSpec(id, artFieldId, DataColumnType.FLOAT, parentView, "itemnumeric", false, null);
        }
        else if (column.getDisplayName().equals("com.atlassian.jira.plugin.system.customfieldtypes:multiselect") ||
            column.getDisplayName().equals("com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes"))
        {
            return buildStateSpec(id, artFieldId, DataColumnType.TEXT, parentView, "itemstring", true, returnChar ? TypeConversion.CHAR : null);            
        }
        else if (column.getDisplayName().equals("com.tempoplugin.tempo-teams:team.customfield") ||
        		column.getDisplayName().equals("com.tempoplugin.tempo-accounts:accounts.customfield")) {
            // Team and account history joins the same state tables plus the team or account table;
            // like the current-value branch, team ids are cast from text and account ids are
            // matched on the numeric column. Both use the alias "TT"+id.
            String tempAlias = "TT" + id;
            TypeConversion conversion = returnChar ? TypeConversion.CHAR : null;
            String expr = ""+tempAlias + ".[AOCOL:NAME]";
            String deltaExpr = "ASCF"+id+".stateid_delta";
            String table = column.getDisplayName().equals("com.tempoplugin.tempo-teams:team.customfield") ? "AO_AEFED0_TEAM_V2" : 
            	"AO_C3C6E8_ACCOUNT_V1";
            String on = column.getDisplayName().equals("com.tempoplugin.tempo-teams:team.customfield") ? 
            		tempAlias+".[AOCOL:ID]=[LONG:ASCFD" + id + ".itemstring]" :
            			tempAlias+".[AOCOL:ID]=ASCFD" + id + ".itemnumeric";
            if (conversion != null) {
            	expr = "["+conversion.getQueryTransformerString()+":"+expr+"]";
            }
            return new ColumnSpec("" + expr + "", deltaExpr, conversion != null && conversion.getDataType() != null ? conversion.getDataType() : DataColumnType.TEXT,
                QueryColumnFlag.DEFAULT, new FixedJoinClause(
                    "LEFT JOIN [artstatecf] ASCF" + id + " ON ASCF" + id + ".stateid=AST" +
                        ".id AND ASCF" + id + ".field_id=" + artFieldId + " LEFT JOIN [artstatecfdata] ASCFD" + id +
                        " ON ASCFD" + id + ".id=ASCF" + id + ".cfdata_id " +
                        "LEFT JOIN [" + table + "] " + tempAlias + " ON " + on + " "
                ), parentView, (Flag[])null);
        }
        throw new RuntimeException("History of generic field is not supported yet: "+column.getDisplayName()+" ("+column.getName()+")");
    }
	/**
	 * Builds a current-value grouping from the plain (non-searcher) spec, named "grouping.CF"+id
	 * with a column named "customfield"+id.
	 */
	private static QueryGrouping buildCustomFieldGrouping(QueryTemplate template, final ColumnDescriptor value,
			long fieldId) {
		long id = value.getId();
        ColumnSpec spec = buildColumnSpec(value, false);
        String groupingName = "grouping."+"CF"+id;
        I18nKey name = new I18nKey(value.getName());
	    return buildGroupingFromSpec(spec, id, groupingName, name, ViewType.CURRENT);
	}

    
    /**
     * The grouping carries a single value column plus a view with no columns whose only role is to
     * carry the spec's join and flags, so selecting the grouping brings its joins along. Names use
     * "calc" for CALCULATED and "customfield" otherwise, e.g. "grpcalc12".
     */
    private static QueryGrouping buildGroupingFromSpec(ColumnSpec spec, long id, String groupingName, I18nKey name, ViewType viewType) {
    	String prefix = viewType == ViewType.CALCULATED ? "calc" : "customfield";
		return new QueryGrouping(groupingName, name, new QueryColumn[]{new QueryColumn(spec.getExpression(), prefix+id, name,
	        spec.getType(), null, null, DataColumnSortOrder.ASCENDING, spec.getPrimaryId(), spec.getSecondaryId(), spec.getColumnFlag())}, 
	        new QueryView("grp"+prefix+id, new I18nKey("Grouping " + id + " view"), new QueryColumn[0], spec.getJoin(), ViewType.CURRENT, 
	            spec.getFlags()),
	        spec.getView(), viewType);
    }
    
    
    /**
     * Makes a standalone view by prefixing the join with "FROM [jiraissue] JI": an issue id column
     * first, then the field value under the caller's column name. The assert runs only when
     * assertions are enabled.
     */
    private static QueryView buildFloatView(final ColumnDescriptor value, String columnPrefix) {
	    long id = value.getId();
	    String cfName = value.getName();
	    ColumnSpec spec = buildColumnSpec(value, false);
	    assert value.getTypeKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:float");
	    if (!(spec.getJoin() instanceof FixedJoinClause)) {
	        throw new IllegalArgumentException("Requies a DirectQueryJoin only");
	    }
	    FixedJoinClause join = new FixedJoinClause("FROM [jiraissue] JI "+((FixedJoinClause)spec.getJoin()).getSql());
	    return new QueryView("queryView." + "customField" + id, new I18nKey(cfName), new QueryColumn[]{
	        new QueryColumn("JI.id", "id", CommonI18nKeys.issueIdKey, DataColumnType.LONG),
	        new QueryColumn(spec.getExpression(), columnPrefix, new I18nKey(cfName), spec.getType(), null, null,
	            DataColumnSortOrder.ASCENDING, spec.getPrimaryId(), spec.getSecondaryId())}, join, ViewType.CURRENT);
	}
    
    /**
     * Identity scan over the array; null elements are simply skipped over, and the array itself is
     * never null for a ColumnSpec.
     */
    private static boolean containsFlag(Flag[] flags, Flag f) {
        for (Flag msFlag : flags) {
            if (msFlag == f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the current-value view of a custom field, marked for pivoting when it has many values per issue.
     */
    private static QueryView buildFieldView(final ColumnDescriptor value) {
	    long id = value.getId();
        String cfName = value.getName();
	    ColumnSpec spec = buildColumnSpec(value, false);
	    List<QueryColumnFlag> extraFlags = new ArrayList<QueryColumnFlag>();
	    extraFlags.add(spec.getColumnFlag());
	    // A many-valued spec is marked PIVOT in addition to its own flag, so one issue's several
	    // values can be spread rather than repeated.
	    if (containsFlag(spec.getFlags(), Flag.MANY_TO_ONE)) {
	        extraFlags.add(QueryColumnFlag.PIVOT);
	    }
	    QueryColumnFlag[] flags = extraFlags.toArray(new QueryColumnFlag[extraFlags.size()]);
	    return new QueryView("queryView." + "currentCF" + id, new I18nKey(cfName), new QueryColumn[]{
	        new QueryColumn(spec.getExpression(), "cfc"+id, new I18nKey(cfName), spec.getType(), null, null,
	            DataColumnSortOrder.ASCENDING, spec.getPrimaryId(), spec.getSecondaryId(), flags)}, spec.getJoin(), ViewType.CURRENT);
	}
    
    /**
     * Uses the searcher prefix ("CFS") so its aliases differ from the plain spec's. Values are
     * summed with nulls as zero and the column is typed FLOAT regardless of the spec type; unlike
     * buildFloatView, the join gets no FROM prefix.
     */
    private static QueryView buildStatSumView(final ColumnDescriptor value) {
	    long id = value.getId();
	    String cfName = value.getName();
	    ColumnSpec spec = buildColumnSpec(value, true);
	    assert value.getTypeKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:float");
	    return new QueryView("queryView." + "statSumCF" + id, new I18nKey(cfName), new QueryColumn[]{
	        new QueryColumn("sum(coalesce(" + spec.getExpression() + ",0))","statsum", new I18nKey(cfName),
	        DataColumnType.FLOAT, null, null, DataColumnSortOrder.ASCENDING, spec.getPrimaryId(), spec.getSecondaryId())}, spec.getJoin(), ViewType.CURRENT);
	}
    
    /**
     * Historical groupings ask for CHAR conversion, so every type except float groups on text.
     * Names follow the "CFH"/"customfieldH"/"groupH" pattern and the display name gets the
     * historical suffix flag.
     */
    private static QueryGrouping buildHistoricalGrouping(QueryType queryType, final ColumnDescriptor value, long fieldId,
        I18nResolver resolver)
    {
        long id = value.getId();
        I18nKey name = new I18nKey(value.getName());
        ColumnSpec spec = buildHistorySpec(queryType, value, fieldId, true);
        return new QueryGrouping("grouping." + "CFH" + id, name,
                new QueryColumn[] { new QueryColumn(spec.getExpression(), "customfieldH" + id, name, spec.getType(), null,
                        null, DataColumnSortOrder.ASCENDING, spec.getPrimaryId(), spec.getSecondaryId(), spec.getColumnFlag()) }, new QueryView("groupH" + id,
                        new I18nKey("Grouping H" + id + " view"), new QueryColumn[0], spec.getJoin(), ViewType.HISTORICAL, spec.getFlags()),
                spec.getView(), false, ViewType.HISTORICAL, QueryGrouping.Flag.APPEND_HISTORICAL_TO_DISPLAY_NAME);
    }
    
    /**
     * For each descriptor whose display name is not ignored, looks up or inserts its numeric field
     * id, which may write through the connection, then builds a historical or current grouping.
     * isHistorical is unboxed and must not be null. An SQLException stops the loop and returns the
     * groupings built so far; the RuntimeException for unsupported history types is not caught.
     */
    public static List<GroupingEntry> buildFieldGroupings(PooledConnection conn, I18nResolver resolver,
        QueryTemplate template, Boolean isHistorical, CustomFieldIdTable artIdTable,
        Map<String, ColumnDescriptor> entries, final DataColumnType typeFilter, Set<String> ignoreKeys) {
        List<GroupingEntry> ret = new ArrayList<GroupingEntry>();
        try {
            for (Entry<String, ColumnDescriptor> sEntry : entries.entrySet()) {
                final ColumnDescriptor value = sEntry.getValue();
                if (ignoreKeys.contains(value.getDisplayName())) {
                	continue;
                }
                long fieldId = artIdTable.lookupOrInsertFieldId(conn, value.getName());
                QueryGrouping grouping;
                if (isHistorical) {
                    grouping = buildHistoricalGrouping(template.getType(), value, fieldId, resolver);
                }
                else {
                	grouping = buildCustomFieldGrouping(template, value, fieldId);
                }
                QueryColumn[] col = grouping.getColumns();
                // The type of the last column decides the filter; groupings built here have one
                // column, so that is the value column.
                DataColumnType type = null;
                if (col.length > 0) {
                    type = col[col.length - 1].getType();
                }
                if (typeFilter != null && type != typeFilter) {
                    continue;
                }
                ret.add(new GroupingEntry(grouping, template));
            }
        } catch (SQLException e) {
            log.error("Could not convert custom fields to query groupings", e);
        }
        return ret;
    }
    
    /**
     * Every entry goes through buildFloatView, so entries are expected to be float fields. With a
     * column key the float view itself is returned; without one it still drives the type filter,
     * but the entry added is the stat sum view.
     */
    public static List<ViewEntry> buildFieldViews(QueryTemplate template, Boolean isHistorical,
        Map<String, ColumnDescriptor> entries, String columnKey, DataColumnType typeFilter) {
        List<ViewEntry> ret = new ArrayList<ViewEntry>();
        for (Entry<String, ColumnDescriptor> sEntry : entries.entrySet()) {
            final ColumnDescriptor value = sEntry.getValue();
            QueryView view;
            view = buildFloatView(value, columnKey);
            DataColumnType type = null;
            if (view.getColumns().length > 0) {
                type = view.getColumns()[view.getColumns().length - 1].getType();
            }
            if (typeFilter != null && type != typeFilter) {
                continue;
            }
            if (columnKey != null) {
                ret.add(new ViewEntry(view, template));
            }
            else {
                //non-sums requested will summed by default
                AppUtil.verifyArgument(isHistorical,
                    "Must perform a sum when requesting a non-historical QueryView");
                ret.add(new ViewEntry(buildStatSumView(value), template));
            }
        }
        return ret;
    }
    
    /**
     * An empty filter keeps every descriptor; otherwise only descriptors whose display name is
     * listed are turned into current-value views.
     */
    public static List<ViewEntry> buildFilteredFieldViews(QueryTemplate template, 
        Map<String, ColumnDescriptor> entries, String... filter) {
        List<ViewEntry> ret = new ArrayList<ViewEntry>();
        Set<String> allowed = new HashSet(Arrays.asList(filter));
        for (Entry<String, ColumnDescriptor> sEntry : entries.entrySet()) {
            final ColumnDescriptor value = sEntry.getValue();
            if (allowed.size() > 0 && !allowed.contains(value.getDisplayName())) {
            	continue;
            }
            ret.add(new ViewEntry(buildFieldView(value), template));
        }
        return ret;
    }
    
    /**
     * Builds a summed historical view without a parent view and without CHAR conversion, so
     * numeric history stays numeric. The column is named "StatSum" and gets no id. Any
     * SQLException is logged and gives null, which the list builder skips.
     */
    private static QueryView buildHistoricalSumView(PooledConnection conn, CustomFieldIdTable artIdTable,
        final ColumnDescriptor value)
    {
        try {
            long id = value.getId();
            ColumnSpec spec = buildHistorySpec(null, value, artIdTable.lookupOrInsertFieldId(conn, value.getName()), false);
            String fieldName = value.getName();
            if (spec.getPrimaryId() != null) {
                return null;
            }
            return new QueryView("queryView." + "historicalCF" + id, new I18nKey(fieldName),
                new QueryColumn[] { new QueryColumn("sum(coalesce(" + spec.getExpression() + ",0))","StatSum", new I18nKey(fieldName),
                        spec.getType(), null, null, DataColumnSortOrder.ASCENDING,
                        (Long) null, spec.getColumnFlag()) },
                spec.getJoin(), ViewType.HISTORICAL);
        } catch (SQLException e) {
            log.error("Could not convert historical custom fields to query groupings", e);
            return null;
        }
    }
    
    /**
     * Null views are skipped silently; remaining ones are filtered by the type of their last
     * column.
     */
    public static List<ViewEntry> buildHistoricalSumViews(PooledConnection struct, QueryTemplate template,
        Map<String, ColumnDescriptor> entries, CustomFieldIdTable artIdTable, DataColumnType typeFilter)
    {
        List<ViewEntry> ret = new ArrayList<ViewEntry>();
        for (Entry<String, ColumnDescriptor> sEntry : entries.entrySet()) {
            final ColumnDescriptor value = sEntry.getValue();
            QueryView view = buildHistoricalSumView(struct, artIdTable, value);
            if (view != null) {
                DataColumnType type = null;
                if (view.getColumns().length > 0) {
                    type = view.getColumns()[view.getColumns().length - 1].getType();
                }
                if (typeFilter != null && type != typeFilter) {
                    continue;
                }
                ret.add(new ViewEntry(view, template));
            }
        }
        return ret;
    }
    
    /**
     * Plain historical view with one value column named "flatcf"+id; display names get the
     * historical suffix. Returns null after logging on SQLException.
     */
    private static QueryView buildFlatHistoricalView(PooledConnection conn, CustomFieldIdTable artIdTable,
        final ColumnDescriptor value, I18nResolver resolver)
    {
        try {
            long id = value.getId();
            ColumnSpec spec = buildHistorySpec(null, value, artIdTable.lookupOrInsertFieldId(conn, value.getName()), false);
            String fieldName = value.getName();
            if (spec.getPrimaryId() != null) {
                return null;
            }
            return new QueryView("queryView." + "flatHistoricalCF" + id, new I18nKey(fieldName),
                new QueryColumn[] { new QueryColumn(spec.getExpression(), "flatcf" + id, new I18nKey(fieldName),
                        spec.getType(), null, null, DataColumnSortOrder.ASCENDING,
                        (Long) null, spec.getColumnFlag()) },
                spec.getJoin(), ViewType.HISTORICAL, QueryView.Flag.APPEND_HISTORICAL_TO_DISPLAY_NAME);
        } catch (SQLException e) {
            log.error("Could not convert historical custom fields to query groupings", e);
            return null;
        }
    }
    
    /**
     * Adds a second column holding the state delta, typed LONG and flagged for a delta prefix in
     * its display name; both columns share one join and the same id-based name with "d" appended,
     * e.g. "flatcf10200d".
     */
    private static QueryView buildFlatTransitionView(PooledConnection conn, CustomFieldIdTable artIdTable,
        final ColumnDescriptor value, I18nResolver resolver)
    {
        try {
            long id = value.getId();
            ColumnSpec spec = buildHistorySpec(null, value, artIdTable.lookupOrInsertFieldId(conn, value.getName()), false);
            String fieldName = value.getName();
            if (spec.getPrimaryId() != null) {
                return null;
            }
            I18nKey name = new I18nKey(fieldName);
            return new QueryView("queryView." + "flatTransitionCF" + id, name,
                new QueryColumn[] { 
                        new QueryColumn(spec.getExpression(), "flatcf" + id, name,
                        spec.getType(), null, null, DataColumnSortOrder.ASCENDING,
                        (Long) null, spec.getColumnFlag()),
                        new QueryColumn(spec.getDeltaExpression(), "flatcf" + id + "d", name,
                            DataColumnType.LONG, null, null, DataColumnSortOrder.ASCENDING,
                            (Long)null, QueryColumnFlag.PREPREND_DELTA_TO_DISPLAY_NAME) },
                spec.getJoin(), ViewType.HISTORICAL, QueryView.Flag.APPEND_HISTORICAL_TO_DISPLAY_NAME);
        } catch (SQLException e) {
            log.error("Could not convert transition custom fields to query groupings", e);
            return null;
        }
    }
    
    /**
     * Picks the transition or flat historical builder per entry. The type filter checks the last
     * column, which for transition views is the LONG delta column, so a filter of FLOAT or TEXT
     * drops every transition view.
     */
    public static List<ViewEntry> buildHistoricalViews(PooledConnection conn, QueryTemplate template,
        Map<String, ColumnDescriptor> entries, CustomFieldIdTable artIdTable, 
        DataColumnType typeFilter, I18nResolver resolver, boolean isTransition) {
        List<ViewEntry> ret = new ArrayList<ViewEntry>();
        for (Entry<String, ColumnDescriptor> sEntry : entries.entrySet()) {
            final ColumnDescriptor value = sEntry.getValue();
            QueryView view;
            if (isTransition) {
                view = buildFlatTransitionView(conn, artIdTable, value, resolver);
            }
            else {
                view = buildFlatHistoricalView(conn, artIdTable, value, resolver);
            }
            if (view != null) {
                DataColumnType type = null;
                if (view.getColumns().length > 0) {
                    type = view.getColumns()[view.getColumns().length - 1].getType();
                }
                if (typeFilter != null && type != typeFilter) {
                    continue;
                }
                ret.add(new ViewEntry(view, template));
            }
        }
        return ret;
    }
    
	/**
	 * Wraps each attribute's prebuilt grouping with the template in list order, without filtering.
	 */
	public static List<GroupingEntry> buildWorklogAttributes(QueryTemplate template,
	    List<TempoWorklogAttribute> allAttributes)
	{
	    List<GroupingEntry> ret = new ArrayList<GroupingEntry>();
	    for (TempoWorklogAttribute attr : allAttributes) {
	        QueryGrouping g = attr.getQueryGrouping();
	        ret.add(new GroupingEntry(g, template));
	    }
	    return ret;
	}
}
