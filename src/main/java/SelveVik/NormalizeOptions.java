package SelveVik;

import java.util.EnumSet;

/**
 * The set of normalization rules to apply to a statement, read from rule names (as given by the
 * NormalizationOptions setting) or from an OptionMap. Rule names are the names of OptionKey,
 * matched ignoring case; names of no rule are ignored.
 */
public final class NormalizeOptions
{
	/**
	 * The rules applied when the NormalizationOptions setting is not given.
	 */
	public static final String[] DEFAULT = {
		"OperationExpression",
		"FormulaAlias",
		"ReplaceAliasInGroupBy",
		"ReplaceAliasInOrderBy",
		"ReplaceAliasInHaving",
		"Criteria",
		"CombineCriteria",
		"ContradictoryCriteria",
		"FixUniqueAlias",
		"DummyTable",
		"EmptyGroupBy",
		"ResolveTableAlias",
		// the first commit's rules for FROM a, b and for IN / EXISTS subqueries (made joins)
		"ImplicitNaturalJoin",
		"SemiAntiJoinEXISTS",
		"SemiAntiJoinIN",
		// and its rule for SELECT DISTINCT (made a GROUP BY of the select list)
		"Distinct"
	};

	// other names the callers use for the default rules
	public static final String[] DEFAULTS = DEFAULT;
	public static final String[] DEFAULT_RULES = DEFAULT;

	private final EnumSet<OptionKey> rules;

	/**
	 * The rules whose option is set to true in the map.
	 */
	public NormalizeOptions(OptionMap options)
	{
		this.rules = EnumSet.noneOf(OptionKey.class);
		for (OptionKey key : OptionKey.values())
		{
			if (options.getBoolean(key))
				this.rules.add(key);
		}
	}

	private NormalizeOptions(EnumSet<OptionKey> rules)
	{
		this.rules = rules;
	}

	/**
	 * The rules of the given names; a null list gives no rules.
	 */
	public static NormalizeOptions of(String[] names)
	{
		EnumSet<OptionKey> rules = EnumSet.noneOf(OptionKey.class);
		if (names != null)
		{
			for (String name : names)
			{
				OptionKey key = find(name);
				if (key != null)
					rules.add(key);
			}
		}
		return new NormalizeOptions(rules);
	}

	// other names the callers use for of()

	public static NormalizeOptions fromNames(String[] names)
	{
		return of(names);
	}

	public static NormalizeOptions fromRules(String[] names)
	{
		return of(names);
	}

	public static NormalizeOptions create(String[] names)
	{
		return of(names);
	}

	/**
	 * The rules of a comma-separated list of names, or null when the text is empty.
	 */
	public static NormalizeOptions parse(String text)
	{
		if (text == null || text.trim().length() == 0)
			return null;
		String[] names = text.split(",");
		for (int i = 0; i < names.length; i++)
			names[i] = names[i].trim();
		return of(names);
	}

	private static OptionKey find(String name)
	{
		if (name == null)
			return null;
		for (OptionKey key : OptionKey.values())
		{
			if (key.name().equalsIgnoreCase(name.trim()))
				return key;
		}
		return null;
	}

	public boolean isEnabled(OptionKey key)
	{
		return rules.contains(key);
	}

	/**
	 * Whether the rules differ from the default ones.
	 */
	public boolean isChanged()
	{
		return !rules.equals(of(DEFAULT).rules);
	}

	public boolean useImplicitCommaJoin()
	{
		return isEnabled(OptionKey.ImplicitCommaJoin);
	}

	public boolean useImplicitNaturalJoin()
	{
		return isEnabled(OptionKey.ImplicitNaturalJoin);
	}

	public boolean useImplicitCrossJoin()
	{
		return isEnabled(OptionKey.ImplicitCrossJoin);
	}

	public boolean useImplicitInnerJoin()
	{
		return isEnabled(OptionKey.ImplicitInnerJoin);
	}

	public boolean useConcatFlatten()
	{
		return isEnabled(OptionKey.ConcatFlatten);
	}

	public boolean useOperationExpression()
	{
		return isEnabled(OptionKey.OperationExpression);
	}

	public boolean useAnonymousAlias()
	{
		return isEnabled(OptionKey.AnonymousAlias);
	}

	public boolean useExpandAsterisk()
	{
		return isEnabled(OptionKey.ExpandAsterisk);
	}

	public boolean useAppendNestedQueryTableName()
	{
		return isEnabled(OptionKey.AppendNestedQueryTableName);
	}

	public boolean useRightJoin()
	{
		return isEnabled(OptionKey.RightJoin);
	}

	public boolean useNestedJoin()
	{
		return isEnabled(OptionKey.NestedJoin);
	}

	public boolean useEquiInnerJoin()
	{
		return isEnabled(OptionKey.EquiInnerJoin);
	}

	public boolean useRemoveDistinctIfColumnUnique()
	{
		return isEnabled(OptionKey.RemoveDistinctIfColumnUnique);
	}

	public boolean useStrExprOrderBy()
	{
		return isEnabled(OptionKey.StrExprOrderBy);
	}

	public boolean useCriteriaWithSubQuery()
	{
		return isEnabled(OptionKey.CriteriaWithSubQuery);
	}

	public boolean useSemiAntiJoinExists()
	{
		return isEnabled(OptionKey.SemiAntiJoinEXISTS);
	}

	public boolean useSemiAntiJoinIn()
	{
		return isEnabled(OptionKey.SemiAntiJoinIN);
	}

	public boolean useFormulaAlias()
	{
		return isEnabled(OptionKey.FormulaAlias);
	}

	public boolean useTableExprWithQuery()
	{
		return isEnabled(OptionKey.TableExprWithQuery);
	}

	public boolean useConstantColumn()
	{
		return isEnabled(OptionKey.ConstantColumn);
	}

	public boolean useDistinct()
	{
		return isEnabled(OptionKey.Distinct);
	}

	public boolean useReplaceAliasInGroupBy()
	{
		return isEnabled(OptionKey.ReplaceAliasInGroupBy);
	}

	public boolean useReplaceAliasInOrderBy()
	{
		return isEnabled(OptionKey.ReplaceAliasInOrderBy);
	}

	public boolean useReplaceAliasInHaving()
	{
		return isEnabled(OptionKey.ReplaceAliasInHaving);
	}

	public boolean useReplaceByAliasInGroupBy()
	{
		return isEnabled(OptionKey.ReplaceByAliasInGroupBy);
	}

	public boolean useReplaceByAliasInOrderBy()
	{
		return isEnabled(OptionKey.ReplaceByAliasInOrderBy);
	}

	public boolean useReplaceByAliasInHaving()
	{
		return isEnabled(OptionKey.ReplaceByAliasInHaving);
	}

	public boolean useConstantInGroupBy()
	{
		return isEnabled(OptionKey.ConstantInGroupBy);
	}

	public boolean useCountDistinct()
	{
		return isEnabled(OptionKey.Count_Distinct);
	}

	public boolean useCriteriaInJoin()
	{
		return isEnabled(OptionKey.CriteriaInJoin);
	}

	public boolean usePredictTrue()
	{
		return isEnabled(OptionKey.PredictTrue);
	}

	public boolean useDistinctFrom()
	{
		return isEnabled(OptionKey.DistinctFrom);
	}

	public boolean useCriteriaWithNot()
	{
		return isEnabled(OptionKey.CriteriaWithNot);
	}

	public boolean useReplaceCaseWithNotIn()
	{
		return isEnabled(OptionKey.ReplaceCaseWithNotIn);
	}

	public boolean useCriteria()
	{
		return isEnabled(OptionKey.Criteria);
	}

	public boolean useCombineCriteria()
	{
		return isEnabled(OptionKey.CombineCriteria);
	}

	public boolean useContradictoryCriteria()
	{
		return isEnabled(OptionKey.ContradictoryCriteria);
	}

	public boolean useMinimizeCriteria()
	{
		return isEnabled(OptionKey.MinimizeCriteria);
	}

	public boolean useWrapSubExpr()
	{
		return isEnabled(OptionKey.WrapSubExpr);
	}

	public boolean useFixUniqueAlias()
	{
		return isEnabled(OptionKey.FixUniqueAlias);
	}

	public boolean useFunctionSubstitute()
	{
		return isEnabled(OptionKey.FunctionSubstitute);
	}

	public boolean useCoreFunctionSubstitute()
	{
		return isEnabled(OptionKey.CoreFunctionSubstitute);
	}

	public boolean useDummyTable()
	{
		return isEnabled(OptionKey.DummyTable);
	}

	public boolean useResolveObjectNames()
	{
		return isEnabled(OptionKey.ResolveObjectNames);
	}

	public boolean useAnnotateTableName()
	{
		return isEnabled(OptionKey.AnnotateTableName);
	}

	public boolean useEmptyGroupBy()
	{
		return isEnabled(OptionKey.EmptyGroupBy);
	}

	public boolean useFullOuterJoin()
	{
		return isEnabled(OptionKey.FullOuterJoin);
	}

	public boolean useResolveTableAlias()
	{
		return isEnabled(OptionKey.ResolveTableAlias);
	}

	public boolean useRemoveCatalogColumnQualifier()
	{
		return isEnabled(OptionKey.RemoveCatalogColumnQualifier);
	}

	public boolean useReplaceAliasInProjection()
	{
		return isEnabled(OptionKey.ReplaceAliasInProjection);
	}

	public boolean useReplaceOrLogicalOperatorWithInClause()
	{
		return isEnabled(OptionKey.ReplaceOrLogicalOperatorWithInClause);
	}

	public boolean useTransformMaxFunction()
	{
		return isEnabled(OptionKey.TransformMaxFunction);
	}

	public boolean useTransformMinFunction()
	{
		return isEnabled(OptionKey.TransformMinFunction);
	}

	public boolean useComparisonQuantifier()
	{
		return isEnabled(OptionKey.ComparisonQuantifier);
	}

	public boolean useMinimizeIsnullKeyColumn()
	{
		return isEnabled(OptionKey.MinimizeIsnullKeyColumn);
	}

	public boolean useTransformLikeToEquals()
	{
		return isEnabled(OptionKey.TransformLikeToEquals);
	}

	public boolean useTableauOperator()
	{
		return isEnabled(OptionKey.TableauOperator);
	}

	public boolean useOffsetNormalizer()
	{
		return isEnabled(OptionKey.OffsetNormalizer);
	}
}
