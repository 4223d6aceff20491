package SelveVik;

/**
 * References resolver
 * 
 */
public interface ColumnResolver {

	public abstract BaseStatement resolveColumn(
			DatabaseMetaDataImpl context, int index, String column)
			throws Exception;

	public abstract BaseStatement resolveRef(
			DatabaseMetaDataImpl context, SqlStatement ref)
			throws Exception;

}
