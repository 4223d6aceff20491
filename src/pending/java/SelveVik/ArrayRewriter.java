package SelveVik;

/**
 * Turns one query context into one or more contexts.
 */
public interface ArrayRewriter {
	QueryContext[] rewrite(DatabaseMetaDataImpl metadata, QueryContext context) throws FunctionException;
}
