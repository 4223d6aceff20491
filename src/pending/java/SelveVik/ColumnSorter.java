package SelveVik;

/**
 * For the COLUMNS clause, keeps only the expressions of the list and resolves
 * their duplicate names.
 */
public class ColumnSorter extends ExprRewriter {
	@Override
	protected <T> ColumnList<T> rewriteList(ColumnList<T> list) throws Exception {
		// Non-Expression items are dropped before duplicate names are resolved.
		if (clauseType != ClauseType.COLUMNS)
			return super.rewriteList(list);
		ColumnList listHack = new ColumnList<>();
		for (Object e : list)
			if (e instanceof Expression)
				listHack.add((Expression) e);
		Normalizer.resolveDuplicateNames(listHack);
		ColumnList<T> listReturn = new ColumnList<T>();
		for (Expression e : (ColumnList<Expression>) listHack)
			listReturn.add((T) e);
		return listReturn;
	}
}
