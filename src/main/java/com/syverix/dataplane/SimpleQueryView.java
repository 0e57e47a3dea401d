/*
 * Builds a QueryView with an empty column list, whose join clause is a FixedJoinClause over the
 * caller's SQL, passing the view type to the superclass.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.util.I18nKey;

// A QueryView without any flags.
public class SimpleQueryView extends QueryView
{
	public SimpleQueryView(String realName, I18nKey displayName, String sql, ViewType type)
	{
		super(realName, displayName, new QueryColumn[] { }, new FixedJoinClause(sql), type);
	}
}
