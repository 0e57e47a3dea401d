package com.syverix.dataplane;

import com.syverix.dataplane.query.QueryType;
import com.syverix.dataplane.query.filters.QueryFilterNode;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldGroupingConstant;
import com.syverix.dataplane.query.template.QueryTemplateCustomFieldViewConstant;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template describing a query: its type, views, groupings, filters and flags.
 */

public class QueryTemplate {
	private static final Logger logger = LoggerFactory.getLogger(QueryTemplate.class);

    /**
     * Template "Name": Used for internal identification
     */
    private String name;

    /**
     * QueryType: The data type being retrieved by the query
     */
    private QueryType type;

    /**
     * Top-level (primary) views of this template.
     */
    private QueryView[] views;

    /**
     * Groupings to use in this query.
     */
    private QueryGrouping[] groupings;

    /**
     * Display name for the query.
     */
    private String displayName;

    /**
     * Names of the views for this query. This corresponds with the
     * same-indexed views fields.
     */
    private String[] viewNames;

    /**
     * Names of the fields for the template.
     */
    private String[] fieldNames;

    /**
     * Filter nodes for this query template.
     */
    private QueryFilterNode[] filterNodes;

    /**
     * Description for the query.
     */
    private String description;

    /**
     * List of constants that are specified as view columns
     */
    private Set<QueryTemplateCustomFieldViewConstant> viewConstants;

    /**
     * List of constants that are specified as grouping columns
     */
    private Set<QueryTemplateCustomFieldGroupingConstant> groupingConstants;

    /**
     * Flags are compared by identity in hasFlag.
     */
    private TemplateFlag[] flags;

    /**
     * Create the QueryTemplate. The view names are taken from the keys
     * of the given views.
     *  
     * @param name          Internal template name
     * @param type          QueryType that this template can be used for
     * @param views         Query views for this template
     * @param groupings     List of groupings available in this query
     * @param fieldNames    List of field names
     * @param displayName   Display name for this query
     * @param filterNodes   Filter nodes for the query views
     * @param description   Description for this query
     */
    public QueryTemplate(String name, QueryType type,
			 QueryView[] views, QueryGrouping[] groupings, String[] fieldNames,
			 String displayName, QueryFilterNode[] filterNodes, String description,
			 QueryTemplateCustomFieldViewConstant[] viewConstants,
			 QueryTemplateCustomFieldGroupingConstant[] groupingConstants) {
    	// views must not be null on this path, because extractViewNames iterates it before the
    	// other constructor replaces null with an empty array. No flags are passed, so the flags
    	// array is empty and hasFlag returns false for every flag.
    	this(name, type, 
    	     views, groupings,
    	     fieldNames, displayName, extractViewNames(views), filterNodes, description,
    	     viewConstants, groupingConstants);
    }

    public QueryTemplate(String name, QueryType type,
			 QueryView[] views, QueryGrouping[] groupings, String[] fieldNames,
			 String displayName, String[] viewNames, QueryFilterNode[] filterNodes, String description,
			 QueryTemplateCustomFieldViewConstant[] viewConstants, QueryTemplateCustomFieldGroupingConstant[] groupingConstants,
			 TemplateFlag... flags)
    {
        this.name = name;
        this.type = type;
        // Null views and groupings become empty arrays, so getViewList, getGroupingList and
        // hasGroupings never see null.
        this.views = views != null ? views : new QueryView[] { };
        this.groupings = groupings != null ? groupings : new QueryGrouping[] {};
        // fieldNames, viewNames and filterNodes are kept as given and may be null; viewNames is
        // expected to line up index by index with views.
        this.fieldNames = fieldNames;
        this.displayName = displayName;
        this.viewNames = viewNames;
        this.filterNodes = filterNodes;
        this.description = description;

        // Constants are copied into sets, so duplicates collapse and a null array gives an empty
        // set; later changes to the caller's array have no effect here.
        this.viewConstants = new HashSet<QueryTemplateCustomFieldViewConstant>();
        if(viewConstants != null)
	    this.viewConstants.addAll(Arrays.asList(viewConstants));
        this.groupingConstants = new HashSet<QueryTemplateCustomFieldGroupingConstant>();
        if(groupingConstants != null)
	    this.groupingConstants.addAll(Arrays.asList(groupingConstants));

        this.flags = flags;

        // Verify no duplicate view names
        Map<I18nKey, Boolean> uniqueViewNames = new HashMap<I18nKey, Boolean>();
        // Duplicates are keyed by display name, not by key, and are only logged; construction
        // still succeeds and every view is kept.
        for(QueryView view:this.views) {
	    I18nKey viewName = view.getDisplayName();
	    if(uniqueViewNames.containsKey(viewName))
		logger.error("QueryTemplate " + this.name + " cannot contain duplicate view names: " + viewName);
	    uniqueViewNames.put(viewName, true);
	}        
    }

    /**
     * QueryTemplate: Get name
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * QueryTemplate: Get type
     * @return type
     */
    public QueryType getType() {
        return type;
    }

    /**
     * QueryTemplate: Get Filter Nodes
     * @return filter nodes
     */
    public final QueryFilterNode[] getFilterNodes() {
        return filterNodes;
    }

    /**
     * Get the description of this query
     * @return Query Description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get List of views for this query
     * @return list of query view objects
     */
    public List<QueryView> getViewList() {
        // The list is backed by the views array: it is fixed size, and set writes through to this
        // template.
        return Arrays.asList(views);
    }

    /**
     * Get views for query
     * @return QueryView[]
     */
    public QueryView[] getViews() {
        // Returns a new array on each call, so callers can change it without affecting the
        // template.
        List<QueryView> l = getViewList();
        return l.toArray(new QueryView[l.size()]);
    }

    /**
     * Get a list of groupings for this template
     * @return List
     */
    public List<QueryGrouping> getGroupingList() {
        return Arrays.asList(groupings);
    }

    /**
     * Get groupings
     * @return QueryGrouping[]
     */
    public QueryGrouping[] getGroupings() {
        List<QueryGrouping> l = getGroupingList();
        return l.toArray(new QueryGrouping[l.size()]);
    }

    /**
     * Does this template have groupings
     * @return true/false
     */
    public boolean hasGroupings() {
        // groupings is never null here, as the constructor substitutes an empty array.
        return groupings.length > 0;
    }

    /**
     * QueryTemplate: Get the display name for this template
     * @return display name of the query
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * QueryTemplate: Get the view names (parallel to display views)
     */
    public String[] getViewNames() {
	// Returns the internal array itself, not a copy.
	return viewNames;
    }

    /**
     * QueryTemplate: Get the field names (separate from view names)
     */
    public String[] getFieldNames() {
	return fieldNames;
    }

    private static String[] extractViewNames(QueryView[] views) {
	List<String> viewNames = new ArrayList<String>();
	for(QueryView view:views) {
	    // One name per view, taken from its key in the same order, which keeps viewNames parallel
	    // to views.
	    viewNames.add(view.getKey());
	}
	return viewNames.toArray(new String[viewNames.size()]);
    }

    public Set<QueryTemplateCustomFieldViewConstant> getViewConstants() {
	// Returns the live set; changes made through it alter this template.
	return viewConstants;
    }

    public boolean hasViewConstant(QueryTemplateCustomFieldViewConstant viewConstant) {
	return viewConstants.contains(viewConstant);
    }

    public boolean hasGroupingConstant(QueryTemplateCustomFieldGroupingConstant viewConstant) {
	return groupingConstants.contains(viewConstant);
    }

    public Set<QueryTemplateCustomFieldGroupingConstant> getGroupingConstants() {
	return groupingConstants;
    }

    public boolean hasFlag(TemplateFlag templateFlag) {
	// Identity comparison holds because TemplateFlag instances are shared constants, restored as
	// such by readResolve after deserialization.
	for(int i=0; i<flags.length; i++) {
	    if(templateFlag == flags[i])
		return true;
	}
	return false;
    }

    public boolean supportsBuiltinDrilldown() {
    	return hasFlag(TemplateFlag.HAS_BUILTIN_DRILLDOWN_SUPPORT);
    }
}
