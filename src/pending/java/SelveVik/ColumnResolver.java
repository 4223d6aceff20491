package SelveVik;

/**
 * References resolver
 * 
 */
public interface ColumnResolver {

	public abstract AbstractRoutineProvider resolveColumn(
			DatabaseMetaDataImpl context, int index, String column)
			throws Exception;

	public abstract AbstractRoutineProvider resolveRef(
			DatabaseMetaDataImpl context, SqlStatement ref)
			throws Exception;

}
