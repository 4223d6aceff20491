package SelveVik;

/**
 * Turns one query into one or more queries (the QuerySlicer class of a provider).
 */
public interface ArrayRewriter {
	NamedHandle[] rewrite(DatabaseMetaDataImpl metadata, NamedHandle context) throws CodedException2;
}
