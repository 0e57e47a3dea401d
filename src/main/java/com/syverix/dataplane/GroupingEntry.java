package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryGrouping;

import java.util.ArrayList;
import java.util.List;

// Pairs a grouping with its scope.
public class GroupingEntry
{
	private QueryGrouping grouping;
	private QueryTemplate scope;

	public GroupingEntry(QueryGrouping grouping, QueryTemplate scope)
	{
		this.grouping = grouping;
		this.scope = scope;
	}

	public QueryGrouping getGrouping()
	{
		return grouping;
	}

	public QueryTemplate getScope()
	{
		return scope;
	}

	// Pulls out just the groupings from a list of GroupingEntry objects.
	public static List<QueryGrouping> extractGroupings(List<GroupingEntry> groupings)
	{
		// Keeps input order. An empty list gives an empty list, and a null list or null entry
		// throws NullPointerException.
		List<QueryGrouping> newGroupings = new ArrayList<QueryGrouping>();

		for (GroupingEntry entry : groupings)
			newGroupings.add(entry.getGrouping());

		return newGroupings;
	}
}
