package SelveVik;

/**
 * Rewrites the text of a SQL statement before it is parsed.
 */
public interface SqlTextRewriter {
    String rewrite(String sql);
}
