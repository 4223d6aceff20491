package SelveVik;

/**
 * For the COLUMNS clause, keeps only the expressions of the list and resolves
 * their duplicate names.
 */
public class ColumnSorter extends StatementRewriter {
	@Override
	protected <T> CloneableList<T> rewriteList(CloneableList<T> list) throws Exception {
		// Non-Expression items are dropped before duplicate names are resolved.
		if (clauseType != ClauseType.COLUMNS)
			return super.rewriteList(list);
		CloneableList<NamedTypeBase> listHack = new CloneableList<>();
		for (Object e : list)
			if (e instanceof NamedTypeBase)
				listHack.add((NamedTypeBase) e);
		Normalizer.resolveDuplicateNames(listHack);
		CloneableList<T> listReturn = new CloneableList<T>();
		for (NamedTypeBase e : listHack)
			listReturn.add((T) e);
		return listReturn;
	}
}
