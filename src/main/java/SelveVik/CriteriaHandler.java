package SelveVik;

/**
 * Callback that receives each comparison condition met while metadata is analysed.
 */
public interface CriteriaHandler {

	/**
	 * @param context For analyzing.
	 * @param pred For analyzing.
	 * @throws Exception
	 */
	void fireCriteria(MetadataReader context, ComparisonCondition pred) throws Exception;
}
