/*
 * Loads issue links from the IssueLink entity in batches and groups them per issue for report
 * generation. loadLinks queries one side of the link, source or destination, for the given issue
 * ids. It drops rows whose link type is outside an optional filter and maps each issue id on that
 * side to an IssueLinkGroup of its links. getSubtasksForIssues combines the source-side lookup
 * with the ids of every subtask link type, and issues with no matching links are absent from the
 * returned maps.
 */
package com.syverix.dataplane.report.generator;

import com.syverix.dataplane.Profiler;
import com.syverix.dataplane.util.AppUtil;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.ofbiz.DefaultOfBizDelegator;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityConditionList;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;
import org.springframework.stereotype.Component;

@Component
public class IssueLinkHelper {
	
	private OfBizDelegator delegator;
	private IssueLinkTypeManager issueLinkTypeManager;
	
	public IssueLinkHelper(@ComponentImport OfBizDelegator ofBizDelegator, @ComponentImport IssueLinkTypeManager issueLinkTypeManager)
	{
		this.delegator = ofBizDelegator;
		this.issueLinkTypeManager = issueLinkTypeManager;
	}
	
	// A single link between a source and a destination issue, with its link type.
    public class IssueLinkEntry
    {
        private long source;
        private long destination;
        private long linkType;

        public IssueLinkEntry(long source, long destination, long linkType)
        {
            this.source = source;
            this.destination = destination;
            this.linkType = linkType;
        }

        public long getSource()
        {
            return source;
        }

        public long getDestination()
        {
            return destination;
        }
    }

    /**
     * Collects the links found for one issue in the order the query returned them; the id lists
     * have one entry per link, duplicates included.
     */
    public class IssueLinkGroup
    {
        private List<IssueLinkEntry> links = new ArrayList<IssueLinkEntry>();

        public void addLink(IssueLinkEntry entry)
        {
            links.add(entry);
        }

        public List<Long> getDestinationIds()
        {
            List<Long> issues = new ArrayList<Long>();
            for (IssueLinkEntry entry : links)
            {
                issues.add(entry.getDestination());
            }
            return issues;
        }

        public List<Long> getSourceIds()
        {
            List<Long> issues = new ArrayList<Long>();
            for (IssueLinkEntry entry : links)
            {
                issues.add(entry.getSource());
            }
            return issues;
        }
    }

    /**
     * Keyed by destination id: each group holds the links that point to that issue.
     */
    public Map<Long, IssueLinkGroup> getAllDestinationLinksForIssues(List<Long> issues, Set<Long> linkFilter)
    {
        return loadLinks(issues, "destination", linkFilter);
    }

    /**
     * Keyed by source id: each group holds the links that start at that issue.
     */
    public Map<Long, IssueLinkGroup> getAllSourceLinksForIssues(List<Long> issues, Set<Long> linkFilter)
    {
        return loadLinks(issues, "source", linkFilter);
    }

    private Map<Long, IssueLinkGroup> loadLinks(List<Long> issues, String searchField, Set<Long> linkFilter)
    {
        // The section name must match endSection below for the profiler to close this section.
        Profiler.startSection("report", "ReportCalculatedValueHelper:generateCalculatedValues:generate:prefetchCFs:loadAllLinks");
        List<GenericValue> linksRaw = new ArrayList<GenericValue>();
        // Only the three columns read below are fetched.
        Set<String> returnFields = new HashSet<String>();
        returnFields.add("linktype");
        returnFields.add("destination");
        returnFields.add("source");

        // Splits the ids so that each IN list stays within the delegator's batch size; with a
        // batch size of 1,000, 2,500 ids would run as three queries of 1,000, 1,000 and 500.
        for (List<Long> list : AppUtil.partitionList(issues, DefaultOfBizDelegator.getQueryBatchSize()))
        {
        	EntityCondition condition = new EntityConditionList(Arrays.asList(
        			new EntityExpr(searchField, EntityOperator.IN, list)),
        			EntityOperator.AND);
        	
	        List<GenericValue> temp = delegator.findByCondition("IssueLink", condition, returnFields, null);
	        linksRaw.addAll(temp);
        }
        
        // Sort them in a group for each issue		
		Map<Long, IssueLinkGroup> result = new HashMap<Long, IssueLinkGroup>();
        for (GenericValue link : linksRaw) {
        	// The searched column is the grouping key, so a group gathers the links seen from that
        	// side; rows with no value there are skipped.
        	Long id = (Long)link.get(searchField);
        	if (id == null)
        		continue;
        	
        	Long linkType = (Long)link.get("linktype");
        	// A null filter keeps every link type; otherwise a type not in the set is dropped.
        	if (linkFilter != null && !linkFilter.contains(linkType))
        		continue;
        	
            // Groups are created on first use, so an issue without matching links never gets a map
            // entry and callers see null for it.
            IssueLinkGroup group = result.get(id);
            if (group == null)
            {
                group = new IssueLinkGroup();
                result.put(id, group);
            }
            
            group.addLink(new IssueLinkEntry(
            		((Long)link.get("source")).longValue(),
            		((Long)link.get("destination")).longValue(),
                    linkType.longValue()));
        }
        
        Profiler.endSection("report", "ReportCalculatedValueHelper:generateCalculatedValues:generate:prefetchCFs:loadAllLinks");
        
        return result;
    }

    public Set<Long> getSubtaskLinkTypes()
    {
        // Passing false to getIssueLinkTypes keeps system link types in the list, and the subtask
        // link type is one of them.
        Collection<IssueLinkType> linkTypes = issueLinkTypeManager.getIssueLinkTypes(false);
        Set<Long> set = new HashSet<Long>();

        for (IssueLinkType linkType : linkTypes)
        {
            if (linkType.isSubTaskLinkType())
                set.add(linkType.getId());
        }

        return set;
    }

    public Map<Long, IssueLinkGroup> getSubtasksForIssues(List<Long> allIssueIds)
    {
        // The subtask link type ids are looked up again on every call, then used as the filter on
        // a source-side lookup.
        return getAllSourceLinksForIssues(allIssueIds, getSubtaskLinkTypes());
    }
    
}
