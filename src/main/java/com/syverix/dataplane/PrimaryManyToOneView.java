/*
 * Builds a QueryView with no columns, whose join is a FixedJoinClause over the given SQL, flagged
 * both PRIMARY and MANY_TO_ONE.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.util.I18nKey;

public class PrimaryManyToOneView extends QueryView
{
	public PrimaryManyToOneView(String realName, I18nKey displayName, String sql, ViewType type)
	{
		super(realName, displayName, new QueryColumn[] { }, new FixedJoinClause(sql), type, Flag.PRIMARY, Flag.MANY_TO_ONE);
	}
}
