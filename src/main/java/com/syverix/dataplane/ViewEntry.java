package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryView;

import java.util.ArrayList;
import java.util.List;

// Pairs a view with its scope.
public class ViewEntry
{
	private QueryView view;
	private QueryTemplate scope;

	public ViewEntry(QueryView view, QueryTemplate scope)
	{
		this.view = view;
		this.scope = scope;
	}

	public QueryView getView()
	{
		return view;
	}

	public QueryTemplate getScope()
	{
		return scope;
	}

	// Pulls out just the views from a list of ViewEntry objects.
	public static List<QueryView> extractViews(List<ViewEntry> views)
	{
		// Keeps input order. An empty list gives an empty list, and a null list or null entry
		// throws NullPointerException.
		List<QueryView> newViews = new ArrayList<QueryView>();

		for (ViewEntry entry : views)
			newViews.add(entry.getView());

		return newViews;
	}
}
