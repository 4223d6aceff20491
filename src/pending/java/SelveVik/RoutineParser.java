package SelveVik;

/**
 * Static helpers over parsed statements: the join list of a FROM chain, and tests on names,
 * select lists and selects.
 */
public final class RoutineParser
{
	private RoutineParser()
	{
	}

	/**
	 * A real table name: not empty and not one of the placeholder names that QueryNode2 gives to
	 * nested joins, nested queries and nameless nodes.
	 */
	public static boolean isValidName(String name)
	{
		return !StringUtil.isEmpty(name)
				&& !"NESTED_JOIN".equals(name)
				&& !"NESTED_QUERY".equals(name)
				&& !"____".equals(name);
	}

	/**
	 * Whether a select list holds a wildcard column ({@code *} or {@code t.*}).
	 */
	public static boolean isProcedure(CloneableList<NamedTypeBase> entries)
	{
		if (entries == null)
			return false;
		for (NamedTypeBase entry : entries)
		{
			if (entry instanceof NotNullCriteria)
				return true;
		}
		return false;
	}

	/**
	 * Adds to {@code joins} every join reachable from {@code root}: those inside a nested join
	 * first, then the chain of the node itself, each followed by the joins nested in its target.
	 */
	public static void linkRoot(CloneableList<Argument> joins, QueryNode2 root)
	{
		if (joins == null || root == null)
			return;
		if (root.hasParent())
			linkRoot(joins, root.getParent());
		for (Argument join = root.getFilter(); join != null; join = join.getTarget() == null ? null : join.getTarget().getFilter())
		{
			joins.add(join);
			if (join.getTarget() != null && join.getTarget().hasParent())
				linkRoot(joins, join.getTarget().getParent());
		}
	}

	/**
	 * Whether the select joins tables (its FROM chain holds at least one join).
	 */
	public static boolean isReadOnlyQuery(SelectQuery select)
	{
		return select.newParameters() != null && select.newParameters().size() > 0;
	}

	/**
	 * Whether the select reads more than one FROM item (a comma-separated FROM list).
	 */
	public static boolean isHiddenQuery(SelectQuery select)
	{
		return select.getFromItems() != null && select.getFromItems().size() > 1;
	}
}
